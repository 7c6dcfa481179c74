/*
 * Claims a bonus for the current user by posting to the URL that UrlStore holds under 1009 and
 * reporting the outcome through the Command result. On a 1111 code the returned bonus, id and
 * phone go into the UserSession singleton, which is then saved, and success is signalled. Every
 * other code is a failure, with a "url" or else a "message" attached when the response carries
 * one.
 */
package tw.drateria.adwall.task;

import org.apache.http.Header;

import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

public class ClaimBonusTask extends Command {

    @Override
    public void run() {
        // Nothing is put into the builder, so the request sends only what an empty builder builds.
        RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
        // ---------
        // 從 HttpClient 取出, 發送請求
        // ---------
        final AsyncHttpClient client = HttpClient.getClient();
        final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure();
            }

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                Logger.debug(responseBody);
                final JsonResponse response = new JsonResponse(responseBody);
                // The code is stored before branching, so callers see it on success and on every
                // failure path.
                getResult().setCode(response.getCode());
                if (response.getCode() == 1111) {
                    UserSession.getInstance().setBonus(response.getInt("bonus"));
                    UserSession.getInstance().setUid(response.getString("id"));
                    UserSession.getInstance().setPhone(response.getString("phone"));
                    UserSession.getInstance().save();
                    notifySuccess();
                } else if (!StringUtil.isEmpty(response.getString("url"))) {
                    // "url" takes priority: when both are non-empty, only "url" is put in the
                    // result and "message" is never read.
                    getResult().put("url", response.getString("url"));
                    notifyFailure();
                } else if (!StringUtil.isEmpty(response.getString("message"))) {
                    getResult().put("message", response.getString("message"));
                    notifyFailure();
                } else {
                    notifyFailure();
                }
            }
        };
        client.post(UrlStore.getInstance().getUrl(1009)
                , paramsBuilder.build()
                , responseHandler);
    }
}
