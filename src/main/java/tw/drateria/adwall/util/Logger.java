package tw.drateria.adwall.util;

import android.util.Log;

/**
 * The SDK's log: every message goes to logcat under one tag.
 */
public class Logger {
	private static final String TAG = "OLOfferWall";

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void info(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void log(String message) {
		log(message, false);
	}

	/** A forced message is logged as a warning, the others as debug output. */
	public static void log(String message, boolean force) {
		if (force) {
			Log.w(TAG, String.valueOf(message));
		} else {
			debug(message);
		}
	}

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void logResponse(String response) {
		debug("response: " + response);
	}
}
