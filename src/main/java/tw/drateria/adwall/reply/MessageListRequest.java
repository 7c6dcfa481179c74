/*
 * Command that posts a page number and a date to the URL UrlStore returns for 1022 and turns the
 * JSON reply into a list result. On code 1111 it stores the requested page and the list entries,
 * then reports success. Any other code stores the server message and reports failure, and an HTTP
 * failure reports failure with nothing stored.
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

public class MessageListRequest extends Command {

	@Override
	public void run() {
		AsyncHttpClient client = HttpClient.getClient();
		RequestParamsBuilder params = new RequestParamsBuilder();
		// Page defaults to 1 and date to an empty string when the caller's params lack them.
		params.put("page", getParams().getInt("page", 1));
		params.put("date", getParams().getString("date", ""));
		AsyncHttpResponseHandler response = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				notifyFailure();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String body) {
				Logger.log(body);
				JsonResponse json = new JsonResponse(body);
				LinkedList<HashMap<String, String>> array = json
						.getList("list");
				if (json.getCode() == 1111) {
					// The page echoed here is read from the request params, not from the response.
					getResult().put("page", getParams().getInt("page", 1));
					getResult().put("list", array);
					// An empty list adds complete = 1 alongside the page and the empty list.
					if (array.size() == 0) {
						getResult().put("complete", 1);
					}
					notifySuccess();
				} else {
					getResult().put("message", json.getString("message"));
					notifyFailure();
				}

			}
		};
		client.post(UrlStore.getInstance().getUrl(1022), params.build(), response);
	}

}
