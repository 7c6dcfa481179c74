/*
 * Singleton that tracks offer missions in memory and keeps per-package MissionState rows
 * (obtained, installed, completed flags plus a timestamp) in the database. The package states sit
 * in a static cache shared by all callers. The constructor fills that cache from the database
 * after pruning old completed rows. Each setter reads the database row first, falls back to the
 * cached or a new state, updates one flag and the time, saves it, and refreshes the cache. The
 * isXxxOrLoad checks answer from the cache and query the database only when asked to.
 */
package tw.drateria.adwall.comm;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import tw.drateria.adwall.activeandroid.query.Delete;
import tw.drateria.adwall.activeandroid.query.Select;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.data.MissionState;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.Logger;

public class MissionStore {
    private static MissionStore instance = null;
    /**
     * Static cache of package name to MissionState, filled by loadStatuses and by every setter and
     * loading lookup.
     */
    private static HashMap<String, MissionState> packageStatuses = new HashMap<String, MissionState>();
    /**
     * Becomes true once loadStatuses has finished.
     */
    private boolean loaded;
    /**
     * Missions in the order they were first added, with one entry per package. Synchronized
     * because callers receive this list directly from getMissionList.
     */
    private List<Mission> missionList;
    /**
     * Packages currently registered. clearMissions resets it, and hasMission checks it.
     */
    private HashMap<String, Mission> registeredMissions;
    /**
     * Latest Mission object per package. clearMissions does not empty it, but getMission returns
     * from it only for packages still registered.
     */
    private HashMap<String, Mission> activeMissions;

    private MissionStore() {
        this.loaded = false;
        this.missionList = Collections.synchronizedList(new LinkedList<Mission>());
        this.registeredMissions = new HashMap<String, Mission>();
        this.activeMissions = new HashMap<String, Mission>();
        // Loads from the database only when the static cache is empty, so a cache filled earlier
        // is not reloaded.
        if (packageStatuses.size() == 0) {
            this.loadStatuses();
        }
    }

    public synchronized static MissionStore getInstance() {
        if (instance == null) {
            synchronized (MissionStore.class) {
                if (instance == null) {
                    Logger.log("MissionStore newInstance");
                    instance = new MissionStore();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null unless the package is registered. Otherwise it returns the most recently added
     * Mission for that package.
     */
    public Mission getMission(String packageName) {
        return this.hasMission(packageName) ? this.activeMissions.get(packageName) : null;
    }

    public void setObtained(String packageName, boolean obtained) {
        // Prefers the stored row, then the cached state, then a new one, so the other flags on an
        // existing state are kept when this one changes.
        MissionState status = new Select().from(MissionState.class).where("package = ?", packageName).executeSingle();
        if (status == null) {
            if (packageStatuses.containsKey(packageName)) {
                status = packageStatuses.get(packageName);
            } else {
                status = new MissionState();
            }
        }
        status.packageName = packageName;
        status.obtained = obtained ? 1 : 0;
        status.time = AppUtils.nowSeconds();
        status.save();
        packageStatuses.put(status.packageName, status);
        Logger.log("setObain : " + status.packageName + " " + status.obtained);
    }

    /**
     * Re-adding a package updates both maps with the new object, while missionList keeps the
     * object first added.
     */
    public synchronized void addMission(Mission mission) {
        if (!this.registeredMissions.containsKey(mission.packageName)) {
            this.missionList.add(mission);
        }
        this.registeredMissions.put(mission.packageName, mission);
        this.activeMissions.put(mission.packageName, mission);
    }

    /**
     * After this call hasMission is false for every package, so getMission returns null even
     * though activeMissions still holds the objects.
     */
    public void clearMissions() {
        this.missionList.clear();
        this.registeredMissions = new HashMap<String, Mission>();
    }

    /**
     * Sets the installed flag rather than the completed one.
     */
    public void setCompleted(String packageName, boolean completed) {
        MissionState status = new Select().from(MissionState.class).where("package = ?", packageName).executeSingle();
        if (status == null) {
            if (packageStatuses.containsKey(packageName)) {
                status = packageStatuses.get(packageName);
            } else {
                status = new MissionState();
            }
        }
        status.packageName = packageName;
        status.installed = completed ? 1 : 0;

        status.time = AppUtils.nowSeconds();
        status.save();
        packageStatuses.put(status.packageName, status);
    }

    /**
     * Equivalent to registeredMissions.containsKey(packageName).
     */
    public boolean hasMission(String packageName) {
        return this.registeredMissions.containsKey(packageName) ? this.registeredMissions.containsKey(packageName) : false;
    }

    public List<Mission> getMissionList() {
        return this.missionList;
    }

    /**
     * Answers from the cache, otherwise queries the database and caches a non-null row. Returns
     * null when neither has the package.
     */
    public MissionState getPackageStatus(String packageName) {
        MissionState status;
        if (packageStatuses.containsKey(packageName)) {
            status = packageStatuses.get(packageName);
        } else {
            status = new Select().from(MissionState.class).where("package = ?", packageName).executeSingle();
            if (status != null) {
                packageStatuses.put(packageName, status);
            }
        }
        return (status == null) ? null : status;
    }

    /**
     * Sets the completed flag. setCompleted writes the installed flag instead.
     */
    public void setRewarded(String packageName, boolean completed) {
        MissionState status = new Select().from(MissionState.class).where("package = ?", packageName).executeSingle();
        if (status == null) {
            if (packageStatuses.containsKey(packageName)) {
                status = packageStatuses.get(packageName);
            } else {
                status = new MissionState();
            }
        }
        status.packageName = packageName;
        status.completed = completed ? 1 : 0;
        status.time = AppUtils.nowSeconds();
        status.save();
        packageStatuses.put(status.packageName, status);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Checks only the cache and never queries the database.
     */
    public boolean isObtained(String packageName) {
        return isObtainedOrLoad(packageName, false);
    }

    public boolean isObtainedOrLoad(String packageName, boolean load) {
        // A cached state with obtained == 1 answers immediately. A cached state with 0 still falls
        // through to the database when load is true.
        if (packageStatuses.containsKey(packageName) && packageStatuses.get(packageName).obtained == 1) {
            return true;
        }
        if (load) {
            MissionState status = new Select().from(MissionState.class).where("package = ?", packageName).executeSingle();

            if (status == null) return false;

            packageStatuses.put(packageName, status);
            return status.obtained == 1;
        }
        return false;
    }

    public void loadStatuses() {
        // drop completed entries older than 30 days
        int cutoff = AppUtils.nowSeconds() - 2592000;
        // 2,592,000 seconds is 30 × 86,400. With now at 3,000,000, rows older than 408,000 whose
        // complete column is 1 are deleted before the rest are cached.
        new Delete().from(MissionState.class).where("time < ? AND complete = ?", cutoff, 1).execute();
        List<MissionState> items = new Select().from(MissionState.class).execute();
        for (MissionState item : items) {
            packageStatuses.put(item.packageName, item);
        }
        // Set only after every remaining row has been cached.
        this.loaded = true;
    }

    /**
     * Same lookup as isObtainedOrLoad, but it tests the installed flag.
     */
    public boolean isCompletedOrLoad(String packageName, boolean load) {
        if (packageStatuses.containsKey(packageName) && packageStatuses.get(packageName).installed == 1) {
            return true;
        }
        if (load) {
            MissionState status = new Select().from(MissionState.class).where("package = ?", packageName).executeSingle();
            if (status == null) {
                return false;
            }
            packageStatuses.put(packageName, status);
            return status.installed == 1;
        }
        return false;
    }
}
