/*
 * Submits a finished mission for its reward. run() takes the Mission payload, and submitMission
 * posts the package's certificate hashes, the mission id, and device and user identifiers. On
 * response code 1111 the mission is disabled and its status updated, and the package is marked
 * rewarded in MissionStore. Its MissionRuntime rows are deleted before the listener hears success.
 * The server message goes into the Result for every response that reaches onSuccess.
 */
package tw.drateria.adwall.task;

import android.os.Build;

import org.apache.http.Header;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.activeandroid.query.Delete;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.data.MissionRuntime;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;

/**
 * Generate mission submission.
 *
 */
public class MissionSubmitCommand extends Command {

	private void submitMission(final Mission mission) {
		RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
		// apkSign and keyHash are computed from the installed package named by the mission.
		paramsBuilder.put("apkSign", AppUtils.getCertificateMd5(mission.packageName));
		paramsBuilder.put("keyHash", AppUtils.getSignatureShaMd5(mission.packageName));
		paramsBuilder.put("id", String.valueOf(mission.missionId));
		paramsBuilder.put("package", mission.packageName);
		paramsBuilder.put("androidId", UserSession.getInstance().getAndroidId());
		paramsBuilder.put("gfsId", UserSession.getInstance().getReserved());
		paramsBuilder.put("memo", UserSession.getInstance().getMemo());
		paramsBuilder.put("root", SdkConfig.rootFlag);
		paramsBuilder.put("deviceModel", Build.MODEL);
		AsyncHttpResponseHandler res = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
				notifyFailure();
			}

			@Override
			public void onSuccess(int statusCode, String response) {

				JsonResponse jr = new JsonResponse(response);
				getResult().put("message", jr.getString("message"));
				int code = jr.getCode();			
				if (code == 1111) {
					 
					getResult().put("user", jr.getString("partnerUser"));
					getResult().put("memo", jr.getString("memo"));
					// Local state is changed before notifySuccess, so the listener already sees
					// the mission disabled and rewarded.
					mission.disabled = 1;
					mission.updateStatus();
					MissionStore.getInstance().setRewarded(mission.packageName, true);
					// With every runtime row for the package deleted, a later
					// CheckMissionRunCommand finds none in the database and fails with code 1,
					// unless the cache still holds a record.
					new Delete().from(MissionRuntime.class).where("package = ?", mission.packageName).execute();
					// achieve is optional and is stored as its string form.
					if (jr.has("achieve")) {
						getResult().put("achieve", jr.get("achieve").toString());
					}
					
					notifySuccess();
				}
				else {
					// Any other code fails without changing local state.
					notifyFailure();
				}
			}
			
		};
		HttpClient.getClient().post(UrlStore.getInstance().getUrl(1013), paramsBuilder.build(), res);
		
	}
	
	@Override
	public void run() {
		if (getParams() != null  && getParams().getPayload() instanceof Mission) {
			Mission mission = (Mission)getParams().getPayload();
			submitMission(mission);
		}
	}

}
