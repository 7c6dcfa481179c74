/*
 * Decides whether a mission's app has run long enough, and reports the outcome through result
 * codes and the listener callbacks. The Mission payload names the package and may carry its own
 * threshold in remark. The tracked-package check comes first. The runtime record is then looked up
 * in the in-memory cache before the database. Failures report code 3 for an untracked package, 1
 * for no record and 2 for too short a run.
 */
package tw.drateria.adwall.task;

import tw.drateria.adwall.activeandroid.query.Select;
import tw.drateria.adwall.comm.InstallProgressCache;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.data.MissionRuntime;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;
import tw.drateria.adwall.util.StringUtil;

/**
 * Check mission running start.
 *
 */
public class CheckMissionRunCommand extends DefaultCommand {

	// Minimum run time; replaced by the mission's remark when it has one.
	private int threshold = 300; 
	
	@Override
	public void run() {
		if (getParams() != null && getParams().getPayload() instanceof Mission) {
			Mission mission = (Mission)getParams().getPayload();
			final String packageName = mission.packageName;
			if (StringUtil.isEmpty(packageName)) {
				return;
			}
			if (!StringUtil.isEmpty(mission.remark)) {
				// Integer.parseInt throws on a non-numeric remark, and the exception leaves run();
				// when the command is started through CommandExecutor this becomes a failure.
				threshold = Integer.parseInt(mission.remark);
			}
			PackageTracker tracker = ServiceRegistry.getInstance(PackageTracker.class);
			if (!tracker.isPackageValid(packageName)) {
				getResult().setCode(3);
				notifyFailure();
				return;
			} 
			MissionRuntime runtime = InstallProgressCache.getRecord(packageName);
			if (runtime == null) {
				// Falls back to the newest stored row for the package, ordered by descending Id.
				runtime = new Select().from(MissionRuntime.class).where("package = ?", packageName).orderBy("Id DESC").executeSingle();
			}
			if (runtime == null) {
				getResult().setCode(1);
				notifyFailure();
			}
			else if (runtime.runTime < threshold) {
				getResult().setCode(2);
				notifyFailure();
			}
			else if (runtime.flag == 0) {
				runtime.flag = 1;
				// flag is not stored, so the record is kept in the cache that later passes read first.
				InstallProgressCache.putRecord(runtime);
				getResult().setCode(1);
				notifySuccess();
			}
			else {
				notifySuccess();
			}
		}
	}

}
