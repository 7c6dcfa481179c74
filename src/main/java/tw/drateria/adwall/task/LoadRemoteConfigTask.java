/*
 * Fetches the remote offerwall configuration and applies it to OfferwallConfig. The request sends
 * the local config version, the locale country, and the network country and MCC when telephony
 * provides them. It adds the device model and SDK details only while the "registDevice" flag is 0.
 * A 1111 response is applied, sets that flag to 1, sets SdkConfig.testMode from "status" and
 * reports success; any other code reports failure with the server's message when there is one. A
 * "jump" or "popup" value reaches the result in both cases.
 */
package tw.drateria.adwall.task;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.apache.http.Header;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

public class LoadRemoteConfigTask extends Command {

    @Override
    public void run() {
        int version = OfferwallConfig.getInstance().getConfigVersion();
        RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
        paramsBuilder.put("configVersion", version);
        Logger.info(" ---- LoadRemoteConfig ---- 1");
        // Device details go out only until a successful response has set registDevice to 1; after
        // that, this check leaves them out.
        if (OfferwallConfig.getInstance().getInt("registDevice", 0) == 0) {
            paramsBuilder.put("deviceModel", Build.MODEL);
            paramsBuilder.put("deviceSDK", Build.VERSION.SDK_INT);
            paramsBuilder.put("deviceRelease", Build.VERSION.RELEASE);
        }
        Logger.info(" ---- LoadRemoteConfig ---- 2");
        Locale locale = Locale.getDefault();
        if (locale != null) {
            paramsBuilder.put("country", locale.getCountry());
        }
        Logger.info(" ---- LoadRemoteConfig ---- 3");
        // An exception from the telephony lookup is logged and the request is still sent, with
        // whichever network fields were put before it.
        try {
            TelephonyManager tm = (TelephonyManager) SdkConfig.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String networkCountryIso = tm.getNetworkCountryIso();
            if (!StringUtil.isEmpty(networkCountryIso)) {
                paramsBuilder.put("networkCountry", networkCountryIso);
            }

            String networkOperator = tm.getNetworkOperator();
            if (!StringUtil.isEmpty(networkOperator) && networkOperator.length() >= 3) {
                paramsBuilder.put("mcc", networkOperator.substring(0, 3));
            }
        } catch (Exception e) {
            Logger.info(" ---- LoadRemoteConfig ---- 5" + e.getMessage());
        }
        Logger.info(" ---- LoadRemoteConfig ---- 4");
        final AsyncHttpClient client = HttpClient.getClient();

        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure();
            }

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                JsonResponse resp = new JsonResponse(responseBody);
                getResult().setCode(resp.getCode());
                // Only one of the two is kept: a non-empty "jump" wins, and "popup" is then not
                // read.
                if (!StringUtil.isEmpty(resp.getString("jump"))) {
                    getResult().put("jump", resp.getString("jump"));
                } else if (!StringUtil.isEmpty(resp.getString("popup"))) {
                    getResult().put("popup", resp.getString("popup"));
                }
                if (resp.getCode() != 1111) {
                    // --------
                    // 若有錯誤訊息, 取得錯誤訊息
                    // --------
                    if (resp.has("message")) {
                        getResult().put("message", resp.getString("message"));
                    }
                    notifyFailure();
                } else {
                    // The whole raw body is handed to applyRemoteConfig, not just the fields
                    // parsed here.
                    OfferwallConfig.getInstance().applyRemoteConfig(responseBody);
                    // The flag is written only after a successful apply, so a failed request
                    // leaves it at 0 and the next run sends the device details again.
                    if (OfferwallConfig.getInstance().getInt("registDevice", 0) == 0) {
                        OfferwallConfig.getInstance().putInt("registDevice", 1);
                        OfferwallConfig.getInstance().reset();
                    }
                    // --------
                    // test 測試狀態
                    // --------
                    if (StringUtil.isEqual(resp.getString("status"), "test")) {
                        // testMode is 1 only when status equals "test". Any other or missing status
                        // sets it to 0.
                        SdkConfig.testMode = 1;
                    } else {
                        SdkConfig.testMode = 0;
                    }
                    notifySuccess();
                }
            }
        };
        client.post(UrlStore.getInstance().getUrl(1001)
                , paramsBuilder.build()
                , responseHandler);
    }
}
