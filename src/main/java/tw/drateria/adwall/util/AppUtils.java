/*
 * Static helpers the SDK calls for clock values, screen size, request signing, package and process
 * checks, MD5 and signature hashing, duration and time formatting, and opening the Play Store. The
 * two signing methods add session and config fields to the caller's map, hash the values with a
 * KeyHolder part, encrypt the resulting query through CryptoUtil, and then empty the caller's map.
 * Process checks depend on the API level: below Lollipop they scan running tasks and then running
 * app processes, and from Lollipop on they hand off to ProcessUtils. Many lookups catch exceptions
 * and return null, false or an empty result instead of throwing.
 */
package tw.drateria.adwall.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.drateria.adwall.KeyHolder;
import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.comm.UserSession;

/**
 * Holds no instance state; the only static state is the two per-thread date formatters.
 */
public class AppUtils {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread lazily gets its own day-only formatter
	 * through initialValue on its first get().
	 */
	private final static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>()
	{
		protected SimpleDateFormat createFormat()
		{
			return new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
		}

		@Override
		protected SimpleDateFormat initialValue()
		{
			return createFormat();
		}
	};

	/**
	 * Same per-thread scheme as dateFormat, with a pattern that adds hours, minutes and seconds.
	 */
	private final static ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>()
	{
		protected SimpleDateFormat createFormat()
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
		}

		@Override
		protected SimpleDateFormat initialValue()
		{
			return createFormat();
		}
	};

	/**
	 * Milliseconds are divided by 1000 and truncated, so 1700000000999 ms gives 1700000000; this
	 * is the value sent as the "time" field.
	 */
	public static int nowSeconds()
	{
		try
		{
			return (int)(new Date().getTime() / 1000);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * UsageStatsUtils uses this to anchor its query window.
	 */
	public static long nowMillis()
	{
		try
		{
			return new Date().getTime();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/*
	 * 取得螢幕資訊，高度改以反射取得的實際像素
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity)
	{
		// Starts from the default display's reported metrics. From API 13 on, heightPixels is
		// replaced with a hidden size read by reflection; widthPixels keeps its reported value.
		int sdkInt = Build.VERSION.SDK_INT;
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		if (sdkInt >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			// The method names tried differ by level: API 13 tries getReal*, and later levels try
			// getRaw*. In landscape the width method is called and its result is stored in
			// heightPixels. If the lookup or the call fails, the getMetrics height is kept.
			if (sdkInt == Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				try
				{
					Method method = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
							? display.getClass().getMethod("getRealWidth")
							: display.getClass().getMethod("getRealHeight");
					metrics.heightPixels = (Integer) method.invoke(display);
				}
				catch (Exception e) { }
			}
			else if (sdkInt > Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				try
				{
					Method method = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
							? display.getClass().getMethod("getRawWidth")
							: display.getClass().getMethod("getRawHeight");
					metrics.heightPixels = (Integer) method.invoke(display);
				}
				catch (Exception e) { }
			}
		}
		return metrics;
	}

	/*
	 * 簽章並加密後的參數，可防竄改
	 */
	public static Map<String, String> buildSignedParams(Map<String, String> params)
	{
		// A null map is replaced with a new one. A passed map is filled in place and emptied at
		// the end, so the caller must not reuse its contents.
		if (params == null) params = new HashMap<String, String>();
	    params.put("serial", UserSession.getInstance().getSerial());
        params.put("time", Integer.toString(AppUtils.nowSeconds()));
        params.put("version", "1.2.0");
	    params.put("appId", SdkConfig.appKey);
		params.put("ptnUser", UserSession.getInstance().getUserIdent());
		params.put("androidVer", String.valueOf(Build.VERSION.SDK_INT));
		// "test" is sent only while SdkConfig.testMode is exactly 1.
		if (SdkConfig.testMode == 1) params.put("test", Integer.toString(SdkConfig.testMode));
		if (!StringUtil.isBlank(UserSession.getInstance().getToken())) 
			params.put("token", UserSession.getInstance().getToken());
		// Keys are sorted in String order, so the hashed values and the query follow a fixed order
		// whatever the HashMap iteration order is. For {time=5, appId=a} the keys become appId,
		// time; the hash input starts "a5" and the query is "appId=a&time=5" with the values
		// encoded.
		Object keys[] = params.keySet().toArray();
		Arrays.sort(keys);
		
		StringBuffer token = new StringBuffer();
		StringBuffer query = new StringBuffer();
		for (Object key : keys)
		{
			// Values are trimmed before both hashing and encoding. A null value throws here.
			String value = params.get(key).trim();
			token.append(value);
			if (query.length() > 0) query.append("&");
			query.append(key).append("=").append(StringUtil.encode(value));
		}
		Logger.debug(query.toString());
		// The MD5 input is the values alone, with no keys, followed by KeyHolder part 0. The sign
		// pair is appended after the loop, so it is never part of its own input.
		String sign = AppUtils.md5(token.append(KeyHolder.getInstance().getPart(0)).toString());
		if (query.length() > 0) query.append("&");
		query.append("sign").append("=").append(sign);
        // The whole signed query becomes the single encrypted __wm value. The plain query is only
        // written to the debug log.
        String queryString = CryptoUtil.encrypt(query.toString());
        
        params.clear();
        
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("__wm", queryString);
        
        return result;
	}

	/*
	 * 在網址後附加簽章並加密的 __wm 參數，可防竄改
	 */	
	public static String signUrl(String url, Map<String, String> params)
	{
		// A null map is replaced. A passed map is filled, then cleared after encryption.
		if (params == null) params = new HashMap<String, String>();
	    params.put("serial", UserSession.getInstance().getSerial());
        params.put("time", Integer.toString(AppUtils.nowSeconds()));
        params.put("version", "1.2.0");
	    params.put("appId", SdkConfig.appKey);
		if (SdkConfig.testMode == 1) params.put("test", Integer.toString(SdkConfig.testMode));
		// Unlike buildSignedParams, only serial and time, followed by KeyHolder part 2, are
		// hashed. The token is added after sign is computed, so it is sent but is not in the hash
		// input.
		String sign = AppUtils.md5(params.get("serial") + params.get("time") + KeyHolder.getInstance().getPart(2));
		params.put("sign", sign);
		if (!StringUtil.isBlank(UserSession.getInstance().getToken())) 
			params.put("token", UserSession.getInstance().getToken());
        // buildQueryString sorts and trims but does not URL-encode values, unlike the loop in
        // buildSignedParams.
        String signatureUrl = AppUtils.buildQueryString(params);
        
        String queryString = CryptoUtil.encrypt(signatureUrl);
        
        params.clear();
        
        // Uses "?" when the URL has no query yet and "&" otherwise, so "/p" becomes "/p?__wm=…"
        // and "/p?x=1" becomes "/p?x=1&__wm=…".
        return url.indexOf("?") < 0 ? url + "?__wm=" + queryString : url + "&__wm=" + queryString;
	}
	
	/*
	 * 取出 Get Query String
	 */
	public static String buildQueryString(Map<String, String> params)
	{
		// Pairs are key=value in sorted key order, joined by "&", with values trimmed and not
		// encoded. An empty map gives "", and a null value throws.
		StringBuffer query = new StringBuffer();
		Object keys[] = params.keySet().toArray();
		Arrays.sort(keys);
		String separate = "";
		for (Object key : keys)
		{
			String value = params.get(key);
			query.append(separate + key + "=" + value.trim());
			separate = "&";
		}
		
		return query.toString();
	}
	
	/**
	 * 檢查指定套件是否正在執行
	 */
	public static boolean isProcessRunning(String packageName)
	{		
		// Below Lollipop, up to 200 running tasks are checked for a top activity in the package,
		// and then running app processes are checked. sb only gathers the seen package names for
		// the log line.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			StringBuffer sb = new StringBuffer();
			try 
			{
				if (SdkConfig.getContext() != null) 
				{
					final ActivityManager am = (ActivityManager)SdkConfig.getContext().getSystemService(Context.ACTIVITY_SERVICE);
					final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(200);
					for (int i = 0; i < tasks.size(); i++)
					{
						if (tasks.get(i).topActivity != null)
						{
							String runningPackageName = tasks.get(i).topActivity.getPackageName();
							sb.append(runningPackageName).append(";");
							if (StringUtil.isEqual(packageName, runningPackageName)) return true;
						}
					}
				}
			}
			catch (Exception e) { }
			// Reached whenever the task scan finds no match, including when the context is null or
			// the scan throws.
			Logger.log("isRunningProcess error 3: " + sb.toString());
			if (AppUtils.findRunningProcess(packageName) != null) return true;
		} else {
			if (ProcessUtils.isProcessAlive(packageName)) return true;
		}

		
		// Reached only when every check for the current API level fails.
		Logger.log("isRunningProcess error 4: " + packageName);
		return false;
	}
	
	public static ActivityManager.RunningAppProcessInfo findRunningProcess(String name)
	{
		StringBuffer sb = new StringBuffer();
		// The package name is used as the process name unless the manifest gives a non-blank
		// processName, because an app can run under a custom process name.
		String processName = name;
		try
		{
			ApplicationInfo ai = SdkConfig.getContext().getPackageManager().getApplicationInfo(name, PackageManager.GET_META_DATA);
			if (!StringUtil.isBlank(ai.processName)) processName = ai.processName;
		}
		catch (Exception e) 
		{
			Logger.log("RunningAppProcessInfo 1: " + name + " -> " + e.getMessage());
		}
		
		// This call is outside any try, so a null context throws out of the method here rather
		// than being logged.
		ActivityManager activityManager = (ActivityManager)SdkConfig.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
		
		try
		{
			for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessList) 
			{
				if (appProcessInfo.processName.equals("system") || appProcessInfo.processName.equals("com.Android.phone")) continue;
				sb.append(appProcessInfo.processName).append(";");
				
	            // A match needs both the process name and the package listed in that process's
	            // pkgList, so a process shared by several packages is returned only for a package
	            // it hosts.
	            if (appProcessInfo.processName.equals(processName))
	            {
	               String pkgNameList[] = appProcessInfo.pkgList;
	               for (String pkgName : pkgNameList)
	               {
	            	   if (StringUtil.isEqual(name, pkgName)) return appProcessInfo;
	               }
	            }
	        }
		}
		catch (Exception e) 
		{
		}
		
		return null;
	}

	/*
	 * 檢查是否是ROOT用戶
	 */
	public static boolean isRooted()
	{
		// Builds one "ls -l <dir>/su" command per PATH entry. A null PATH throws at split.
		String rootPath = System.getenv("PATH");
		ArrayList<String> cmds = new ArrayList<String>();

		String[] paths = rootPath.split(":");
		for (int index = 0; index < paths.length; index++) {
			cmds.add("ls -l " + paths[index] +"/su");
		}

		// Every line of output is joined into one string with no separators before the search.
		ArrayList<String> errMsgs = execShellCommands("/system/bin/sh", cmds);

		String errMsg = "";
		for (int index = 0; index < errMsgs.size(); index++) {
			errMsg += errMsgs.get(index);

		}

		// Reports root only if a listing shows an su with exactly the setuid and setgid mode and
		// owned by root. A missing su, or one with any other mode or owner, gives false.
		if (errMsg.contains("-rwsr-sr-x root")) {
			return true;
		}

		return false;
	}
	
	/**
	 * Starts program and writes each command, followed by " 2>&1" and a newline, to its stdin. It
	 * then reads stdout to the end, so stderr reaches the list only through that redirect.
	 */
	public static ArrayList<String> execShellCommands(String program, ArrayList<String> cmds) {

		Process process = null;
		BufferedReader errReader = null;
		BufferedOutputStream os = null;
		ArrayList<String> errMsgs = new ArrayList <String>();

		try {
			process = Runtime.getRuntime().exec(program);

			os = new BufferedOutputStream(process.getOutputStream());
			errReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			Iterator iter = cmds.iterator();
			while (iter.hasNext()) {
				String line = ((String)iter.next()) + " 2>&1\n";
				os.write(line.getBytes());
			}

			// "exit" ends the shell so its stdout closes and readLine returns null. Without it the
			// read loop would block.
			os.write("exit\n".getBytes());
			os.flush();
			
			String errMsg = "";

			while ( null != (errMsg = errReader.readLine()) )
			{
				errMsgs.add(errMsg);
			
			}

			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// The process is destroyed on every path, including after an IOException or an
			// interrupt. The lines read so far are still returned.
			if (process != null) {
				process.destroy();
			}
		}
		return errMsgs;
	}
	
	/*
	 * 秒數格式化成文中描述
	 * 
	 * @return String
	 */
	public static String formatDuration(int seconds)
	{
		// 90061 seconds gives day 1, hour 3661/3600 = 1, min 61/60 = 1 and sec 1, which is
		// "1天1時1分1秒". Once a larger unit is shown, smaller ones appear even if zero: 3605 gives
		// "1時0分5秒". A negative input such as -5 gives "-5秒".
		long day = seconds / (60 * 60 * 24);
		long hour = (seconds % (60 * 60 * 24)) / (60 * 60);
		long min = (seconds % (60 * 60)) / (60);
		long sec = (seconds % 60);

		String time = "";
		if (day > 0) time = day + "天";
		if (day > 0 || hour > 0) time += hour + "時"; 
		if (day > 0 || hour > 0 || min > 0) time += min + "分"; 
		time += sec + "秒";
		return time;
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatTimestamp(int timestamp, String pattern, String timezone)
	{
		// A new formatter on each call means nothing is shared between threads. An unknown
		// timezone ID falls back to GMT in TimeZone.getTimeZone.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(TimeZone.getTimeZone(timezone));
		// timestamp is in seconds. Multiplying by the long 1000l widens it before the product, so
		// int overflow is avoided.
		return sdf.format(timestamp * 1000l);
	}
	
	/*
	 * 取得字串 md5
	 */
	public static String md5(String content)
	{
		// Returns "" only if MD5 is unavailable. A null content throws.
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
			
		try 
		{
			digest.update(content.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			// Falls back to the platform default charset if UTF-8 encoding throws.
			digest.update(content.getBytes());
		}
		byte messageDigest[] = digest.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++) 
		{
			// Masking with 0xFF makes the byte unsigned, and values below 0x10 get a leading zero,
			// so 0x0a becomes "0a" and the result is always 32 lowercase hex characters.
			int b = 0xFF & messageDigest[i];
			if (b < 0x10) hexString.append("0");
			hexString.append(Integer.toHexString(b));
		}
		digest.reset();
		return hexString.toString();
	}
	
	/**
	 * 取得簽章
	 */	
	public static String getCertificateMd5(String packageName)
	{
		// Stays null if the package is missing, has no signatures, or any parsing step throws.
		String md5 = null;
		PackageManager pm = SdkConfig.getContext().getPackageManager();
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is used.
			Signature sig = packageInfo.signatures[0];
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
		    String rawCert = cert.getPublicKey().toString();
		    // Hashes the first run of 256 to 512 lowercase hex characters found in the public
		    // key's toString text, or the whole text if there is no such run, so the result
		    // depends on that text format.
		    Pattern patternOfMd5 = Pattern.compile("[0-9a-f]{256,512}");
			Matcher matcherOfMd5 = patternOfMd5.matcher(rawCert);
			md5 = AppUtils.md5(matcherOfMd5.find() ? matcherOfMd5.group() : rawCert);
		}
		catch (Exception e)
		{
		}
		
		return md5;
	}
	
	/*
	 * 取得指定packagename的SHA數位簽章(Base64)
	 * 
	 * @param packageName(package name)
	 * @return SHA Signature.
	 */
	public static String getSignatureSha(String packageName)
	{
		PackageManager pm = SdkConfig.getContext().getPackageManager();
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Returns on the first signature, so later signatures never affect the result. Returns
			// "" if there are no signatures or the lookup throws.
			for (int index = 0; index < packageInfo.signatures.length; index++)
			{
			    Signature sig = packageInfo.signatures[index];
			    MessageDigest msgDigest = MessageDigest.getInstance("SHA");
			    msgDigest.update(sig.toByteArray());
			    // "SHA" selects SHA-1. Base64.DEFAULT ends the text with a newline, and
			    // getSignatureShaMd5 hashes that newline too.
			    return Base64.encodeToString(msgDigest.digest(), Base64.DEFAULT);
			}
		}
		catch (Exception e)
		{
		}
		
		return "";
	}
	
	/**
	 * 取得SHA簽章的MD5
	 * @param packageName
	 * @return
	 */
	public static String getSignatureShaMd5(String packageName)
	{
		// A failed lookup still yields a 32-character hash here, not an empty string.
		return AppUtils.md5(AppUtils.getSignatureSha(packageName));
	}
	
	/*
	 * 整理GoogleMarket
	 */
	public static String formatMarketUrl(String url)
	{
		String market = null;
		String fixUrl = url.replace("market://details:", "market://details");
		Pattern patternOfMarketHttp = Pattern.compile("^(http|https)://play.google.com/store/apps");
		Matcher matcherOfMarketHttp = patternOfMarketHttp.matcher(fixUrl);

		if (fixUrl.matches("^([a-zA-Z_][\\w]*)*([.][a-zA-Z_][\\w]*)+$"))
		{
			market = "market://details?id=" + fixUrl;
		}
		else if (matcherOfMarketHttp.find())
		{
			try 
			{
				URL aURL = new URL(fixUrl);
				if (aURL.getQuery() != null) market = "market://details?" + aURL.getQuery();
			}
			catch (MalformedURLException e) 
			{
				Logger.log("formatMarket false: " + fixUrl, true);
			}
		}
		else if (fixUrl.matches("^market://([\\w./?%&\\-=]*)?id=([a-zA-Z_][\\w]*)*([.][a-zA-Z_][\\w]*)+([\\w./?%&\\-_=\\*]*)?") ||
				(fixUrl.length() >= 9 && StringUtil.isEqual("market://", fixUrl.substring(0, 9))))
		{
			market = fixUrl;
		}
		
		return market;
	}
	
	public static boolean openMarket(Context context, String market, boolean replaced)
	{
		// When replaced is true, the string is used as-is and is not normalised.
		String targetMarket = replaced ? market : AppUtils.formatMarketUrl(market);
        if (StringUtil.isBlank(targetMarket)) return false;
        // First targets the Play Store activity by class name. If that start throws, a plain VIEW
        // intent is sent instead; if that also throws, the exception propagates, so true means an
        // activity was started.
        try
        {
            Logger.log("openMarket google: " + targetMarket, true);
            Intent googlePlayIntent = new Intent();
            googlePlayIntent.setAction("android.intent.action.VIEW");
            googlePlayIntent.setData(Uri.parse(targetMarket));
            googlePlayIntent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
            googlePlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(googlePlayIntent);
        }
        catch (Exception e)
        {
        	Intent googlePlayIntent = new Intent();
            googlePlayIntent.setAction("android.intent.action.VIEW");
            googlePlayIntent.setData(Uri.parse(targetMarket));
            googlePlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(googlePlayIntent);
            Logger.log("openMarket other: " + targetMarket, true);
        }
        
        return true;
	}
	
	public static boolean launchApp(String packageName)
	{
		try
		{
			Context context = SdkConfig.getContext();
			// getLaunchIntentForPackage returns null for a package with no launcher activity. The
			// resulting exception is caught and reported as false.
			Intent runApplicationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			runApplicationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(runApplicationIntent);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static boolean isAppInstalled(String packageName)
	{
		// Reads the appContext field directly, not getContext().
		if (SdkConfig.appContext == null) return false;
		PackageManager packageManager = SdkConfig.appContext.getPackageManager();
		
		try 
		{
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) return true;
		} 
		catch (Exception e) 
		{
		}
		
		// The launch-intent check misses installed packages that have no launcher activity, so the
		// full package list is scanned as a fallback.
		try 
		{
			List<PackageInfo> packages = packageManager.getInstalledPackages(0);
			for (int index = 0; index < packages.size(); index++)
			{
				if (StringUtil.isEqual(packages.get(index).packageName, packageName))
					return true;
			}
		} 
		catch (Exception e) 
		{
		}
		
		return false;
	}
}
