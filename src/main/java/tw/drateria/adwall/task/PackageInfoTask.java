package tw.drateria.adwall.task;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.data.Mission;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;

/**
 * Fetches one mission's details by id and merges them into the MissionStore entry for its package.
 * If no entry exists, a new one is created and added.
 */
public class PackageInfoTask extends Command {

    @Override
    public void run() {
        final Params params = getParams();
        // Without params nothing is posted, and neither success nor failure is reported.
        if (params != null) {
            RequestParamsBuilder provider = new RequestParamsBuilder();
            // A missing "id" param is sent as "0".
            provider.put("id", params.getString("id", "0"));
            provider.put("androidId", UserSession.getInstance().getAndroidId());
            provider.put("gfsId", UserSession.getInstance().getReserved());
            provider.put("root", Integer.valueOf(SdkConfig.sdkFlag));
            AsyncHttpClient client = HttpClient.getClient();
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    notifyFailure();
                }

                @Override
                public void onSuccess(int statusCode, String responseBody) {
                    JsonResponse response = new JsonResponse(responseBody);
                    Logger.debug(responseBody);
                    // Only code 1111 counts as success. Any other code reports failure, with the
                    // server's "message" put in the result.
                    if (response.getCode() == 1111) {
                        JSONObject mil = response.getObject("info");
                        try {
                            Mission mission = null;
                            // Reusing the stored mission keeps fields the response omits at their
                            // earlier values. These include label, icon, summary, installCount,
                            // taskStatus, waiting and state.
                            if (MissionStore.getInstance().hasMission(mil.getString("package"))) {
                                mission = MissionStore.getInstance().getMission(mil.getString("package"));
                            } else {
                                mission = new Mission();
                            }
                            mission.missionId = mil.getInt("id");
                            mission.packageName = mil.getString("package");
                            mission.name = mil.getString("name");
                            mission.clickUrl = mil.has("explain") ?
                                    mil.getString("explain") : "";
                            mission.appUrl = mil.getString("market");
                            mission.label = mil.has("url") ? mil.getString("url") : mission.label;
                            mission.extra = mil.has("setup_track") ? mil.getString("setup_track") : "";
                            // An absent "icon" keeps the old icon. An empty string present in the
                            // response still replaces it.
                            mission.icon = mil.optString("icon", mission.icon);
                            mission.rewards = mil.optInt("bonus", 0);
                            mission.url = mil.optString("finish_num", "0");
                            mission.started = mil.optInt("end", 0);
                            mission.disabled = mil.optInt("finish", 0);
                            mission.caption = mil.has("type") ? mil.getString("type") : "";
                            mission.errorCode = mil.has("type_id") ? mil.getInt("type_id") : 0;
                            mission.remark = mil.has("extend") ? mil.getString("extend") : "";
                            mission.opened = mil.has("getBonus") ? mil.getInt("getBonus") : 0;
                            mission.summary = mil.optString("content", mission.summary);
                            mission.installCount = mil.optInt("takeLeftTime", mission.installCount);
                            mission.taskStatus = mil.has("full") ? mil.getInt("full") : mission.taskStatus;
                            mission.waiting = mil.has("pause") ? mil.getInt("pause") : mission.waiting;
                            mission.state = mil.has("state") ? mil.getInt("state") : mission.state;
                            if (mil.has("join")) {
                                mission.extraInfo = mil.getString("join");
                            }
                            if (mil.has("left_num")) {
                                mission.setRemain(mil.getInt("left_num"));
                            }
                            // For type_id 246 or 254, "extend" must parse as an int. If it does
                            // not, the JSONException reports failure after the mission has already
                            // been partly updated.
                            if (mission.errorCode == 246 || mission.errorCode == 254) {
                                mission.limit = mil.getInt("extend");
                            }
                            // Only a newly built mission is added, because a reused one is the
                            // instance already held by the store.
                            if (!MissionStore.getInstance().hasMission(mission.packageName)) {
                                MissionStore.getInstance().addMission(mission);
                            }
                            getResult().setPayload(mission);
                            notifySuccess();
                        } catch (JSONException e) {
                            notifyFailure();
                        }
                    } else {
                        getResult().put("message", response.getString("message"));
                        notifyFailure();
                    }
                }
            };
            // This task alone sets synchronous mode on its handler. The other tasks leave the
            // default.
            responseHandler.setUseSynchronousMode(true);
            client.post(UrlStore.getInstance().getUrl(1011)
                    , provider.build()
                    , responseHandler);
        }
    }
}
