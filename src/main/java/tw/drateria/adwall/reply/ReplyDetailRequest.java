/*
 * Command that posts an id to the URL UrlStore returns for 1023 and returns that item's detail. On
 * code 1111 the result carries the caller's title, the content from the reply and the reply list
 * as its payload. Any other code stores the server message and reports failure; an HTTP failure
 * logs the error message and status and also reports failure.
 */
package tw.drateria.adwall.reply;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.Header;

import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.task.Command;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;

public class ReplyDetailRequest extends Command {

	@Override
	public void run() {
		AsyncHttpClient client = HttpClient.getClient();
		RequestParamsBuilder params = new RequestParamsBuilder();
		params.put("id", getParams().getString("id", ""));
		AsyncHttpResponseHandler response = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Logger.log(error.getMessage() + " " + statusCode);
				notifyFailure();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String body) {
				Logger.log(body);
				JsonResponse json = new JsonResponse(body);
				// The reply list is parsed before the code check but is used only on the 1111
				// branch.
				LinkedList<HashMap<String, String>> array = json
						.getList("reply");
				if (json.getCode() == 1111) {
					// The title is echoed from the request params, not read from the response.
					getResult().put("title",
							getParams().getString("title", ""));
					getResult().put("content", json.getString("content"));
					getResult().setPayload(array);
					notifySuccess();
				} else {
					getResult().put("message", json.getString("message"));
					notifyFailure();
				}

			}
		};
		client.post(UrlStore.getInstance().getUrl(1023), params.build(), response);
	}

}
