package tw.drateria.adwall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import tw.drateria.adwall.activity.OLOfferWallActivity;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.HasMissionTask;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;
import tw.drateria.adwall.widget.CallbackHolder;

/**
 * OLOfferWall APIs
 * 
 */
public final class OLOfferWall {
	/**
	 * A callback interface for knowing if user has pending offers.
	 * 
	 */
	public static  abstract class HasMissionListener {
	
		/**
		 * Called when task finished.
		 * 1: the check succeeded
		 * 0: the check failed
		 */
		public abstract void onResult(int result);
	}
	/**
	 * initializing stops a call made while another is in progress. initialized is what
	 * openOfferWall checks.
	 */
	private static boolean initializing = false;
	public static boolean initialized = false;
	
	/**
	 * Initialize SDK. MUST initialize before any API call.
	 * 
	 * @param context 
	 * @param userId User-ID of your app tracking
	 * @param memo Some information for your app tracking
	 */
	public static void initialize(Context context, String userId, String memo) {
		// Guard against re-entrant initialization
		if(!initializing){
			initializing = true;
			// Save application context
			if (context != null) {
				Context applicationContext = context.getApplicationContext();
				// Use passing context when fail to get application context.
				SdkConfig.appContext = (applicationContext != null) ? applicationContext : context;
			}
			// Check App-Key
			if (StringUtil.isEmpty(SdkConfig.appKey)) {
				// The app key is read from manifest meta-data only if it is not already set. A
				// missing key returns before initialized is set.
				try {
					ApplicationInfo appInfo = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(),
									PackageManager.GET_META_DATA);
					Bundle metaData = appInfo.metaData;
					// metaData is null when the app declares no meta-data. The resulting exception
					// is caught and also ends initialization.
					boolean hasConfig = metaData.containsKey("online_offerwall_app_key");
					if (hasConfig) {
						SdkConfig.appKey = metaData.getString("online_offerwall_app_key");
						SdkConfig.sdkName = context.getPackageName();
					} else {
						Logger.log("OLOfferWall: Undefine meta-data");
						initializing = false;
						return;
					}
				} catch (Exception e) {
					Logger.log(e.getMessage());
					initializing = false;
					return;
				}
			}
			// 1 on rooted devices, 0 otherwise.
			SdkConfig.rootFlag = AppUtils.isRooted() ? 1 : 0;
			
			// init database
			SdkConfig.initDatabase(context);
			
			// The session is loaded before userId and memo are set, so the new values replace the
			// stored ones.
			UserSession sess = UserSession.getInstance();
			sess.load();
			sess.setUserIdent(userId);
			sess.setMemo(memo);
			// Runs after load, so a serial and Android ID already stored are not collected again.
			getDeviceInfo();
			initialized = true;
			
			initializing = false;
		}
	}
	
	public static boolean isInitialized(){
		return initialized;
	}
	
	/**
	 * Open offerwall in a new task.
	 * 
	 * @param context
	 */
	public static void openOfferWall(Context context) {
		if (!initialized) {
			Logger.log("OLOfferWall wasn't initialize!");
		} else {
			Intent intent = new Intent(context, OLOfferWallActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	/**
	 * Open offerwall with a callback function.
	 * 
	 * @param context
	 * @param callback A callback function handed to the offerwall.
	 */
	public static void openOfferWall(Context context, OLCallback<String> callback) {
		if (!initialized) {
			Logger.log("OLOfferWall wasn't initialize!");
		} else {
			Intent intent = new Intent(context, OLOfferWallActivity.class);
			// Unlike the one-argument overload, this sets no NEW_TASK flag, so context must be an
			// Activity.
			CallbackHolder.setCallback(callback);
			context.startActivity(intent);
		}
	}
	
	
	/**
	 * Initialize SDK without loading the user session.
	 */
	public static void resume(Context context) {
		// Guard against re-entrant initialization
		if(!initializing){
			// This mirrors initialize but does not load the session or set user fields.
			initializing = true;
			// Save application context
			if (context != null) {
				Context applicationContext = context.getApplicationContext();
				// Use passing context when fail to get application context.
				SdkConfig.appContext = (applicationContext != null) ? applicationContext : context;
			}
			// Check App-Key
			if (StringUtil.isEmpty(SdkConfig.appKey)) {
				try {
					ApplicationInfo appInfo = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(),
									PackageManager.GET_META_DATA);
					Bundle metaData = appInfo.metaData;
					boolean hasConfig = metaData.containsKey("online_offerwall_app_key");
					if (hasConfig) {
						SdkConfig.appKey = metaData.getString("online_offerwall_app_key");
						SdkConfig.sdkName = context.getPackageName();
					} else {
						Logger.log("OLOfferWall: Undefine meta-data");
						initializing = false;
						return;
					}
				} catch (Exception e) {
					Logger.log(e.getMessage());
					initializing = false;
					return;
				}
			}
			SdkConfig.rootFlag = AppUtils.isRooted() ? 1 : 0;
			
			// init database
			if (!initialized) {
				SdkConfig.initDatabase(context);
			}
			
			getDeviceInfo();
			initialized = true;
			
			initializing = false;
		}
	}

	/**
	 * Check if user has any unfinished tasks.
	 * 
	 * @param listener
	 */
	public static void hasOffer(final HasMissionListener listener) {
		CommandExecutor.getInstance().execute(HasMissionTask.class, new CommandListener() {

			@Override
			public void onSuccess(Result result) {
				if (listener != null) {
					// Reports 1 on success and 0 on failure. A null listener is ignored.
					listener.onResult(1);
				}
			}

			@Override
			public void onFailure(Result result) {
				if (listener != null) {
					listener.onResult(0);
				}
			}
		});
	}

	/**
	 * Fills in the serial and Android ID only when they are missing. Any exception skips the rest,
	 * including save().
	 */
	private static void getDeviceInfo(){
		// collect device info
		try {
			if (SdkConfig.getContext() != null) {
				// Collect imei and imac serial number
				if (StringUtil.isEmpty(UserSession.getInstance().getSerial()) || StringUtil.isEqual(UserSession.getInstance().getSerial(), "000000000000000")) {
					String strImei = "";
					String strImac = "";
					try {
						boolean isIMEIPermit = SdkConfig.getContext().getPackageManager()
								.checkPermission(Manifest.permission.READ_PHONE_STATE, SdkConfig.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
						if (isIMEIPermit) {
							TelephonyManager telephonyManager = (TelephonyManager) SdkConfig.getContext()
									.getSystemService(Context.TELEPHONY_SERVICE);
							// If this throws, strImei stays "".
							strImei = telephonyManager.getDeviceId();
						}
					} catch (Exception e1) {
					}

					boolean isIMACPermit = SdkConfig.getContext().getPackageManager()
							.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, SdkConfig.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
					if (isIMACPermit) {
						WifiManager wifi = (WifiManager) SdkConfig.getContext().getSystemService(Context.WIFI_SERVICE);
						WifiInfo info = wifi.getConnectionInfo();
						if(null != info.getMacAddress()){
							strImac = info.getMacAddress();
						}
						// Stored as "imei,mac" only when an IMEI is known and the MAC is not the
						// fixed 02:00:00:00:00:00 that Android returns in place of a real address.
						if (!StringUtil.isEmpty(strImei) && !StringUtil.isEqual(strImac, "02:00:00:00:00:00")) {
							strImac = strImei + "," + strImac;
						}
					} else {
						// Without Wi-Fi state permission the serial is the IMEI alone, which may
						// be "".
						strImac = strImei;
					}
					UserSession.getInstance().setSerial(strImac);
				}

				// Collect Android-ID
				if (StringUtil.isEmpty(UserSession.getInstance().getAndroidId())) {
					String androidId = Settings.Secure.getString(
							SdkConfig.getContext().getContentResolver(),
							Settings.Secure.ANDROID_ID);
					UserSession.getInstance().setAndroidId(androidId);
				}
				
				// Persist the session
				UserSession.getInstance().save();
				
			}
		} catch (Exception e) {
		}
	}
}
