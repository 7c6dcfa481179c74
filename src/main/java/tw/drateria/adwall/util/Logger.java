package tw.drateria.adwall.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tw.drateria.adwall.SdkConfig;

/**
 * The SDK's log: every message goes to logcat under one tag, and is appended to the log folder
 * (SdkConfig.logDirName under the external storage's SdkConfig.sdkName folder) that feedback
 * attaches.
 */
public class Logger {
	private static final String TAG = "OLOfferWall";

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
		write("D", message);
	}

	public static void info(String message) {
		Log.i(TAG, String.valueOf(message));
		write("I", message);
	}

	public static void log(String message) {
		log(message, false);
	}

	/** A forced message is logged as a warning, the others as debug output. */
	public static void log(String message, boolean force) {
		if (force) {
			Log.w(TAG, String.valueOf(message));
			write("W", message);
		} else {
			debug(message);
		}
	}

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
		write("E", message);
	}

	public static void logResponse(String response) {
		debug("response: " + response);
	}

	/** Appends one line to sdk.log in the log folder; a storage that can't be written is skipped. */
	private static synchronized void write(String level, String message) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), SdkConfig.sdkName + File.separator + SdkConfig.logDirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileWriter out = new FileWriter(new File(dir, "sdk.log"), true);
			try {
				out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date()) + " " + level + " " + message + "\n");
			} finally {
				out.close();
			}
		} catch (Exception ignored) {
		}
	}
}
