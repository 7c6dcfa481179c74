package tw.drateria.adwall.task;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Command execution results.
 *
 */
public class Result implements Serializable {
	private Object extra = null;
	private Object payload = null;
	private HashMap<String, Object> values = new HashMap<String, Object>();
	/**
	 * Starts at 0, so commands that never call setCode report 0.
	 */
	private int code = 0;

	/**
	 * Return state code.
	 * @return
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Returns the value of the key.
	 * 
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		// Missing keys and keys stored with null both return null.
		return !values.containsKey(key) ? null : values.get(key);
	}

	/**
	 * Sets the state code.
	 * 
	 * @param code
	 */
	public void setCode(int code) {
		this.code = code;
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
	 * Gets the int value of the given key.
	 * 
	 * @param key
	 * @param defaultValue
	 *            an optional fallback value
	 * @return
	 */
	public int getInt(String key, int defaultValue) {
		// Parses like Params.getInt: toString() of the value, with defaultValue on null or
		// non-numeric text.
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
	 * Returns the payload.
	 * 
	 * @return
	 */
	public Object getPayload() {
		return payload;
	}


	/**
	 * Returns the value by the key.
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String getString(String key, String defaultValue) {
		if (values.containsKey(key)) {
			try {
				Object value = values.get(key);
				// A null value falls back to defaultValue.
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
	 * returns true if the values hash has the key
	 * 
	 * @param key
	 */
	public boolean has(String key) {
		// has and hasKey behave identically.
		return values.containsKey(key);
	}

	/**
	 * returns true if the values hash has the key
	 * 
	 * @param key
	 */
	public boolean hasKey(String key) {
		return values.containsKey(key);
	}
	
	
}
