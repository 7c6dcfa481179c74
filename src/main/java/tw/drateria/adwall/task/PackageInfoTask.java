/*
 * Fetches the details of one mission by id from URL 1011 and returns the merged Mission as the
 * result payload. run does nothing when there are no params; otherwise it sends the "id" param
 * with the session ids and root flag. The handler runs in synchronous mode. On a 1111 code it
 * reuses the stored Mission for the package or creates one, fills it from "info", and adds it to
 * MissionStore if it is new. A JSON error or any other code reports failure.
 */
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

public class PackageInfoTask extends Command {

    @Override
    public void run() {
        // With null params, no request is sent and neither success nor failure is reported.
        final Params params = getParams();
        if (params != null) {
            RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
            // A missing id is sent as "0".
            paramsBuilder.put("id", params.getString("id", "0"));
            paramsBuilder.put("androidId", UserSession.getInstance().getAndroidId());
            paramsBuilder.put("gfsId", UserSession.getInstance().getReserved());
            paramsBuilder.put("root", SdkConfig.rootFlag);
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
                    if (response.getCode() == 1111) {
                        JSONObject info = response.getObject("info");
                        try {
                            // Reusing the stored object means the fields below change the mission
                            // the list task already put in the store.
                            Mission mission = null;
                            if (MissionStore.getInstance().hasMission(info.getString("package"))) {
                                mission = MissionStore.getInstance().getMission(info.getString("package"));
                            } else {
                                mission = new Mission();
                            }
                            mission.missionId = info.getInt("id");
                            mission.packageName = info.getString("package");
                            mission.name = info.getString("name");
                            mission.clickUrl = info.has("explain") ?
                                    info.getString("explain") : "";
                            mission.appUrl = info.getString("market");
                            // Unlike the list task, "url" is optional here, and the old value
                            // stays when it is absent.
                            mission.url = info.has("url") ? info.getString("url") : mission.url;
                            mission.extra = info.has("setup_track") ? info.getString("setup_track") : "";
                            // optString and optInt return the given fallback when the key is
                            // absent; note that "finish_num" falls back to "0" here, while the
                            // list task uses "".
                            mission.icon = info.optString("icon", mission.icon);
                            mission.rewards = info.optInt("bonus", 0);
                            mission.finishNum = info.optString("finish_num", "0");
                            mission.ended = info.optInt("end", 0);
                            mission.disabled = info.optInt("finish", 0);
                            mission.caption = info.has("type") ? info.getString("type") : "";
                            mission.typeId = info.has("type_id") ? info.getInt("type_id") : 0;
                            mission.remark = info.has("extend") ? info.getString("extend") : "";
                            mission.opened = info.has("getBonus") ? info.getInt("getBonus") : 0;
                            // summary is filled from "content" only in this task, among the shown
                            // ones.
                            mission.summary = info.optString("content", mission.summary);
                            mission.installCount = info.optInt("takeLeftTime", mission.installCount);
                            mission.taskStatus = info.has("full") ? info.getInt("full") : mission.taskStatus;
                            mission.waiting = info.has("pause") ? info.getInt("pause") : mission.waiting;
                            mission.state = info.has("state") ? info.getInt("state") : mission.state;
                            // "join" overwrites extraInfo only when present, whereas the list task
                            // resets it to "" when it is absent.
                            if (info.has("join")) {
                                mission.extraInfo = info.getString("join");
                            }
                            if (info.has("left_num")) {
                                mission.setRemain(info.getInt("left_num"));
                            }
                            // For type_id 246 or 254, "extend" must parse as an int; otherwise the
                            // JSONException reports failure.
                            if (mission.typeId == 246 || mission.typeId == 254) {
                                mission.limit = info.getInt("extend");
                            }
                            // Only a new mission is added; a reused one is already in the store.
                            if (!MissionStore.getInstance().hasMission(mission.packageName)) {
                                MissionStore.getInstance().addMission(mission);
                            }
                            // The payload is the merged Mission, whether reused or newly created.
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
            // In synchronous mode, loopj calls the handler methods on the thread that completes
            // the request instead of posting them through a Looper.
            responseHandler.setUseSynchronousMode(true);
            client.post(UrlStore.getInstance().getUrl(1011)
                    , paramsBuilder.build()
                    , responseHandler);
        }
    }
}
