/*
 * Static in-memory cache of MissionRuntime records keyed by package name, plus a map of
 * per-package run limits. It reports install progress as a percentage of runTime over limitTime.
 */
package tw.drateria.adwall.comm;

import java.util.HashMap;
import java.util.List;

import tw.drateria.adwall.activeandroid.query.Select;
import tw.drateria.adwall.data.MissionRuntime;

public class InstallProgressCache {
    /**
     * Holds one record per package; putRecord replaces any earlier record for the same package.
     */
    public static HashMap<String, MissionRuntime> records = new HashMap<String, MissionRuntime>();
    public static HashMap<String, Integer> runLimits = new HashMap<String, Integer>();

    public static int getProgress(String packageName) {
        int progress = 0;
        if (records.containsKey(packageName)) {
            MissionRuntime runtime = records.get(packageName);
            // Integer percentage, capped at 100. For example, runTime 45 and limitTime 60 give
            // 4500 / 60 = 75, and runTime 90 gives 150, which is clamped to 100. An unknown
            // package reports 0.
            progress = runtime.runTime * 100 / runtime.limitTime;
            if (progress > 100) progress = 100;
        }
        return progress;
    }

    public static void loadAll() {
        // Groups by package so one row per package is cached, ordered by descending Id.
        List<MissionRuntime> runtimes = new Select().from(MissionRuntime.class).groupBy("package").orderBy("Id DESC").execute();
        if (runtimes != null) {
            for (int i = 0; i < runtimes.size(); ++i) {
                InstallProgressCache.putRecord(runtimes.get(i));
            }
        }
    }

    /**
     * Keeps the first limit recorded for a package; later calls with another limit are ignored.
     */
    public static void setRunLimitIfAbsent(String packageName, Integer limit) {
        if (!runLimits.containsKey(packageName)) {
            runLimits.put(packageName, limit);
        }
    }

    public static void putRecord(MissionRuntime record) {
        records.put(record.packageName, record);
    }

    public static MissionRuntime getRecord(String packageName) {
        return records.containsKey(packageName) ? records.get(packageName) : null;
    }
}
