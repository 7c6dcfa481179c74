package tw.drateria.adwall.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server answer: a JSON object with "code" (1111 is success) and "message". A body that is not
 * JSON reads as an empty object, so its code is 0.
 */
public class JsonResponse {
	private JSONObject json;

	public JsonResponse(String body) {
		try {
			json = new JSONObject(body);
		} catch (Exception e) {
			json = new JSONObject();
		}
	}

	public int getCode() {
		return getInt("code");
	}

	public boolean has(String key) {
		return json.has(key) && !json.isNull(key);
	}

	public Object get(String key) {
		return json.opt(key);
	}

	/** The value as text; "" when missing. */
	public String getString(String key) {
		return has(key) ? json.optString(key) : "";
	}

	/** The value as a number; 0 when missing or not a number. */
	public int getInt(String key) {
		return json.optInt(key, 0);
	}

	public JSONArray getArray(String key) {
		return json.optJSONArray(key);
	}

	public JSONObject getObject(String key) {
		return json.optJSONObject(key);
	}

	/** An object of the answer as a map of texts; null when missing. */
	public HashMap<String, String> getMap(String key) {
		return toMap(getObject(key));
	}

	/** An array of objects as maps of texts; null when missing. */
	public LinkedList<HashMap<String, String>> getList(String key) {
		JSONArray array = getArray(key);
		if (array == null) return null;
		LinkedList<HashMap<String, String>> list = new LinkedList<HashMap<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			HashMap<String, String> map = toMap(array.optJSONObject(i));
			if (map != null) list.add(map);
		}
		return list;
	}

	private static HashMap<String, String> toMap(JSONObject object) {
		if (object == null) return null;
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, object.isNull(key) ? "" : object.optString(key));
		}
		return map;
	}
}
