package com.ralsano.meteor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.StubServer;
import tw.drateria.adwall.TestHost;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;

/** PointAward (get_list, openMission) and the custom offer screen it opens, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomOfferTest {
	private StubServer server;
	private RewardPointModule module;

	@Before
	public void setUp() {
		server = TestHost.startAll();
		// What React Native does: the module lives on a context wrapping the application, with the
		// app's activity as the current one.
		ReactApplicationContext context = new ReactApplicationContext(TestHost.app());
		context.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
		module = new RewardPointModule(context);
	}

	@After
	public void tearDown() {
		server.stop();
		UserSession.getInstance().clear();
		((PackageTracker) ServiceRegistry.getInstance(PackageTracker.class)).getPackages().clear();
	}

	@Test
	public void getListGivesTheStandInsOffersAndAFailureCallsTheErrorCallback() throws Exception {
		String list = getList();
		String[] items = list.split("nbsp;");
		assertTrue(list.endsWith("nbsp;"));
		List<String> names = new ArrayList<String>();
		for (String item : items) names.add(new JSONObject(item).getString("name"));
		assertEquals(Arrays.asList("拼圖大師", "極速跑者", "每日新聞", "經典棋盤"), names);
		JSONObject first = new JSONObject(items[0]);
		assertEquals(101, first.getInt("id"));
		assertEquals("下載並開啟", first.getString("note"));
		assertEquals("http://127.0.0.1:18765/icon/101.png", first.getString("icon"));

		server.stop();
		final List<Object[]> errors = new ArrayList<Object[]>();
		module.get_list(args -> errors.add(args), args -> {});
		TestHost.waitFor(() -> errors.size() == 1);
	}

	@Test
	public void openMissionShowsTheSecondOffer() {
		getList();
		CustomOfferDetailActivity screen = openMission(1);

		assertEquals("極速跑者", text(screen, R.id.name));
		assertEquals("試玩兩分鐘", text(screen, R.id.caption));
		assertEquals("安裝後遊玩滿兩分鐘即可領取。", text(screen, R.id.offer_explain));
		Button button = (Button) screen.findViewById(R.id.obtain_offer);
		assertEquals("開始任務", button.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void aLoggedInUsersOfferStartsOpensTheMarketAndIsClaimedOnceInstalled() throws Exception {
		TestHost.logIn("0912345678", "secret123");
		getList();
		CustomOfferDetailActivity screen = openMission(0);
		Button button = (Button) screen.findViewById(R.id.obtain_offer);

		// The web view loads pages as a browser would, so the offer's page reaches its client.
		WebView web = (WebView) field(field(screen, "offerHelper"), "webView");
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();

		button.performClick();
		TestHost.waitFor(() -> server.startedMissions("10001").contains(101) && alert() != null);
		assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle", shadowOf(web).getLastLoadedUrl());
		AlertDialog dialog = alert();
		assertEquals("任務領取成功！請在 24小時 內完成任務以獲得點數", message(dialog));
		assertTrue(text(screen, R.id.offer_reserve_time).startsWith("任務保留時間："));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle();
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals("market://details?id=com.example.puzzle", market.getDataString());

		// The user installs the app and presses again: the install is checked, the app launched and
		// the reward claimed, which the app hears through the points broadcast.
		install("com.example.puzzle");
		button.performClick();
		TestHost.waitFor(() -> server.claimedMissions("10001").contains(101));
		TestHost.waitFor(() -> "恭喜！點數已發送".equals(message(alert())));
		assertEquals(1250, server.user("10001").points);
		Intent points = null;
		for (Intent i : shadowOf(TestHost.app()).getBroadcastIntents()) {
			if ("tw.drateria.adwall.receiver.OLOfferWallPointsReceiver".equals(i.getAction())) points = i;
		}
		assertEquals("user-1", points.getStringExtra("user"));
		assertEquals(50, new org.json.JSONArray(points.getStringExtra("achieve")).getJSONObject(0).getInt("bonus"));
	}

	@Test
	public void anOfferTheStandInHasClosedShowsTheClosedMessage() {
		getList();
		// Closed before the screen opens: the button says so and cannot be pressed.
		CustomOfferDetailActivity closed = openMission(3);
		Button button = (Button) closed.findViewById(R.id.obtain_offer);
		assertEquals("任務已結束", button.getText().toString());
		assertFalse(button.isEnabled());

		// Closed while the screen is open: pressing the button gives the stand-in's answer.
		CustomOfferDetailActivity screen = openMission(0);
		server.closeMission(101);
		screen.findViewById(R.id.obtain_offer).performClick();
		TestHost.waitFor(() -> "此任務已結束".equals(message(alert())));
	}

	// ------------------------------------------------------------------ helpers

	/** Calls get_list as JavaScript does and waits for the success callback's string. */
	private String getList() {
		final List<Object> result = new ArrayList<Object>();
		module.get_list(args -> result.add("error"), args -> result.add(args[0]));
		TestHost.waitFor(() -> result.size() == 1);
		return (String) result.get(0);
	}

	/** Calls openMission as JavaScript does and starts the activity it asked for. */
	private CustomOfferDetailActivity openMission(int index) {
		module.openMission(index);
		Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
		CustomOfferDetailActivity screen = Robolectric.buildActivity(CustomOfferDetailActivity.class, intent).setup().get();
		TestHost.waitFor(() -> text(screen, R.id.name).length() > 0);
		return screen;
	}

	/** The host's part of installing an app: the package with a launcher activity. */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(TestHost.app().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(TestHost.app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(TestHost.app().getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The latest message dialog that is showing (the loading dialog left aside). */
	private static AlertDialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
		}
		return null;
	}

	private static String message(AlertDialog dialog) {
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
