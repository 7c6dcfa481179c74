/*
 * Reads a package's foreground time from UsageStatsManager on Lollipop and later. It returns -1
 * below that level, for a null package, when no entry matches, or when the query throws.
 */
package tw.drateria.adwall.util;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

import tw.drateria.adwall.SdkConfig;

/**
 * Android 5.0以上，進程記錄API
 */

public class UsageStatsUtils {

	public static long getForegroundTime(String packageName, long startTime, long endTime) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return -1;
		if (packageName == null) return -1;

		try {
			Context context = SdkConfig.getContext();
			Context applicationContext = context.getApplicationContext();
			UsageStatsManager usageStatsManager = (UsageStatsManager) applicationContext.getSystemService(Context.USAGE_STATS_SERVICE);
			// The window is fixed to the 24 hours before now, whatever startTime and endTime hold.
			// The first matching entry's total, in milliseconds, is returned, even if
			// INTERVAL_BEST yields several entries for the package.
			List<UsageStats> list = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, AppUtils.nowMillis() - 1000l * 60 * 60 * 24, AppUtils.nowMillis());

			if (list != null) {
				for (UsageStats u : list) {
					if (packageName.equals(u.getPackageName())) return u.getTotalTimeInForeground();
				}
			}
		} catch (Exception e) {
		}

		return -1;
	}
}
