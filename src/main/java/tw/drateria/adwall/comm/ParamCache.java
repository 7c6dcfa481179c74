/*
 * Process-wide in-memory map of string parameters. put stores the string form of any non-null
 * value and ignores null. getString returns the default only when the key is absent.
 */
package tw.drateria.adwall.comm;

import java.util.HashMap;

public class ParamCache {
    private static volatile ParamCache instance = null;
    private HashMap<String, String> values = new HashMap<String, String>();

    public static ParamCache getInstance() {
        if (instance == null) {
            synchronized (ParamCache.class) {
                if (instance == null) {
                    instance = new ParamCache();
                }
            }
        }
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return values.containsKey(key) ? String.valueOf(values.get(key)) : defaultValue;
    }

    public void put(String key, Object value) {
        if (value != null) {
            // Both branches store the same text for an Integer, so every non-null value is kept as
            // its toString form.
            if (value instanceof Integer) {
                values.put(key, String.valueOf(value));
            } else {
                values.put(key, value.toString());
            }
        }
    }
}
