/*
 * Reports a "click" or "install" for a package to the endpoint that UrlStore returns for 1021. On
 * success it records the stage in the package's MissionState: status 1 after a click, 3 after an
 * install. The package and type come from getParams, and a stage already reached skips the
 * request. The outcome arrives later, through notifySuccess or notifyFailure called from the HTTP
 * handler.
 */
package tw.drateria.adwall.task;

import org.apache.http.Header;

import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.data.MissionState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.StringUtil;

//上报点击或安装
public class MissionReportTask extends Command {
	@Override
	public void run() {
		if (getParams() != null) {
			final String packageName = getParams().getString("package", "");
			final String type = getParams().getString("type", "");

			MissionState ps = MissionStore.getInstance().getPackageStatus(packageName);
			// A click is redundant once status is 1 or more, and an install once status is 3. For
			// example, status 1 with type "install" is still sent.
			if ((StringUtil.isEqual("click", type)
				&& (ps.status.intValue() >= 1))
					|| (StringUtil.isEqual("install", type)
					&& (ps.status.intValue() == 3))) {
				return;
			}

			Mission mission = MissionStore.getInstance().getMission(packageName);
			if (!StringUtil.isEmpty(packageName) && !StringUtil.isEmpty(type)) {
				RequestParamsBuilder builder = new RequestParamsBuilder();
				builder.put("package", packageName);
				builder.put("type", type);
				// missionId is optional, so a package with no stored mission is still reported.
				if (mission != null) {
					builder.put("missionId", mission.missionId);
				}

				AsyncHttpClient asyncHttpClient = HttpClient.getClient();
				AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						JsonResponse response = new JsonResponse(responseString);
						// 1111 is the success code. The status is fetched again because it may
						// have changed while the request was pending.
						if (response.getCode() == 1111) {
							MissionState ps = MissionStore.getInstance().getPackageStatus(packageName);
							if (StringUtil.isEqual("click", type)) {
								ps.status = 1;
								ps.save();
							} else if (StringUtil.isEqual("install", type)) {
								ps.status = 3;
								ps.save();
							}
							notifySuccess();
						} else {
							if (response.has("message")) {
								// The server's message goes into the result payload so the failure
								// listener can show it.
								getResult().setPayload(response.getString("message"));
							}
							notifyFailure();
						}
					}
				};
				asyncHttpClient.post(UrlStore.getInstance().getUrl(1021), builder.build(), handler);
			}
		}
	}
}
