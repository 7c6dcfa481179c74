/*
 * Loads the mission list page by page from URL 1010 and merges it into the MissionStore singleton.
 * run loads stored statuses once, fetches the PackageTracker, and uses the "reload" param to
 * decide whether to restart at page 1. It then posts the page number with the session ids and root
 * flag. parseMissionList clears the store on the first page, updates or creates a Mission for each
 * "list" item, syncs click state into the store, and adds only missions that pass the visibility
 * checks; "event" entries become custom missions. The static pageNo is shared by all instances.
 */
package tw.drateria.adwall.task;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.comm.InstallProgressCache;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.data.MissionState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

public class MissionListTask extends DeviceIdTask {

    /**
     * Count of pages loaded so far. run requests pageNo + 1 and parseMissionList increments it
     * after a non-empty page, so one value spans successive runs until a reload sets it back to 0.
     */
    private static int pageNo = 0;
    /**
     * Set in run before the request and read by parseMissionList for isPackageValid.
     */
    private PackageTracker packageTracker;

    /**
     * With a code other than 1111, the store is left untouched and only the message, if any, is
     * attached before failure.
     */
    private void parseMissionList(String responseBody) {
        final JsonResponse response = new JsonResponse(responseBody);
        final MissionStore store = MissionStore.getInstance();
        // ------------
        // Set response code
        // ------------
        getResult().setCode(response.getCode());
        // ---------------------------------
        // Execute callback if response is ok
        // ---------------------------------
        if (response.getCode() == 1111) {
            // -----------------------------
            // 前 1 頁清空任務清單，有更多再增加
            // -----------------------------
            if (pageNo == 0) {
                // Cleared only while pageNo is still 0, before the increment below, so a reload
                // replaces the list and later pages append to it.
                store.clearMissions();
            }
            // -------------
            // 解析一般任務
            // -------------
            if (response.has("list")) {
                JSONArray arr = response.getArray("list");
                final int size = arr.length();
                // An empty list marks "end" in the result and leaves pageNo unchanged, so running
                // again without reload asks for the same page.
                if (size == 0) {
                    getResult().put("end", 1);
                } else {
                    pageNo += 1;
                }
                // An item that throws, for example for a missing required key, is skipped; the
                // loop goes on with the next item.
                for (int i = 0; i < size; i += 1) {
                    try {
                        JSONObject item = arr.getJSONObject(i);
                        final String packageKey = item.getString("package");
                        // Read once for the visibility check below; the same key is also copied
                        // into mission.opened.
                        final int obtained = item.has("getBonus") ?
                                item.getInt("getBonus") : 0;
                        // ------------------
                        // 從 store 拿舊的值, 或建立新任務
                        // ------------------
                        Mission mission = null;
                        // An existing mission is reused, so the fields below update the same
                        // object the store already holds.
                        if (store.hasMission(packageKey)) {
                            mission = store.getMission(packageKey);
                        } else {
                            mission = new Mission();
                        }
                        // ------------
                        // 取得任務點擊資料
                        // ------------
                        if (item.has("click")) {
                            // ------------
                            // 點擊
                            // ------------
                            if (item.getInt("click") == 1) {
                                // Click 1 marks the package obtained and its status 1; click 2
                                // also marks it completed and sets status 3, and other values
                                // change nothing. Each setter runs only when its check returns
                                // false, and a status is saved only when it changes.
                                if (!store.isObtainedOrLoad(packageKey, false)) {
                                    store.setObtained(packageKey, true);
                                }
                                MissionState ps = store.getPackageStatus(packageKey);
                                if (ps != null && ps.status != 1) {
                                    ps.status = 1;
                                    ps.save();
                                }
                            } else if (item.getInt("click") == 2) {
                                if (!store.isObtainedOrLoad(packageKey, false)) {
                                    store.setObtained(packageKey, true);
                                }
                                if (!store.isCompletedOrLoad(packageKey, false)) {
                                    store.setCompleted(packageKey, true);
                                }
                                MissionState ps = store.getPackageStatus(packageKey);
                                if (ps != null && ps.status != 3) {
                                    ps.status = 3;
                                    ps.save();
                                }
                            }
                        }
                        // =========
                        // 寫入到任務物件
                        // =========
                        mission.missionId = item.getInt("id");
                        mission.packageName = item.getString("package");
                        mission.name = item.getString("name");
                        mission.clickUrl = item.has("explain") ? item.getString("explain") : "";
                        mission.appUrl = item.getString("market");
                        // Unlike the single-mission task, "url", "icon", "end" and "finish" are
                        // required here. A missing one throws and skips the item.
                        mission.url = item.getString("url");
                        mission.extra = item.has("setup_track") ? item.getString("setup_track") : "";
                        // An empty "icon" keeps the mission's previous icon.
                        mission.icon = !StringUtil.isEmpty(item.getString("icon"))
                                ? item.getString("icon") : mission.icon;
                        mission.rewards = item.has("bonus") ? item.getInt("bonus") : 0;
                        mission.finishNum = item.has("finish_num") ? item.getString("finish_num") : "";
                        mission.ended = item.getInt("end");
                        mission.disabled = item.getInt("finish");
                        mission.caption = item.has("type") ? item.getString("type") : "";
                        mission.typeId = item.has("type_id") ? item.getInt("type_id") : 0;
                        mission.remark = item.has("extend") ? item.getString("extend") : "";
                        mission.opened = item.has("getBonus") ? item.getInt("getBonus") : 0;
                        mission.extraInfo = item.has("join") ? item.getString("join") : "";
                        // These four fields keep their earlier values when the keys are absent,
                        // unlike the fields above, which fall back to 0 or "".
                        mission.installCount = item.has("takeLeftTime") ? item.getInt("takeLeftTime") : mission.installCount;
                        mission.taskStatus = item.has("full") ? item.getInt("full") : mission.taskStatus;
                        mission.waiting = item.has("pause") ? item.getInt("pause") : mission.waiting;
                        mission.state = item.has("state") ? item.getInt("state") : mission.state;
                        if (item.has("left_num")) {
                            mission.setRemain(item.getInt("left_num"));
                        }
                        // ----------
                        // 確定是可見任務
                        // ----------
                        if (mission.ended == 0
                                && obtained == 0
                                && !store.isObtained(packageKey)
                                && packageTracker.isPackageValid(packageKey)) {
                            // A mission that is not ended, has no bonus taken, is not marked
                            // obtained and passes isPackageValid is not added. An entry already in
                            // the store stays, with its fields updated above.
                            continue;
                        }
                        // =========
                        // 若未顯示, 則略過不做
                        // =========
                        if (item.has("hasPackage")) {
                            // With a hasPackage array, the mission is shown if installCount is
                            // above 0 or any listed package is installed. Otherwise, including
                            // when the array is empty, the item is skipped; for example,
                            // installCount 0 with none of the packages installed skips it.
                            JSONArray pkgArr = item.getJSONArray("hasPackage");
                            if (pkgArr != null) {
                                // 是否顯示
                                boolean showIt = false;
                                if (mission.installCount > 0) {
                                    showIt = true;
                                }
                                if (!showIt) {
                                    for (int j = 0; j < pkgArr.length(); j += 1) {
                                        if (AppUtils.isAppInstalled(pkgArr.getString(j))) {
                                            showIt = true;
                                            break;
                                        }
                                    }
                                }
                                if (!showIt) {
                                    continue;
                                }
                            }
                        }
                        if (mission.typeId == 246 ||
                                mission.typeId == 254) {
                            // For type_id 246 or 254, "extend" must parse as an int. Otherwise the
                            // exception skips this item.
                            mission.limit = item.getInt("extend");
                        }
                        // Only new packages are added; a reused mission is already in the store
                        // and was updated in place.
                        if (!store.hasMission(mission.packageName)) {
                            store.addMission(mission);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }

            }
            // -------------
            // 解析自訂任務
            // -------------
            if (response.has("event")) {
                // Each event builds a fresh Mission and is added without a hasMission check and
                // without the visibility rules used for list items.
                JSONArray arr = response.getArray("event");
                final int size = arr.length();
                for (int i = 0; i < size; i += 1) {
                    try {
                        JSONObject event = arr.getJSONObject(i);
                        final Mission mission = new Mission();
                        // Custom events get a package key built from event_id. For example,
                        // event_id 7 gives "tw.drateria.addwall.custom.event_7".
                        mission.packageName = "tw.drateria.addwall.custom.event_" + event.getInt("event_id");
                        // missionId is also the event_id, the same number used in the package key
                        // suffix.
                        mission.missionId = event.getInt("event_id");
                        mission.icon = event.getString("icon");
                        mission.name = event.getString("name");
                        mission.extraInfo = event.has("ext") ? event.getString("ext") : "";
                        mission.caption = event.has("type") ? event.getString("type") : "";
                        mission.remark = event.has("button") ? event.getString("button") : "";
                        mission.url = event.getString("url");
                        mission.rewards = event.has("bonus") ? event.getInt("bonus") : 0;
                        // tier is set to 1 only for events; list items leave it as it was.
                        mission.tier = 1;
                        mission.typeId = event.has("type_id") ? event.getInt("type_id") : 0;
                        store.addMission(mission);
                    } catch (JSONException e) {
                        // An event missing a required field is skipped. Other exceptions propagate
                        // out of the callback.
                        continue;
                    }
                }
            }
            // -------------
            // 回報成功
            // -------------
            notifySuccess();
        } else {
            // -------------
            // 若有錯誤訊息, 取得錯誤訊息
            // -------------
            if (response.has("message")) {
                getResult().put("message", response.getString("message"));
            }
            notifyFailure();
        }
    }

    @Override
    public void run() {
        // ---------
        // 尚未載入時, 載入任務狀態
        // ---------
        if (!MissionStore.getInstance().isLoaded()) {
            // Statuses are loaded and collectIds runs only while the store reports it is not
            // loaded, so repeated runs skip both.
            MissionStore.getInstance().loadStatuses();
            collectIds();
        }
        packageTracker = ServiceRegistry.getInstance(PackageTracker.class);
        // Unlike the status load above, this runs on every call.
        InstallProgressCache.loadAll();
        // -----------------------------
        // 是否重新加載
        // -----------------------------
        if (getParams() == null || getParams().getBoolean("reload", true)) {
            // Missing params or a missing "reload" flag both count as a reload; only an explicit
            // false continues from the stored pageNo.
            pageNo = 0;
        }
        if (packageTracker.getPackages().size() == 0) {
            packageTracker.refreshPackages();
        }
        // For example, after a reload pageNo is 0 and page 1 is requested. Once that page returns
        // items, pageNo is 1 and the next non-reload run asks for page 2.
        int page = pageNo + 1;
        RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
        paramsBuilder.put("page", String.valueOf(page));
        paramsBuilder.put("androidId", UserSession.getInstance().getAndroidId());
        paramsBuilder.put("gfsId", UserSession.getInstance().getReserved());
        paramsBuilder.put("root", SdkConfig.rootFlag);
        // ---------
        // 從 HttpClient 取出, 發送請求
        // ---------
        AsyncHttpClient client = HttpClient.getClient();
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure();
            }

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                Logger.debug(responseBody);
                parseMissionList(responseBody);
            }
        };
        client.post(UrlStore.getInstance().getUrl(1010)
                , paramsBuilder.build()
                , responseHandler);
    }
}
