/*
 * Asks the endpoint that UrlStore returns for 1012 to start the mission for a package. It sends
 * the mission id, the Android ID and the session's reserved value. On code 1111 it sets the
 * package status to 1, stores takeLeftTime in installCount and signals success. Any other code
 * updates the mission's flags from "status", puts a message into the result and signals failure.
 * The mission is fetched again inside the callback rather than reused from run().
 */
package tw.drateria.adwall.task;

import org.apache.http.Header;

import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.data.MissionState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

public class MissionStartTask extends Command {
	@Override
	public void run() {
		if (getParams() != null) {
			final String packageName = getParams().getString("package", "");

			Mission mission = MissionStore.getInstance().getMission(packageName);
			// With an empty package nothing is sent, and neither notify method is called.
			if (!StringUtil.isEmpty(packageName)) {
				// A package with no stored mission fails at once, with no message, as when the
				// mission is gone by the time the reply arrives.
				if (mission == null) {
					notifyFailure();
					return;
				}
				RequestParamsBuilder builder = new RequestParamsBuilder();
				builder.put("package", packageName);
				builder.put("missionId", mission.missionId);
				builder.put("androidId", UserSession.getInstance().getAndroidId());
				builder.put("gfsId", UserSession.getInstance().getReserved());

				AsyncHttpClient asyncHttpClient = HttpClient.getClient();
				AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Logger.info(responseString);
						JsonResponse response = new JsonResponse(responseString);
						// The store may have dropped the mission while the request was pending, so
						// the callback looks it up again.
						Mission mission = MissionStore.getInstance().getMission(packageName);
						if (mission == null) {
							notifyFailure();
						} else {
							if (response.getCode() == 1111) {
								MissionState ps = MissionStore.getInstance().getPackageStatus(packageName);
								ps.status = 1;
								ps.save();
								// Only the MissionState is saved here. The mission object is
								// changed in memory, with no save call on it.
								mission.installCount= response.getInt("takeLeftTime");
								notifySuccess();
							} else {
								// Status mapping: 0 marks ended, 1 clears taskStatus, 3
								// disables, 4 marks waiting. Other values keep the taskStatus of 1
								// set just above. Every non-1111 code still ends in notifyFailure.
								if (response.has("status")) {//返回任务的状态
									mission.taskStatus=1;
									if(response.getInt("status")==0){
										mission.ended= 1;
									}else if(response.getInt("status")==1){
										mission.taskStatus=0;
									}else if(response.getInt("status")==2){
										mission.taskStatus=1;
									}else if(response.getInt("status")==3){
										mission.disabled=1;
									}else if(response.getInt("status")==4){
										mission.waiting=1;
									}
								}
								if (response.has("message")) {//errorMsg
									// Unlike the report task, the message goes into the result
									// under the key "message" instead of the payload.
									getResult().put("message", response.getString("message"));
								} else {
									// String resource 30 is used as a format that is filled with
									// the numeric response code.
									String format = StringResources.getString(30);
									String message = String.format(format, response.getCode());
									getResult().put("message", message);
								}
								notifyFailure();
							}
						}
					}
				};
				// The post is asynchronous, so run() returns before the handler runs.
				asyncHttpClient.post(UrlStore.getInstance().getUrl(1012), builder.build(), handler);
			}
		}
	}
}
