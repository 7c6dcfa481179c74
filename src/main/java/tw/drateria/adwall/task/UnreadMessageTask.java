/*
 * Posts a request to URL 1024. On a 1111 code it copies every key and value of the response's
 * "list" object into the ParamCache singleton as strings, then reports success. Any other code
 * reports failure and leaves the cache untouched.
 */
package tw.drateria.adwall.task;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.drateria.adwall.comm.ParamCache;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;

/**
 * Check is there any unread message
 */
public class UnreadMessageTask extends Command {

    @Override
    public void run() {
        AsyncHttpClient client = HttpClient.getClient();
        // No parameters are added here.
        RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                Logger.debug("GetUnreadMessageRedPoint:" + responseBody);
                JsonResponse response = new JsonResponse(responseBody);
                if (response.getCode() == 1111) {
                    try {
                        JSONObject list = response.getObject("list");
                        // When getObject gives null, nothing is copied and success is still
                        // reported.
                        if (list != null) {
                            Iterator<String> keys = list.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = list.getString(key);
                                ParamCache.getInstance().put(key, value);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Reached even after an exception in the copy loop; keys copied before the
                    // exception stay in ParamCache.
                    notifySuccess();
                } else {
                    notifyFailure();
                }
            }
        };
        client.post(UrlStore.getInstance().getUrl(1024)
                , paramsBuilder.build()
                , responseHandler);
    }
}
