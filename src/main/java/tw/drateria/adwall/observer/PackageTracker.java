/*
 * Keeps a process-wide set of known package names and turns app installs and removals into mission
 * updates and notifications. addPackage records the name, marks a matching mission obtained and
 * queues a MissionReportTask of type "install". It then notifies Dispatcher listeners and posts a
 * PackageChangeEvent of type 1, while removePackage clears the obtained flag and posts type 2.
 * isPackageValid checks the set before asking the PackageManager. refreshPackages adds installed
 * user apps to the set at most once every 30 seconds.
 */
package tw.drateria.adwall.observer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;

import tw.drateria.adwall.event.PackageChangeEvent;
import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.MissionReportTask;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.comm.EventBusHolder;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

public class PackageTracker extends Dispatcher {
	/**
	 * This map is static, so all instances share it; each key maps to itself, and names are only
	 * added by these methods, never cleared in bulk.
	 */
	protected static HashMap<String, String> packages = new HashMap<String, String>();
	
	@Override
	public void init()
    {
    }

    /**
     * Seconds from AppUtils.nowSeconds; it stays 0 until the first scan completes.
     */
    private int lastScanTime = 0;
    
	public boolean isPackageValid(String packageName)
	{
		// This starts as true and turns false only for an empty name, or when the lookup throws
		// and AppUtils also finds no install. A cached name returns true with no lookup at all.
		boolean isInstalled = true;
        
        if(StringUtil.isEmpty(packageName)) {
            isInstalled = false;
            
        }else if(!packages.containsKey(packageName)){
        
            try {
                // The flag also finds packages uninstalled with their data kept; a successful
                // lookup caches the name for later calls.
                ApplicationInfo info = SdkConfig.getContext().getPackageManager().getApplicationInfo(packageName,
                                                                                                     PackageManager.GET_UNINSTALLED_PACKAGES);
                
                if(info != null)
                {
                    packages.put(info.packageName, info.packageName);
                }
                
                
            }
            catch (Exception e)
            {
                if(!AppUtils.isAppInstalled(packageName)) {
                	isInstalled = false;
                }
            }
        }
        
		
		return isInstalled;
	}
	
	public HashMap<String, String> getPackages() {
		return packages;
	}
	
	public void addPackage(String packageName) {
		packages.put(packageName, packageName);
		
		Logger.debug("addPackage 1: " + packageName);
		
		// Reporting happens only when MissionStore's isObtainedOrLoad check passes; the report
		// task is queued with no callback.
		if (MissionStore.getInstance().isObtainedOrLoad(packageName, true)) {
			Logger.debug("addPackage 2: " + packageName);
			MissionStore.getInstance().setObtained(packageName, true);
	        Params params = new Params();
			params.put("package", packageName);
			params.put("type", "install");
			CommandExecutor.getInstance().execute(MissionReportTask.class, params, null);
		}
		
		// Listeners are notified before the event bus; event type 1 marks an addition.
		notifyAdded(packageName);
		Logger.debug("addPackage 3: " + packageName);
		PackageChangeEvent event = new PackageChangeEvent();
		event.setType(1);
		event.setPackageName(packageName);
		EventBusHolder.getEventBus().post(event);
		Logger.debug("addPackage 4: " + packageName);
	}
	
	public void refreshPackages() {
		// Throttled to one scan per 30 seconds: after a scan at 100, a call at 120 does nothing
		// and a call at 130 scans again.
		if( AppUtils.nowSeconds() - lastScanTime >= 30 ) {
			List<PackageInfo> packageList = SdkConfig.getContext().getPackageManager().getInstalledPackages(0);
			int index = 0;
            try
            {
                for(index = 0;index<packageList.size();index++){
                    PackageInfo packageInfo = packageList.get(index);
                    
                    // Keeps apps without FLAG_SYSTEM, and system apps that have been updated;
                    // other system apps are skipped.
                    if ( (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0  || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ) {
                        packages.put(packageInfo.packageName,packageInfo.packageName);
                    }
                }
                // Set only when the whole loop finishes, so a scan that throws is tried again on
                // the next call.
                lastScanTime = AppUtils.nowSeconds();
            }
            catch (Exception e) {
            }
		}
	}

	public void removePackage(String packageName) {
		packages.remove(packageName);
		// The obtained flag is cleared only if it was set; event type 2 marks a removal.
		if( MissionStore.getInstance().isObtained(packageName)) {
			MissionStore.getInstance().setObtained(packageName, false);
		}

		
		notifyRemoved(packageName);
		PackageChangeEvent event = new PackageChangeEvent();
		event.setType(2);
		event.setPackageName(packageName);
		EventBusHolder.getEventBus().post(event);
	}
}
