/*
 * Command that posts a page number to the URL stored under key 1025. On JSON code 1111 it reports
 * the page and the "list" rows as a result; otherwise it reports failure with the server message.
 * A transport failure reports failure with no message.
 */
package tw.drateria.adwall.list;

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

public class MissionListLoader extends Command {
	
	@Override
	public void run() {
		AsyncHttpClient client = HttpClient.getClient();
		RequestParamsBuilder builder = new RequestParamsBuilder();
		// The page defaults to 1 when the params lack one.
		builder.put("page", getParams().getInt("page", 1));
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				Logger.debug(content);
				JsonResponse json = new JsonResponse(content);
				
				// The list is read before the code is checked, but it is used only on success.
				LinkedList<HashMap<String, String>> list = json.getList("list");
				if (json.getCode() == 1111) {
					getResult().put("page", getParams().getInt("page", 1));
					getResult().put("list", list);
					// An empty list marks paging complete, so the next page is not requested.
					if (list.size() == 0)
						getResult().put("complete", 1);
					notifySuccess();
				} else {
					// Unlike GroupShopListLoader, this path does not copy the response code into
					// the result.
					getResult().put("message", json.getString("message"));
					notifyFailure();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				notifyFailure();
			}
		};
		client.post(UrlStore.getInstance().getUrl(1025), builder.build(), handler);
	}
}
