/*
 * Requests one mission's detail by id, sending the user identity and root flag. The returned info
 * map is handed to the listener as the Result payload.
 */
package tw.drateria.adwall.task;

import java.util.HashMap;

import org.apache.http.Header;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;

/**
 * Fetch mission detail infomation.
 *
 */
public class FetchDetailCommand extends Command {

	@Override
	public void run() {
		final Params params = getParams();
		if (params != null) {
			RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
			// A missing id is sent as 0.
			paramsBuilder.put("id", params.getString("id", "0"));
			paramsBuilder.put("ptnUser", UserSession.getInstance().getUserIdent());
			paramsBuilder.put("root", SdkConfig.rootFlag);
			AsyncHttpClient client = HttpClient.getClient();
			AsyncHttpResponseHandler res = new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
					notifyFailure();
				}

				@Override
				public void onSuccess(int statusCode, String response) {
					
					JsonResponse jr = new JsonResponse(response);
					// Success needs both code 1111 and a non-null info map; every other response
					// falls through to failure with the server message.
					if (jr.getCode() == 1111) {
						HashMap<String, String> info = jr.getMap("info");
						if (info != null) {
							getResult().setPayload(info);
							notifySuccess();
							return;
						}
					}
					
					getResult().put("message", jr.getString("message"));
					notifyFailure();
				}
				
			};
			// In synchronous mode the loopj handler runs these callbacks on the thread that
			// performs the request instead of posting them to a looper.
			res.setUseSynchronousMode(true);
			client.post(UrlStore.getInstance().getUrl(1018), paramsBuilder.build(), res);
		}
			
	}

}
