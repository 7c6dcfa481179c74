/*
 * Confirms the mission's package is tracked and then launches the app if the mission's progress is
 * not yet 1. The tracker is refreshed once before the package is rejected with code 3. Both a
 * fresh launch and an already started mission report success with code 5.
 */
package tw.drateria.adwall.task;

import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.Logger;

/**
 * Check mission setup.
 *
 */
public class CheckMissionSetupCommand extends DefaultCommand {

	@Override
	public void run() {
		Mission mission;
		if (getParams() != null && getParams().getPayload() instanceof Mission) {
			mission = (Mission) getParams().getPayload();
			
			PackageTracker tracker = ServiceRegistry.getInstance(PackageTracker.class);
			if (!tracker.isPackageValid(mission.packageName)) {
				// The tracker's list is reloaded and checked once more before the package is
				// treated as invalid.
				tracker.refreshPackages();
				if (!tracker.isPackageValid(mission.packageName)) {
					Logger.log("CheckMissionSetupRun 1: " + mission.packageName + " -> " + tracker.getPackages().toString());
					getResult().setCode(3);
					notifyFailure();
					return;
				}
			}
			if (mission.progress != 1) {
				// When launchApp returns false nothing is reported, so the listener gets neither
				// failure nor finish.
				if (AppUtils.launchApp(mission.packageName)) {
					// Only the in-memory payload object changes here; this command does not store
					// progress.
					mission.progress = 1;
					Logger.log("CheckMissionSetupRun 3:  " + mission.packageName);
					getResult().setCode(5);
					notifySuccess();
				}
			}
			
			else {
				Logger.log("CheckMissionSetupRun 4:  " + mission.packageName);
				getResult().setCode(5);
				notifySuccess();
			}
		}
	}

}
