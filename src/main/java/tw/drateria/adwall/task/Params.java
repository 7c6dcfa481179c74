package tw.drateria.adwall.task;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Contains command params.
 *
 */
public class Params implements Serializable {

	private Object extra = null;
	private Object payload = null;
	private HashMap<String, Object> values = new HashMap<String, Object>();

	/**
	 * Returns the payload.
	 * 
	 * @return
	 */
	public Object getPayload() {
		return payload;
	}

	/**
	 * Returns the value of the name.
	 * 
	 * @param name
	 * @return
	 */
	public Object get(String name) {
		return values.get(name);
	}

	/**
	 * Sets the payload.
	 * 
	 * @param o
	 */
	public void setPayload(Object o) {
		payload = o;
	}

	/**
	 * Adds a new parameter.
	 * 
	 * @param name
	 * @param value
	 */
	public void put(String name, int value) {
		values.put(name, value);
	}

	/**
	 * Adds a new parameter.
	 * 
	 * @param name
	 * @param value
	 */
	public void put(String name, Object value) {
		values.put(name, value);
	}

	/**
	 * Adds a new parameter.
	 * 
	 * @param name
	 * @param value
	 */
	public void put(String name, String value) {
		values.put(name, value);
	}

	/**
	 * Adds a new parameter.
	 * 
	 * @param name
	 * @param value
	 */
	public void put(String name, boolean value) {
		values.put(name, value);
	}

	/**
	 * Gets the int value of the given key.
	 * 
	 * @param key
	 * @param defaultValue
	 *            an optional fallback value
	 * @return
	 */
	public int getInt(String key, int defaultValue) {
		// The stored value's toString() is parsed, so Integer 12 and "12" both give 12. A null
		// value or unparsable text gives defaultValue.
		if (values.containsKey(key)) {
			try {
				return Integer.parseInt(values.get(key).toString());
			}
			catch (Exception e) {
				return defaultValue;
			}
		}
		else {
			return defaultValue;
		}
	}

	/**
	 * Gets the string value of the given key.
	 * 
	 * @param key
	 * @param defaultValue
	 *            an optional fallback value
	 * @return
	 */
	public String getString(String key, String defaultValue) {
		if (values.containsKey(key)) {
			try {
				Object value = values.get(key);
				// A key stored with a null value returns defaultValue, the same as a missing key.
				String s = (value == null) ? defaultValue : value.toString();
				if (s == null) {
					return defaultValue;
				}
				else {
					return s;
				}
			}
			catch (Exception e) {
				return defaultValue;
			}
		}

		else {
			return defaultValue;
		}
	}

	/**
	 * Gets the bool value of the given key.
	 * 
	 * @param key
	 * @param defaultValue
	 *            an optional fallback value
	 * @return
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		// Only "true", in any letter case, gives true; "1" or "yes" give false. A null value gives
		// defaultValue.
		if (values.containsKey(key)) {
			try {
				return Boolean.valueOf(values.get(key).toString());
			}
			catch (Exception e) {
				return defaultValue;
			}
		}

		else {
			return defaultValue;
		}
	}

}
