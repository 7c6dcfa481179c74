/*
 * Runs a blocking loop on the calling thread, under a static lock, until runLimits is empty. Each
 * package's seconds start from its cached or newest stored MissionRuntime record. When the process
 * is running, 5 is added to them. Otherwise they are replaced by the foreground time over the last
 * ten days from usage stats. Records of running packages are saved to the database and the cache.
 * run() first deletes records older than thirty days, and the static running flag makes an
 * overlapping call return at once.
 */
package tw.drateria.adwall.task;

import java.util.HashMap;
import java.util.Iterator;

import tw.drateria.adwall.activeandroid.query.Delete;
import tw.drateria.adwall.activeandroid.query.Select;
import tw.drateria.adwall.comm.EventBusHolder;
import tw.drateria.adwall.comm.InstallProgressCache;
import tw.drateria.adwall.data.MissionRuntime;
import tw.drateria.adwall.event.MissionRunProgressEvent;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.UsageStatsUtils;

/**
 * Polls each package in InstallProgressCache.runLimits (package to required seconds) until its
 * run time reaches its limit. It then posts a completed event and drops the package.
 */
public class MissionRunTimeTask extends Command {
	/**
	 * Static, so a second run() on any instance returns instead of blocking on the lock.
	 */
	private static boolean running = false;
	private static Object lock = new Object();
	private final int checkIntervalMs = 5000;
	/**
	 * Counts checks in which a package was not seen running. The counter is per instance and is
	 * never reset when the package is later seen.
	 */
	private HashMap<String, Integer> missCounts = new HashMap<>();

	private void updateRunTimes() throws Exception {
		synchronized (lock) {
			// The outer loop takes a fresh iterator each round. Each round waits 5 s per package
			// plus 5 s at the end.
			while (InstallProgressCache.runLimits.size() > 0) {
				running = true;
				Iterator<String> iterator = InstallProgressCache.runLimits.keySet().iterator();
				while (iterator.hasNext()) {
					//遍历集合从中取出 package的值为key 字段就是value值
					Logger.debug("----- runtime start -----" + Thread.currentThread().getId());
					String packageName = iterator.next();
					int limitTime = InstallProgressCache.runLimits.get(packageName);//取出跑的时间
					Logger.debug("==>" + packageName);
					// The cache is checked first, then the newest database row for the package.
					MissionRuntime runtime = InstallProgressCache.getRecord(packageName);
					if (runtime == null) {
						runtime = new Select().from(MissionRuntime.class).where("package = ?", packageName).orderBy("Id DESC").executeSingle();
					}

					int runSeconds = (runtime != null) ? runtime.runTime : 0;
					Logger.debug("runTime:" + runSeconds);
					boolean isRunning = AppUtils.isProcessRunning(packageName);
					if (isRunning) {
						// The step matches checkIntervalMs: one check per package per pass. For
						// example, a stored 30 becomes 35.
						runSeconds += 5;  //跑的时长累加
					} else {
						long endTime = AppUtils.nowMillis();
						long startTime = endTime - (1000L * 60 * 60 * 24 * 10);//往前推历史数据
						long ms = UsageStatsUtils.getForegroundTime(packageName, startTime, endTime);
						Logger.debug("usage : " + packageName + "  " + ms);
						// This replaces the seconds rather than adding to them, because the usage
						// total already covers the whole window. For example, 95,400 ms gives 95
						// s.
						runSeconds = (int) (ms / 1000);
						if (runSeconds > 0) {
							isRunning = true;
						}
					}

					if (isRunning) {
						int nowSeconds = AppUtils.nowSeconds();
						if (runtime == null) {
							runtime = new MissionRuntime();
						}
						runtime.packageName = packageName;
						// Start time, create time and limit are set only on the record's first
						// save. A different value later found in runLimits does not change an
						// existing record's limit.
						if (runtime.startTime == 0) {
							runtime.startTime = nowSeconds;
						}
						if (runtime.createTime == 0) {
							runtime.createTime = nowSeconds;
						}
						if (runtime.limitTime == 0) {
							runtime.limitTime = limitTime;
						}
						runtime.runTime = runSeconds;
						runtime.save();
						InstallProgressCache.putRecord(runtime);
						Logger.debug("UpdateMissionRunTime: " + packageName + "," + runtime.startTime + "," + runtime.runTime);
						// The check uses the record's stored limit, not the limitTime just read
						// from the map.
						if (runSeconds >= runtime.limitTime) {
							Logger.debug(packageName + " time up, remove");
							MissionRunProgressEvent event = new MissionRunProgressEvent();
							event.packageName = packageName;
							event.completed = true;
							EventBusHolder.getEventBus().post(event);
							try {
								// This removes the entry from runLimits itself, through its
								// key-set iterator.
								iterator.remove();
							} catch (Exception e1) {
							}
						}
					} else {
						if (missCounts.containsKey(packageName)) {
							// Misses count 1, 2, …, 10. On the eleventh miss the count is already
							// 10, so the package is dropped.
							if (missCounts.get(packageName) >= 10) {
								missCounts.remove(packageName);
								try {
									iterator.remove();
								} catch (Exception e1) {
								}
								// Ends this pass early. The outer loop then starts again with a
								// new iterator.
								break;
							}
							missCounts.put(packageName, missCounts.get(packageName) + 1);
						} else {
							missCounts.put(packageName, 1);
						}
						Logger.debug("UpdateMissionRunTime: no running " + packageName);
					}
					Logger.debug("----- runtime end -----");
					Thread.sleep(checkIntervalMs);  //休眠5S
				}
				Thread.sleep(checkIntervalMs);  //休眠5S
				Logger.debug("round");
			}
			running = false;
		}
	}

	@Override
	public void run() {
		if (running) {
			Logger.debug("UpdateMissionRunTime: return");
			return;
		}
		// 60*60*24*30 = 2,592,000 s, so records created thirty or more days ago are purged before
		// polling.
		new Delete().from(MissionRuntime.class).where("create_time <= ?", AppUtils.nowSeconds() - (60 * 60 * 24 * 30)).execute();
		try {
			updateRunTimes();
		} catch (Exception e) {
			// An interrupted sleep or a failed database call ends this loop; a later run polls again.
			running = false;
			Logger.error("UpdateMissionRunTime: " + e);
		}
		Logger.info("break UpdateMissionRunTime ");
	}
}
