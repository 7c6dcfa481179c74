/*
 * Keeps a process-wide map of device identifiers (IMEI, second IMEI, MAC, and the "deviceAndid"
 * value) and mirrors it in two places: Setting rows of type 1 and a signed, encrypted file on
 * external storage. The constructor loads the database first and then the file, so file values
 * override database values and are written back to the database. Setters update memory and the
 * database immediately. The file is rewritten only when saveToStorage is called. getDeviceIds
 * builds a combined identifier string once and then caches it.
 */
package tw.drateria.adwall.comm;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.drateria.adwall.data.Setting;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.CryptoUtil;
import tw.drateria.adwall.util.StringUtil;

public class DeviceIdStore {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed store.
     */
    private static volatile DeviceIdStore instance = null;
    /**
     * Identifier name to value, filled from the database and then the storage file. Getters read
     * only this map.
     */
    private HashMap<String, String> values;
    /**
     * Returned by the getters for absent keys, so they yield an empty string rather than null.
     */
    private String fallback;
    /**
     * MD5 of Build.ID plus a fixed suffix, so every instance on the same device build reads and
     * writes the same file name.
     */
    private String storageFileName;
    /**
     * Cached result of getDeviceIds; null means it has not been computed yet.
     */
    private String deviceIds = null;

    private DeviceIdStore() {
        this.fallback = "";
        this.values = new HashMap<String, String>();
        this.storageFileName = AppUtils.md5(Build.ID + "DEVICE_FILE_SALT_PLACEHOLDER");
        // Must run after values is created, because loading fills that map.
        this.loadFromDatabase();
    }

    public static DeviceIdStore getInstance() {
        if (instance == null) {
            synchronized (DeviceIdStore.class) {
                if (instance == null) {
                    instance = new DeviceIdStore();
                }
            }
        }
        return instance;
    }


    /**
     * Type 1 is the marker that loadFromDatabase queries, so every identifier written here is
     * reloaded on the next start.
     */
    private void saveRecord(final String key, final String value) {
        Setting setting = Setting.findByName(key);
        setting.value = value;
        setting.type = 1;
        setting.save();
    }


    public void setDeviceAndid(final String deviceAndid) {
        this.values.put("deviceAndid", deviceAndid);
        this.saveRecord("deviceAndid", deviceAndid);
    }

    /**
     * Computed once from the current IMEI and MAC; setDeviceImei or setMac calls made afterwards
     * do not change the cached string.
     */
    public String getDeviceIds() {
        if (this.deviceIds == null) {
            deviceIds = this.getDeviceImei();
            // With IMEI "A" and MAC "M" the result is "A,M". With an empty IMEI it is just "M",
            // which is the empty fallback if no MAC is known either.
            if (!StringUtil.isEmpty(deviceIds)) {
                deviceIds += "," + this.getMac();
            } else {
                deviceIds = this.getMac();
            }
        }
        return this.deviceIds;
    }

    public void setMac(final String mac) {
        this.values.put("mac", mac);
        this.saveRecord("mac", mac);
    }

    public String getDeviceAndid() {
        return this.values.containsKey("deviceAndid") ? this.values.get("deviceAndid") : this.fallback;
    }

    public void setDeviceImei(final String deviceImei) {
        this.values.put("deviceImei", deviceImei);
        this.saveRecord("deviceImei", deviceImei);
    }

    public String getMac() {
        return this.values.containsKey("mac") ? this.values.get("mac") : this.fallback;
    }

    public void setDeviceImei2(final String deviceImei2) {
        this.values.put("deviceImei2", deviceImei2);
        this.saveRecord("deviceImei2", deviceImei2);
    }

    public String getDeviceImei() {
        return this.values.containsKey("deviceImei") ? this.values.get("deviceImei") : this.fallback;
    }

    public String getDeviceImei2() {
        return this.values.containsKey("deviceImei2") ? this.values.get("deviceImei2") : this.fallback;
    }

    /**
     * Synchronized so two concurrent loads do not interleave their writes into values.
     */
    public synchronized void loadFromDatabase() {
        List<Setting> settings = Setting.findByType(1);
        // Puts rows in query order, so a later row with the same name overwrites an earlier one.
        if (settings != null)
            for (int i = 0; i < settings.size(); ++i) {
                Setting setting = settings.get(i);
                this.values.put(setting.name, setting.value);
            }

        // Storage is read last so its values take precedence over the database rows just loaded.
        this.loadFromStorage();
    }


    public void loadFromStorage() {
        try {
            // Skips silently when external storage is not mounted. Any failure below (missing
            // file, short content, bad JSON) is swallowed and leaves the database values in place.
            if (!"mounted".equals(Environment.getExternalStorageState())) {
                return;
            }
            File sdCardDir = Environment.getExternalStorageDirectory();
            File file = new File(sdCardDir.getAbsolutePath() + File.separator + this.storageFileName);
            FileInputStream fin = new FileInputStream(file);
            byte[] buffer = new byte[fin.available()];

            fin.read(buffer);
            String content = new String(buffer, "UTF-8");
            fin.close();

            if (StringUtil.isEmpty(content)) return;

            //字串存檔內容裡面抓出二個部分 sign與data
            String sign = content.substring(0, 32);
            // The file layout is a 32-character uppercase MD5 sign followed by the encrypted JSON
            // payload. A file shorter than 32 characters throws here and is ignored by the catch.
            String data = content.substring(32);

            //sign驗證
            String checkSign = AppUtils.md5(data + "DEVICE_FILE_SALT_PLACEHOLDER").toUpperCase();
            // Only a payload whose recomputed sign matches is decrypted. A mismatched file is
            // ignored entirely.
            if (StringUtil.isEqual(checkSign, sign)) {
                JSONObject json = new JSONObject(CryptoUtil.decrypt(data));
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();

                    // Writes back to the database only the keys whose file value differs from
                    // memory, so matching keys cost no write.
                    if (!StringUtil.isEqual(this.values.get(key), json.optString(key))) {
                        this.saveRecord(key, json.getString(key));
                    }
                    // optString turns a JSON null or missing value into an empty string rather
                    // than storing null.
                    this.values.put(key, json.optString(key));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Serializes every in-memory identifier. An entry that JSONObject rejects is logged and
     * skipped instead of aborting the save.
     */
    public void saveToStorage() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> pair : this.values.entrySet()) {
            try {
                json.put(pair.getKey(), pair.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            String state = Environment.getExternalStorageState();
            // Writes only when storage is mounted writable; read-only media returns without
            // saving.
            if (!Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                return;
            // 取得SD卡path
            File sdCardDir = Environment.getExternalStorageDirectory();
            File sdCardFile = new File(sdCardDir.getAbsolutePath() + File.separator + this.storageFileName);

            String content = json.toString();
            // Encrypts the JSON, prefixes it with the uppercase MD5 sign of the ciphertext plus
            // the same suffix that loadFromStorage checks, and overwrites the whole file.
            if (StringUtil.isEmpty(content)) return;
            //加密後存檔內容
            content = CryptoUtil.encrypt(json.toString());

            //產生sign 把sign轉大寫
            String sign = AppUtils.md5(content + "DEVICE_FILE_SALT_PLACEHOLDER").toUpperCase();
            //組合存檔內容
            content = sign + content;
            // The finally block closes the stream even if the write throws; the outer catch then
            // swallows the error.
            FileOutputStream fout = new FileOutputStream(sdCardFile);
            try {
                fout.write(content.getBytes("UTF-8"));
                fout.flush();
            } finally {
                fout.close();
            }
        } catch (Exception ex) {
        }
    }
}
