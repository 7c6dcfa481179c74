/*
 * Keeps the device ids and the logged-in user's token, uid, phone and points in memory, mirrored
 * to a private SharedPreferences file. getInstance builds the one shared instance and fills it
 * through load. The setters change only memory, so a caller must call save afterwards for a change
 * to outlive the process. A user counts as logged in while the token is not blank.
 */
package tw.drateria.adwall.comm;

import android.content.Context;
import android.content.SharedPreferences;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.util.StringUtil;

/**
 * The device and user session, kept in the app's SharedPreferences.
 */
public class UserSession {
    private static final String PREFS = "online_offerwall_session";
    private static UserSession instance = null;

    private String serial = "";
    private String androidId = "";
    private String userIdent = "";
    private String memo = "";
    private String token = "";
    private String uid = "";
    private String phone = "";
    private int bonus = 0;
    private String reserved = "";

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
            // load runs only when the instance is first built. If no context is set yet, the
            // fields stay at their empty defaults and nothing reloads them until load is called
            // again.
            instance.load();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return SdkConfig.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void load() {
        // Without a context, load and save both return at once, so the in-memory values are
        // neither read nor written.
        if (SdkConfig.getContext() == null) return;
        SharedPreferences p = prefs();
        serial = p.getString("serial", "");
        androidId = p.getString("androidId", "");
        userIdent = p.getString("userIdent", "");
        memo = p.getString("memo", "");
        token = p.getString("token", "");
        uid = p.getString("uid", "");
        phone = p.getString("phone", "");
        bonus = p.getInt("bonus", 0);
        reserved = p.getString("reserved", "");
    }

    public void save() {
        if (SdkConfig.getContext() == null) return;
        // Every field is written on each save, and commit writes synchronously on the calling
        // thread. reserved has no setter, so it is written back with the value load read.
        prefs().edit().putString("serial", serial).putString("androidId", androidId)
                .putString("userIdent", userIdent).putString("memo", memo).putString("token", token)
                .putString("uid", uid).putString("phone", phone).putInt("bonus", bonus)
                .putString("reserved", reserved).commit();
    }

    /** Logs the user out: the user's fields are emptied, the device's stay. */
    public void clear() {
        token = "";
        uid = "";
        phone = "";
        bonus = 0;
        // Persisting at once means a later load, even after a restart, sees an empty token and so
        // a logged-out user.
        save();
    }

    public boolean isLoggedIn() {
        // clear empties the token, so this turns false right after a logout.
        return !StringUtil.isBlank(token);
    }

    public String getSerial() { return serial; }
    public void setSerial(String serial) { this.serial = serial; }
    public String getAndroidId() { return androidId; }
    public void setAndroidId(String androidId) { this.androidId = androidId; }
    public String getUserIdent() { return userIdent; }
    public void setUserIdent(String userIdent) { this.userIdent = userIdent; }
    public String getMemo() { return memo; }
    public void setMemo(String memo) { this.memo = memo; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public int getBonus() { return bonus; }
    public void setBonus(int bonus) { this.bonus = bonus; }
    public String getReserved() { return reserved; }
}
