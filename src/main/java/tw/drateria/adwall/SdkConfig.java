/*
 * Process-wide static settings for the SDK, filled in by OLOfferWall during initialize or resume.
 * initDatabase registers five model classes with ActiveAndroid and names the database file after
 * the host package.
 */
package tw.drateria.adwall;

import android.content.Context;

import tw.drateria.adwall.activeandroid.ActiveAndroid;
import tw.drateria.adwall.activeandroid.Configuration;
import tw.drateria.adwall.data.InstalledMission;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.data.MissionRuntime;
import tw.drateria.adwall.data.MissionState;
import tw.drateria.adwall.data.Setting;
import tw.drateria.adwall.util.AppUtils;

/**
 * This class used to save some configuration of SDK.
 */
public class SdkConfig {
	/**
	 * Null until OLOfferWall.initialize or resume sets it, preferring the application context over
	 * the one passed in.
	 */
	public static Context appContext;
	
	/**
	 * Empty until it is read from the "online_offerwall_app_key" meta-data; OLOfferWall looks it
	 * up only while it is still empty.
	 */
	public static String appKey = "";

	/**
	 * OLOfferWall replaces this with the host package name when it reads the key from meta-data.
	 */
	public static String sdkName = "OnlineOfferWall";
	
	public static String tempDirName = "online_sdk_temp";
	public static String logDirName = "online_sdk_log";
	
	public static String fingerprint = "";
	
	public static int rootFlag = 0; /* Check if device is jailbreak (Android is root) */
	public static String extraKey = "";
	public static int testMode = 0;
	
	/**
	 * @return Application context
	 */
	public static Context getContext(){
		return appContext;
	}
	
	/**
	 * Initialize local database with SQLite.
	 */
	public static void initDatabase(Context context){
		// The file name is the MD5 of the package name plus a fixed suffix, so each host app gets
		// its own name; version 3 upgrades go through DataMigration.
		ActiveAndroid.initialize(new Configuration.Builder(context)
				.addModelClasses(InstalledMission.class,
						Mission.class,
						MissionRuntime.class,
						MissionState.class,
						Setting.class)
				.setDatabaseName(AppUtils.md5(context.getPackageName()+"DK_Kl8lg-mg.aTHNGA"))
				.setMigration(new DataMigration())
				.setDatabaseVersion(3).create());
		ActiveAndroid.setLoggingEnabled(false); 
	}
	
	public static boolean ready = false;
    public static synchronized void setReady(boolean isReady) {
    	ready = isReady;
    }
}
