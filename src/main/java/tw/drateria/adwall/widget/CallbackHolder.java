/*
 * Holds one process-wide OLCallback in a static field. setCallback replaces it, and getCallback
 * returns it or null.
 */
package tw.drateria.adwall.widget;

import tw.drateria.adwall.OLCallback;

public class CallbackHolder {
	private static OLCallback callback;

	public static OLCallback getCallback() {
		return callback;
	}

	public static void setCallback(OLCallback<String> callback) {
		CallbackHolder.callback = callback;
	}
}
