/*
 * Singleton holding the offerwall's remote configuration in an encrypted PrefsJsonStore. It
 * exposes typed getters with defaults, the point unit name, the offer mode and the config version,
 * and it parses the login and registration country lists into ordered maps. applyRemoteConfig
 * copies recognized fields from a server response into the store and persists them. A
 * defaultsActive flag records whether the store holds unsaved changes.
 */
package tw.drateria.adwall.comm;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.StringUtil;

public class OfferwallConfig {
    private static OfferwallConfig instance = null;

    /**
     * Backing store named "online_offerwall_config"; its contents are written to SharedPreferences
     * only through reset.
     */
    private PrefsJsonStore store;
    private LinkedHashMap<String, String> loginCountries;
    private LinkedHashMap<String, String> registCountries;
    /**
     * True when the store has no unsaved changes. Every put sets it false, and reset sets it back
     * to true after saving.
     */
    private boolean defaultsActive;

    private OfferwallConfig() {
        this.loginCountries = new LinkedHashMap<>();
        this.registCountries = new LinkedHashMap<>();
        this.defaultsActive = true;
        this.store = new PrefsJsonStore("online_offerwall_config");
        // Country maps are parsed here from stored values or the resource default.
        // applyRemoteConfig stores new arrays but does not re-parse them into these maps.
        loadCountries();
    }

    public static OfferwallConfig getInstance() {
        if (instance == null) {
            synchronized (OfferwallConfig.class) {
                if (instance == null) {
                    instance = new OfferwallConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Expects an array of two-element arrays, with code first and name second. For example,
     * [["TW","Taiwan"],["JP","Japan"]] gives TW→Taiwan and then JP→Japan in that order. Pairs of
     * any other length are skipped. A non-array element throws, which ends parsing and keeps the
     * entries read so far.
     */
    public LinkedHashMap<String, String> parseCountries(JSONArray arr) {
        LinkedHashMap<String, String> countries = new LinkedHashMap<>();
        if (arr != null) {
            try {
                int size = arr.length();
                for (int i = 0; i < size; ++i) {
                    JSONArray item = arr.getJSONArray(i);
                    if (item.length() == 2) {
                        countries.put(item.getString(0), item.getString(1));
                    }
                }
            } catch (JSONException e) {
            }
        }
        return countries;
    }

    /**
     * Only keys present in the response are written; absent keys keep their stored values.
     */
    public void applyRemoteConfig(String result) {
        JsonResponse json = new JsonResponse(result);
        JSONArray loginCountry = json.getArray("loginCountry");
        if (loginCountry != null) {
            this.putString("loginCountry", loginCountry.toString());
        }
        JSONArray registCountry = json.getArray("registCountry");
        if (registCountry != null) {
            this.putString("registCountry", registCountry.toString());
        }
        if (json.has("pointName")) {
            this.putString("pointUnit", json.getString("pointName"));
        }
        // "exchange" stores 1 and "normal" stores 0. Any other mode string leaves offerMode
        // unchanged.
        if (json.has("mode")) {
            if (StringUtil.isEqual(json.getString("mode"), "exchange")) {
                this.putInt("offerMode", 1);
            } else if (StringUtil.isEqual(json.getString("mode"), "normal")) {
                this.putInt("offerMode", 0);
            }
        }

        if (json.has("configVersion")) {
            this.putInt("configVersion", json.getInt("configVersion"));
        }

        // Persists the store only if this call or an earlier put left unsaved changes.
        if(!defaultsActive){
            this.reset();
        }
    }


    /**
     * The put methods change the in-memory store only; a later reset is needed to persist them.
     */
    public void putInt(final String key, final int value) {
        this.store.putInt(key, value);
        defaultsActive = false;
    }

    public void putString(final String key, final String value) {
        this.store.putString(key, value);
        defaultsActive = false;
    }


    public void putBoolean(final String key, final boolean value) {
        this.store.putBoolean(key, value);
        defaultsActive = false;
    }

    public int getInt(final String key, final int def) {
        return this.store.getInt(key, def);
    }

    public String getString(final String key, final String def) {
        return this.store.getString(key, def);
    }

    /**
     * Stored arrays take precedence over the resource default. Invalid JSON leaves the previous
     * map untouched, which in the constructor is an empty map.
     */
    public void loadCountries() {
        String items;
        final String defaultCountries = StringResources.getString(107);

        items = this.store.getString("loginCountry", defaultCountries);
        try {
            loginCountries = this.parseCountries(new JSONArray(items));
        } catch (JSONException e) {
        }

        items = this.store.getString("registCountry", defaultCountries);
        try {
            registCountries = this.parseCountries(new JSONArray(items));
        } catch (JSONException e) {
        }
    }

    public boolean getBoolean(final String key, final boolean def) {
        return this.store.getBoolean(key, def);
    }

    public int getConfigVersion() {
        return this.store.getInt("configVersion", 0);
    }

    public String getPointUnit() {
        return this.store.getString("pointUnit", StringResources.getString(9));
    }

    public int getOfferMode() {
        return this.store.getInt("offerMode", 0);
    }

    /**
     * Saves the store to SharedPreferences and marks it as having no unsaved changes; it does not
     * clear any values.
     */
    public void reset() {
        this.store.save();
        defaultsActive = true;
    }


    public LinkedHashMap<String, String> getLoginCountries() {
        return loginCountries;
    }

    public LinkedHashMap<String, String> getRegistCountries() {
        return registCountries;
    }
}
