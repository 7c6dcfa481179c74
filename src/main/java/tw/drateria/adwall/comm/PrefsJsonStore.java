/*
 * JSON object kept in a named SharedPreferences file as an encrypted "data" string with an MD5
 * "sign" beside it. The constructor decrypts the stored data only if the sign matches, and
 * otherwise starts from an empty object. The put and get methods act on the in-memory object, and
 * nothing is written until save() encrypts and commits both entries.
 */
package tw.drateria.adwall.comm;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import tw.drateria.adwall.KeyHolder;
import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.CryptoUtil;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

public class PrefsJsonStore {
    private JSONObject json;
    /**
     * Stays null if opening the preferences failed; save then skips writing.
     */
    private SharedPreferences prefs;

    public PrefsJsonStore(String pref) {
        String data = null;
        try {
            this.prefs = SdkConfig.getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
            data = prefs.getString("data", "");
        } catch (Exception ex) {
        }

        // An empty or missing "data" entry, a sign mismatch, or a decrypt or parse failure falls
        // through to an empty JSON object.
        if (!StringUtil.isEmpty(data)) {
            String check = prefs.getString("sign", "");
            // The sign is the lowercase-compared MD5 of the encrypted text plus a fixed suffix,
            // the same form save writes.
            if (StringUtil.isEqual(AppUtils.md5(data + "PREFS_SIGN_SALT_PLACEHOLDER"), check)) {
                try {
                    // Uses key part 1 from KeyHolder for both decrypting here and encrypting in
                    // save.
                    String jsonString = CryptoUtil.decrypt(data, KeyHolder.getInstance().getPart(1));
                    if (!StringUtil.isEmpty(jsonString)) {
                        this.json = new JSONObject(jsonString);
                        return;
                    }
                } catch (JSONException e) {
                    Logger.log("load shared fail!" + e.getMessage(), true);
                } catch (Exception e) {
                    Logger.log("shared decrypt fail!" + e.getMessage(), true);
                }
            }
        }
        this.json = new JSONObject();
    }


    /**
     * Rewrites both entries with commit, which writes synchronously and replaces everything
     * previously stored under this preferences name.
     */
    public void save() {
        String content = this.json.toString();
        try {
            content = CryptoUtil.encrypt(this.json.toString(), KeyHolder.getInstance().getPart(1));
        } catch (Exception ex) {
            Logger.log("Save shared fail!" + ex.getMessage(), true);
        }
        if (this.prefs != null) {
            this.prefs.edit().putString("data", content).putString("sign", AppUtils.md5(content + "PREFS_SIGN_SALT_PLACEHOLDER")).commit();
        }
    }

    public void putString(String key, String value) {
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putBoolean(String key, boolean value) {
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putInt(String key, int value) {
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each getter returns the default when the key is absent or its value cannot be converted to
     * the requested type.
     */
    public int getInt(String key, int defaultValue) {
        try {
            if (this.json.has(key)) {
                return this.json.getInt(key);
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        try {
            if (this.json.has(key)) {
                return this.json.getString(key);
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            if (this.json.has(key)) {
                return this.json.getBoolean(key);
            }
        } catch (JSONException e) {

        }
        return defaultValue;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
