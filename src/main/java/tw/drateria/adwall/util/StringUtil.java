package tw.drateria.adwall.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

	/** null or "" */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** null, "" or only white space */
	public static boolean isBlank(CharSequence s) {
		return s == null || s.toString().trim().length() == 0;
	}

	/** Equal text; two nulls are equal. */
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** URL-encodes a value as UTF-8; null gives "". */
	public static String encode(String s) {
		if (s == null) return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
