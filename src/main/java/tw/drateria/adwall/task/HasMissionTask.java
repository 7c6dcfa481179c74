/*
 * Asks the server whether the user has any mission worth showing and reports only yes or no
 * through the Command result. run fills the packageTracker field from ServiceRegistry. It then
 * builds a request from the session's android id and reserved id, the root flag, the locale
 * country and, when telephony provides them, the network country and MCC, and posts it to URL
 * 1020. The response handler passes the body to parseHasMission, which reads the packageTracker
 * that run set earlier. run must therefore come before any parse.
 */
package tw.drateria.adwall.task;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

public class HasMissionTask extends Command {

    private PackageTracker packageTracker;

    /**
     * Succeeds on the first list item whose click is non-zero or whose package fails
     * isPackageValid. A 1111 response with no list, an empty list or no matching item is a
     * failure.
     */
    private void parseHasMission(String responseBody) {
        JsonResponse response = new JsonResponse(responseBody);
        // -----------
        // 傳送回應碼
        // -----------
        getResult().setCode(response.getCode());
        if (response.getCode() == 1111) {
            if (response.has("list")) {
                JSONArray arr = response.getArray("list");
                int len = arr.length();
                for (int i = 0; i < len; i += 1) {
                    try {
                        JSONObject item = arr.getJSONObject(i);
                        final String packageName = item.getString("package");
                        // A missing click counts as 0, so such an item can match only through
                        // isPackageValid; for example, click 0 with a valid package does not match
                        // and the scan moves on.
                        int click = item.has("click") ? item.getInt("click") : 0;
                        // 任一任務符合條件即回報成功
                        if (click != 0
                                || !packageTracker.isPackageValid(packageName)) {
                            notifySuccess();
                            return;
                        }
                    } catch (Exception e) {
                        // A malformed item is skipped; the scan goes on with the next one.
                        continue;
                    }
                }
            }
            notifyFailure();
        } else {
            notifyFailure();
        }
    }

    @Override
    public void run() {
        packageTracker = ServiceRegistry.getInstance(PackageTracker.class);
        // The package list is refreshed only when it is empty, so isPackageValid has data to
        // check; a non-empty list is used as it is.
        if (packageTracker.getPackages().size() == 0) {
            packageTracker.refreshPackages();
        }
        Logger.info(" ---- HasMissionCommand ---- 1");
        Logger.info("AndroidId: "+UserSession.getInstance().getAndroidId());
        Logger.info("AndroidId: "+UserSession.getInstance().getAndroidId());
        Logger.info("gfsId: "+UserSession.getInstance().getReserved());
        Logger.info("root: "+ SdkConfig.rootFlag);
        RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();

        paramsBuilder.put("androidId", UserSession.getInstance().getAndroidId());
        paramsBuilder.put("gfsId", UserSession.getInstance().getReserved());
        paramsBuilder.put("root", SdkConfig.rootFlag);
        Logger.info(" ---- HasMissionCommand ---- 2");
        Logger.info("Locale:"+ Locale.getDefault());
        Locale locale = Locale.getDefault();
        Logger.info(" ---- HasMissionCommand ---- 3");

        // The country may be an empty string when the default locale has none; it is still sent.
        if (locale != null) {
            paramsBuilder.put("country", locale.getCountry());
        }
        Logger.info(" ---- HasMissionCommand ---- 4");

        // An exception here stops the lookup at that point. A field already put stays, later ones
        // are left out, and the request is still sent.
        try {
            TelephonyManager tm = (TelephonyManager) SdkConfig.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String networkCountryIso = tm.getNetworkCountryIso();
            if (!StringUtil.isEmpty(networkCountryIso)) {
                paramsBuilder.put("networkCountry", networkCountryIso);
            }

            String networkOperator = tm.getNetworkOperator();
            // The operator string begins with the three-digit MCC, so only its first three
            // characters are sent; for example, "310260" gives mcc "310", while a shorter or empty
            // string sends no mcc.
            if (!StringUtil.isEmpty(networkOperator) && networkOperator.length() >= 3) {
                paramsBuilder.put("mcc", networkOperator.substring(0, 3));
            }
        } catch (Exception e) {
            //can't get mcc;
        }
        Logger.info(" ---- HasMissionCommand ---- 5");
        final AsyncHttpClient client = HttpClient.getClient();
        final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure();
            }

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                parseHasMission(responseBody);
            }
        };
        Logger.info(" ---- HasMissionCommand ---- 5");
        client.post(UrlStore.getInstance().getUrl(1020)
                , paramsBuilder.build()
                , responseHandler);
        Logger.info(" ---- HasMissionCommand ---- 6");
    }
}
