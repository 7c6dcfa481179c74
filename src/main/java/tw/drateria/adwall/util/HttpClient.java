package tw.drateria.adwall.util;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The one HTTP client of the SDK.
 */
public class HttpClient {
	private static AsyncHttpClient client;

	public static synchronized AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		return client;
	}
}
