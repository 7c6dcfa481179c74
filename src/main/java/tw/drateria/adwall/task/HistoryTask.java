/*
 * Fetches one page of the user's history and hands the server's "list" to the caller as the result
 * payload. The page and date come from the task params, defaulting to 1 and an empty string, and
 * the "type" param picks the endpoint. On a 1111 code the result also gets the page number and,
 * when present, a title and the year and month of the server's "time". Otherwise the server's
 * message is attached and failure is reported.
 */
package tw.drateria.adwall.task;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.Header;

import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;

public class HistoryTask extends Command {

    @Override
    public void run() {
        // -------
        // 取出客戶端實體
        // -------
        AsyncHttpClient client = HttpClient.getClient();
        RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
        paramsBuilder.put("page", getParams().getInt("page", 1));
        paramsBuilder.put("date", getParams().getString("date", ""));
        // -------
        // 設定回應處理的實體
        // -------
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                Logger.debug(responseBody);
                JsonResponse json = new JsonResponse(responseBody);
                LinkedList<HashMap<String, String>> list = json.getList("list");
                // The payload is set before the code check, so a failed response still carries
                // whatever getList returned for "list".
                getResult().setPayload(list);
                if (json.getCode() == 1111) {
                    getResult().put("page", getParams().getInt("page", 1));
                    if (json.has("title")) {
                        getResult().put("title", json.getString("title"));
                    }
                    if (json.has("time")) {
                        // Year and month are formatted in GMT+8 and parsed back to int, so a month
                        // string such as "03" becomes 3.
                        int year = Integer.parseInt(AppUtils.formatTimestamp(json.getInt("time"), "yyyy", "GMT+8"));
                        int month = Integer.parseInt(AppUtils.formatTimestamp(json.getInt("time"), "MM", "GMT+8"));
                        getResult().put("currYear", year);
                        getResult().put("currMonth", month);
                    }
                    notifySuccess();
                } else {
                    getResult().put("message", json.getString("message"));
                    notifyFailure();
                }
            }
        };
        // -------
        // 發送請求
        // -------
        if (getParams().getInt("type", 0) == 0) {
            // Type 0, or no type param, posts to URL 1015; any other value posts the same
            // parameters to 1014.
            client.post(UrlStore.getInstance().getUrl(1015)
                    , paramsBuilder.build()
                    , responseHandler);
        } else {
            client.post(UrlStore.getInstance().getUrl(1014)
                    , paramsBuilder.build()
                    , responseHandler);
        }

    }
}
