/*
 * Command that posts a page number to the URL stored under key 3001. It turns a JSON response with
 * code 1111 into a result carrying the page and a list of row maps. Any other code, or a transport
 * failure, ends in notifyFailure.
 */
package tw.drateria.adwall.list;

import java.util.HashMap;
import java.util.LinkedList;

import tw.drateria.adwall.comm.UrlStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import tw.drateria.adwall.task.Command;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;

public class GroupShopListLoader extends Command {
	private RequestHandle request;
	
	@Override
	public void run() {
		AsyncHttpClient client = HttpClient.getClient();

		RequestParams params = new RequestParams();
		// The page defaults to 1 when the params lack one, and it is sent as a string.
		params.put("page", String.valueOf(getParams().getInt("page", 1)));
		Logger.debug("page: " + getParams().getInt("page", 1));
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Throwable error, String data) {
				Logger.debug("GroupShopList " + error.getMessage());
				notifyFailure();
			}

			@Override
			public void onSuccess(int code, String data) {
				Logger.debug(data);
				JsonResponse json = new JsonResponse(data);
				// Only code 1111 counts as success, even when the HTTP request itself succeeded.
				if (json.getCode() == 1111) {
					getResult().setCode(json.getCode());
					getResult().put("page", getParams().getInt("page", 1));
					
					LinkedList<HashMap<String, String>> list = json.getList("rows");
					// An empty rows list marks the paging as complete, so a page with no rows ends
					// loading.
					if (list.size() == 0)
						getResult().put("complete", 1);
					getResult().put("list", list);
					
					notifySuccess();
				} else {
					// On a failure code the result still carries that code and the server message.
					getResult().setCode(json.getCode());
					getResult().put("message", json.getString("message"));
					notifyFailure();
				}
			}
		};
		
		// The handle is kept in a field, but this class does not read it again.
		request = client.post(UrlStore.getInstance().getUrl(3001), params, handler);		
	}
}
