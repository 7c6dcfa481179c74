/*
 * Resumes the offer wall, then handles either a mission broadcast pushed by another app or a
 * package install or removal event. A mission broadcast's extras, minus appkey, gain session,
 * device and build fields and an MD5 sign keyed by that appkey, and are posted through the shared
 * HttpClient with the response ignored. Package events strip the data URI's scheme and update the
 * registered PackageTracker.
 */
package tw.drateria.adwall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.KeyHolder;
import tw.drateria.adwall.OLOfferWall;
import tw.drateria.adwall.comm.DeviceIdStore;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.CryptoUtil;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

public class OLPackageReceiver extends BroadcastReceiver {
	/**
	 * Only act, package, serial, time and version are signed, in key order, and empty or missing
	 * values are skipped: act=install, package=a.b, serial=S, time=100 and no version sign the MD5
	 * of installa.bS100 followed by the app key.
	 */
	private Map<String, String> addCommonParams(Map<String, String> params, String userAppKey) {
		// 在原引用中添加公共参数并返回
		params.put("serial", UserSession.getInstance().getSerial());
		params.put("ptnUser", UserSession.getInstance().getUserIdent());
		params.put("token", DeviceIdStore.getInstance().getDeviceIds());
		// 请求时间戳
		params.put("time", Integer.toString(AppUtils.nowSeconds()));

		// Android SDK
		params.put("androidSDK", String.valueOf(Build.VERSION.SDK_INT));
		params.put("deviceModel", Build.MODEL);
		params.put("deviceBoard", Build.BOARD);
		params.put("deviceProduct", Build.PRODUCT);
		params.put("deviceID", Build.ID);
		params.put("finger", Build.FINGERPRINT);
		params.put("deviceSerial", Build.SERIAL);

		params.put("wallAppId", SdkConfig.appKey);
		params.put("client", "wall");

		// identity is added only when the session has a uid, because buildIdentity signs that uid.
		if (!StringUtil.isEmpty(UserSession.getInstance().getUid())) {
			params.put("identity", buildIdentity());
		}

		String[] uriKeys = {"act", "package", "serial", "time", "version"};
		StringBuffer sbToSign = new StringBuffer();

		Arrays.sort(uriKeys);
		for (int i = 0; i < uriKeys.length; ++i) {
			String value = params.get(uriKeys[i]);
			if (!StringUtil.isEmpty(value)) {
				sbToSign.append(value);
			}
		}

		// The app key ends the signed text but is not itself sent, since onReceive left it out of
		// the map.
		sbToSign.append(userAppKey);
		params.put("sign", AppUtils.md5(sbToSign.toString()));

		return params;
	}

	/**
	 * Both handlers are empty, so the post is fire-and-forget: no result is read and nothing is
	 * retried.
	 */
	private void sendRequest(Map<String, String> params) {
		RequestParams requestParams = new RequestParams(params);

		AsyncHttpResponseHandler resHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		};

		HttpClient.getClient().post(UrlStore.getInstance().getUrl(4001), requestParams, resHandler);
	}

	/**
	 * The fingerprint is computed once and cached in SdkConfig. The four fields are taken in key
	 * order (finger, serial, uid, version), their trimmed values plus KeyHolder part 0 are
	 * MD5-signed, sign is appended last to the URL-encoded query, and the whole string is
	 * encrypted.
	 */
	public String buildIdentity() {
		if (StringUtil.isEmpty(SdkConfig.fingerprint)) {
			SdkConfig.fingerprint = AppUtils.md5(Build.BRAND + Build.PRODUCT + Build.ID + DeviceIdStore.getInstance().getDeviceIds());
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("serial", DeviceIdStore.getInstance().getDeviceIds());
		params.put("version", "1.2.0");
		params.put("finger", SdkConfig.fingerprint);
		params.put("uid", UserSession.getInstance().getUid());

		Object[] keys = params.keySet().toArray();
		Arrays.sort(keys);

		StringBuffer sbToSign = new StringBuffer();
		StringBuffer query = new StringBuffer();
		for (Object key : keys) {
			String value = params.get(key).trim();
			sbToSign.append(value);
			if (query.length() > 0) {
				query.append("&");
			}
			query.append(key);
			query.append("=");
			query.append(StringUtil.encode(value));
		}
		sbToSign.append(KeyHolder.getInstance().getPart(0));

		if (query.length() > 0) {
			query.append("&");
		}

		query.append("sign").append("=").append(AppUtils.md5(sbToSign.toString()));
		return CryptoUtil.encrypt(query.toString());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		OLOfferWall.resume(context.getApplicationContext());

		if (StringUtil.isEqual(intent.getAction(), "net.onlineteck.appstore.mission.action")) {
			// 接收其他应用推送的任务广播
			Map<String, String> params = new HashMap<String, String>(10);
			if (intent.getExtras() != null || intent.hasExtra("act")) {
				Bundle bundle = intent.getExtras();
				for (String key : bundle.keySet()) {
					if (!StringUtil.isEqual(key, "appkey")) {
						params.put(key, bundle.getString(key));
					}
				}
				sendRequest(addCommonParams(params, bundle.getString("appkey")));
			}
		} else {
			// 处理应用安装 / 卸载的广播
			try {
				if (intent.getDataString() != null) {
					PackageTracker tracker = ServiceRegistry.getInstance(PackageTracker.class);
					// Package broadcasts carry a package: URI, so dropping its 8 characters leaves
					// the name; a string of exactly 8 yields an empty name, which the next check
					// skips.
					if (intent.getDataString().length() >= 8) {
						String packageName = intent.getDataString().substring(8);

						if (!StringUtil.isEmpty(packageName)) {
							if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
								tracker.addPackage(packageName);
								Logger.info("+ Package add: " + packageName);
							} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
								tracker.removePackage(packageName);
								Logger.info("- Package remove: " + packageName);
							}
						}
					}
				}
			} catch (Exception ignored) {
			}
		}
	}
}
