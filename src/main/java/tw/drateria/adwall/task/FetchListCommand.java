/*
 * Loads the first page of the mission list from the server and passes its cards to the listener.
 * Any page above 1 succeeds at once with complete set to 1 and sends no request. The type param
 * picks which array of the response is read.
 */
package tw.drateria.adwall.task;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.Header;

import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;

/**
 * Fetch server mission list.
 *
 */
public class FetchListCommand extends Command {

	private RequestHandle request;
	
	@Override
	public void run() {

		RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
		// page defaults to 1 when it is absent or not a number, because Params.getInt falls back.
		paramsBuilder.put("page", String.valueOf(getParams().getInt("page", 1)));
		paramsBuilder.put("ptnUser",UserSession.getInstance().getUserIdent());
		// Example: page 2 reports success with complete 1 and no list, so only the first page ever
		// reaches the server.
		if (getParams().getInt("page", 1) > 1) {
			getResult().put("complete", 1);
			notifySuccess();
		}
		else {
			AsyncHttpClient client = HttpClient.getClient();
			AsyncHttpResponseHandler res = new AsyncHttpResponseHandler() {
	
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
					notifyFailure();
				}
	
				@Override
				public void onSuccess(int statusCode, String response) {
					Logger.logResponse(response);
					JsonResponse jr = new JsonResponse(response);
					if (jr.getCode() == 1111) {
						getResult().setCode(jr.getCode());
						// The requested page number is put back into the Result next to the list.
						getResult().put("page", getParams().getInt("page", 1));			
						LinkedList<HashMap<String, String>> cards;
						// A type of 0, or no type, reads card; any other value reads pcard.
						if (getParams().getInt("type", 0) == 0) {
							cards = jr.getList("card");
						}
						else {
							cards = jr.getList("pcard");
						}
						// An empty list marks complete. A null list is still stored under list,
						// without complete.
						if (cards != null && cards.size() == 0) {
							getResult().put("complete", 1);
						}
						getResult().put("list", cards);			
						notifySuccess();
					}
					else {
						getResult().put("message", jr.getString("message"));
						notifyFailure();
					}
				}
				
			};
			request = client.post(UrlStore.getInstance().getUrl(1017), paramsBuilder.build(), res);
			
		}
	}
	
}
