/*
 * Robolectric tests that drive the mission detail screen against a local StubServer, from the
 * first start through install, claim and refusal, and also the run-time check, the page links and
 * the relayed broadcasts. setUp starts the server through TestHost.startAll. open then builds an
 * OLCommActivity whose widget extra selects the detail. waitFor polls until the asynchronous tasks
 * and the server's answers show on screen. The helpers at the end find views by type and join
 * every TextView's text with '|' so assertions can match whole labels. tearDown clears the package
 * tracker, the MissionState table and MissionStore's status map, because these statics outlive a
 * test.
 */
package tw.drateria.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.drateria.adwall.TestHost.app;
import static tw.drateria.adwall.TestHost.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.server.StubServer;
import tw.drateria.adwall.activeandroid.query.Delete;
import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.activity.OLLoginActivity;
import tw.drateria.adwall.activity.OLOfferWallActivity;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.AdapterClassResolver;
import tw.drateria.adwall.comm.EventBusHolder;
import tw.drateria.adwall.comm.InstallProgressCache;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.data.MissionRuntime;
import tw.drateria.adwall.data.MissionState;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;
import tw.drateria.adwall.receiver.OLOfferWallPointsReceiver;
import tw.drateria.adwall.receiver.OLPackageReceiver;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.MissionRunTimeTask;
import tw.drateria.adwall.task.MissionStartTask;
import tw.drateria.adwall.task.MissionSubmitCommand;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.widget.ActionButton;
import tw.drateria.adwall.widget.MissionDetailView;
import tw.drateria.adwall.widget.StatefulPanel;
import tw.drateria.adwall.widget.Topbar;

/** Issue 5: the mission detail page, its start/open/claim, the receivers and the web pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class MissionDetailTest {
	/**
	 * The action the test registers Points for; a reward claim is expected to reach onAddPoints
	 * through a broadcast with this action.
	 */
	static final String POINTS = "tw.drateria.adwall.receiver.OLOfferWallPointsReceiver";
	/**
	 * The mission's web page on the stub server's fixed local port; the tests add query strings to
	 * it to exercise the link rules.
	 */
	static final String SITE = "http://127.0.0.1:18765/2001";
	/**
	 * Started fresh in setUp and stopped in tearDown; one test stops it early to bind its own
	 * server on the same port.
	 */
	StubServer server;

	/** An app's points receiver. */
	public static class Points extends OLOfferWallPointsReceiver {
		/**
		 * Every reward list this receiver gets, in arrival order; tests poll its size to know that
		 * a claim has arrived and that no second one came.
		 */
		final List<OLRewardResultList> got = new ArrayList<>();

		@Override
		public void onAddPoints(Context ctx, OLRewardResultList ret) {
			got.add(ret);
		}
	}

	@Before
	public void setUp() {
		server = TestHost.startAll();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// The loader is destroyed only when a test initialised it, so the next test starts with an
		// uninitialised singleton.
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
		// the SDK's statics and open database outlive a test: the next one starts with no installed
		// packages or mission statuses, as on a new device
		((PackageTracker) ServiceRegistry.getInstance(PackageTracker.class)).getPackages().clear();
		new Delete().from(MissionState.class).execute();
		// The field is private and static, so it is read by reflection with a null receiver;
		// clearing it makes isObtained false again for every package.
		Field statuses = MissionStore.class.getDeclaredField("packageStatuses");
		statuses.setAccessible(true);
		((Map<?, ?>) statuses.get(null)).clear();
	}

	/**
	 * Walks one mission from a logged-out tap through the start, the store dialog, the install
	 * report and a claim on a second page, then checks that the first page's later claim is
	 * refused.
	 */
	@Test
	public void startInstallClaimPointsAndASecondClaimRefused() throws Exception {
		Activity a = open("com.example.puzzle", 101);
		// The label changes only after the detail has loaded, so the page text is read after this
		// wait and not before.
		waitFor(() -> "賺取點數".equals(label(a)));
		String page = text(root(a));
		// Because text() puts '|' after each TextView, a fragment wrapped in bars matches a whole
		// view's text and not part of a longer one.
		for (String t : new String[]{"|拼圖大師|下載並開啟|", "|50點|", "|下載並開啟拼圖大師即可獲得點數。|"}) assertTrue(page, page.contains(t));

		// Logged out, the tap opens the login screen, and the null at request 1012 shows that
		// nothing reached the server.
		button(a).performClick();
		assertEquals(OLLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, server.lastRequest(1012));

		TestHost.logIn("0912345678", "secret123");
		button(a).performClick();
		// After login the same tap starts mission 101 for user 10001 on the server, and the label
		// moves to the install step.
		waitFor(() -> server.startedMissions("10001").contains(101) && "前往安裝".equals(label(a)));
		// the hidden web view follows the mission's page; its store link brings the market dialog
		WebView web = one(a, WebView.class);
		String market = "https://play.google.com/store/apps/details?id=com.example.puzzle";
		assertEquals(market, shadowOf(web).getLastLoadedUrl());
		// Robolectric loads no pages, so the client is told directly that the store page has
		// started, which is what raises the confirm dialog.
		shadowOf(web).getWebViewClient().onPageStarted(web, market, null);
		waitFor(() -> text(root(a)).contains("|任務保留時間：23時59分"));
		tap(dialog(), "即將前往任務頁面，請依照說明完成任務以獲得點數");
		// Confirming turns the https store link into a market: URI for the same package.
		assertEquals("market://details?id=com.example.puzzle", shadowOf(a).getNextStartedActivity().getDataString());

		install("com.example.puzzle");
		// Installing sends exactly one install report, for the logged-in user, and switches the
		// label to the claim step.
		waitFor(() -> server.installReports().size() == 1 && "領取獎勵".equals(label(a)));
		assertEquals("10001", server.installReports().get(0).get("user"));

		Points points = new Points();
		// RECEIVER_NOT_EXPORTED is the export flag that newer API levels require for
		// runtime-registered receivers.
		app().registerReceiver(points, new IntentFilter(POINTS), Context.RECEIVER_NOT_EXPORTED);
		// a second page of the same mission claims; the one left behind then claims again
		Activity b = open("com.example.puzzle", 101);
		// The wait is for the listener, not the label, because this second page may already show
		// the claim label before its click handler is attached.
		waitFor(() -> button(b).hasOnClickListeners());
		button(b).performClick();
		waitFor(() -> points.got.size() == 1);
		OLRewardResult r = points.got.get(0).get(0);
		// The joined fields make one assertion. The stub user's balance rises by the bonus: 1250
		// here and 1230 after the 30-point mission in the next test, so both start from 1200.
		assertEquals("50|user-1|memo-1", r.getBonus() + "|" + r.getUser() + "|" + r.getMemo());
		assertFalse(r.getId().isEmpty() || r.getSign().isEmpty() || r.getTime() == 0);
		assertTrue(text(dialog()).contains("獲得 50 點"));
		assertEquals(1250, server.user("10001").points);

		// back on page b: its dialog closes and it leaves the event bus
		MissionDetailView widgetB = one(b, MissionDetailView.class);
		Dialog shown = ShadowDialog.getLatestDialog();
		// Child 0 of the top bar is its back button.
		one(b, Topbar.class).getChildAt(0).performClick();
		assertTrue(b.isFinishing());
		assertFalse(shown.isShowing() || EventBusHolder.getEventBus().isRegistered(widgetB));

		// Page a still offers the claim, but the server has already paid it. The refusal dialog
		// appears, no second reward list arrives, and the button locks in its finished state.
		button(a).performClick();
		waitFor(() -> text(dialog()).contains("此任務獎勵已領取"));
		assertEquals(1, points.got.size());
		assertEquals("任務已完成", label(a));
		assertFalse(button(a).isClickable());
	}

	/**
	 * Opens mission 103 from the offer wall's third row without a prior start, and expects the
	 * install itself to start the mission so the claim then pays 30 points.
	 */
	@Test
	public void aMissionOpenedFromTheWallWithoutAStartIsClaimedAfterItsInstall() throws Exception {
		TestHost.logIn("0912345678", "secret123");
		OLOfferWall.openOfferWall(app());
		Activity wall = Robolectric.buildActivity(OLOfferWallActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		// More than three children means the row at index 2 exists before it is clicked.
		waitFor(() -> !find(root(wall), ListView.class).isEmpty() && one(wall, ListView.class).getChildCount() > 3);
		ListView list = one(wall, ListView.class);
		list.performItemClick(list.getChildAt(2), 2, 2);
		// The detail activity is built from the intent the wall started, so the extras are exactly
		// the ones the wall put on it.
		Activity a = Robolectric.buildActivity(OLCommActivity.class, shadowOf(wall).getNextStartedActivity()).setup().get();
		waitFor(() -> "前往安裝".equals(label(a)) && text(root(a)).contains("|每日新聞|"));
		button(a).performClick();
		install("com.example.news");
		// Mission 103 shows up as started only in this wait, after the install, which is the case
		// the test's name describes.
		waitFor(() -> "領取獎勵".equals(label(a)) && server.startedMissions("10001").contains(103));

		Points points = new Points();
		app().registerReceiver(points, new IntentFilter(POINTS), Context.RECEIVER_NOT_EXPORTED);
		button(a).performClick();
		waitFor(() -> points.got.size() == 1);
		assertEquals(30, points.got.get(0).get(0).getBonus());
		assertEquals(1230, server.user("10001").points);
	}

	/**
	 * A run-time mission: once the usage stats report enough foreground time, one tap fills the
	 * progress bar and launches the app, and the next tap claims 80 points.
	 */
	@Test
	public void runTimeIsTrackedUntilTheLimitThenTheClaimSucceeds() throws Exception {
		TestHost.logIn("0912345678", "secret123");
		Activity a = open("com.example.runner", 102);
		waitFor(() -> "賺取點數".equals(label(a)));
		button(a).performClick();
		waitFor(() -> server.startedMissions("10001").contains(102));
		install("com.example.runner");
		waitFor(() -> "領取獎勵".equals(label(a)));
		// usage stats: the app was in the foreground 130 s of the 120 s asked for
		long now = System.currentTimeMillis();
		// The record covers the last hour: 130000 ms in the foreground, more than the 120 s the
		// mission asks for.
		shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
				ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.runner")
						.setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).setTotalTimeInForeground(130000).build());

		button(a).performClick();
		ProgressBar bar = one(a, ProgressBar.class);
		// The bar reaches 100 and its container becomes visible on the first tap after the stats
		// are added.
		waitFor(() -> bar.getProgress() == 100 && ((View) bar.getParent()).getVisibility() == View.VISIBLE);
		assertEquals("com.example.runner", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());

		// The second tap is the claim, recorded on the server as mission 102.
		button(a).performClick();
		waitFor(() -> server.claimedMissions("10001").contains(102));
		waitFor(() -> text(dialog()).contains("獲得 80 點"));
	}

	/**
	 * Traces the result strings of the run-time check through each case. Not installed gives
	 * failure 3. Installed with no record gives failure 1. 60 s against a 120 s remark gives
	 * failure 2. 130 s gives success 1. An empty remark falls back to 300 s, so 130 s gives
	 * failure 2. A remark that is not a number gives failure 0.
	 */
	@Test
	public void runCheckCodes() throws Exception {
		Mission m = new Mission();
		m.packageName = "com.example.timer";
		m.remark = "120";
		assertEquals("failure 3", check(m));
		install("com.example.timer");
		assertEquals("failure 1", check(m));
		// Created only after the install, so the check before it sees the package but no stored
		// run time.
		MissionRuntime run = new MissionRuntime();
		run.packageName = m.packageName;
		run.runTime = 60;
		run.save();
		assertEquals("failure 2", check(m));
		run.runTime = 130;
		run.save();
		assertEquals("success 1", check(m));
		// the stored record keeps its first pass; without a remark the default 300 s holds; a
		// remark that is no number fails
		assertEquals("success 0", check(m));
		m.remark = "";
		assertEquals("failure 2", check(m));
		m.remark = "兩分鐘";
		assertEquals("failure 0", check(m));
	}

	/**
	 * Checks that the static running flag of MissionRunTimeTask is reset after a poll is
	 * interrupted, so a second poll can start. Each pass polls until it is interrupted.
	 */
	@Test
	public void runTimePollingStartsAgainAfterAnInterruptedPoll() throws Exception {
		Field running = MissionRunTimeTask.class.getDeclaredField("running");
		running.setAccessible(true);
		// Waits up to 300 × 100 ms = 30 s for a round left over from an earlier test, since the
		// flag is static.
		for (int i = 0; i < 300 && running.getBoolean(null); i++) Thread.sleep(100); // an earlier test's last round
		// One package with a 120 s limit gives the task something to poll, so it keeps sleeping
		// between rounds.
		InstallProgressCache.runLimits.put("com.example.idle", 120);
		try {
			for (int pass = 1; pass <= 2; pass++) {
				Thread poll = new Thread(() -> CommandExecutor.getInstance().execute(MissionRunTimeTask.class, false));
				poll.start();
				while (poll.isAlive() && !(running.getBoolean(null) && poll.getState() == Thread.State.TIMED_WAITING)) Thread.sleep(10);
				assertTrue("pass " + pass + " polls", poll.isAlive());
				// The thread is interrupted repeatedly, in case an interrupt lands outside a sleep
				// and the poll carries on.
				while (poll.isAlive()) {
					poll.interrupt();
					poll.join(100);
				}
			}
		} finally {
			// Removing the entry keeps other tests' polls from seeing this package.
			InstallProgressCache.runLimits.remove("com.example.idle");
		}
	}

	/**
	 * A start for a package with no known mission fails. So does a claim whose server answers only
	 * a code, without a message.
	 */
	@Test
	public void aStartWithoutItsMissionAndAClaimAnsweredWithoutAMessageFail() throws Exception {
		Params start = new Params();
		start.put("package", "com.example.unknown");
		assertEquals("failure 0", TestHost.run(MissionStartTask.class, start));
		// a server that answers a bare code
		server.stop();
		// The stub is stopped first so this plain JDK server can bind the same port and answer
		// every path with a bare code.
		HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", StubServer.DEFAULT_PORT), 0);
		bare.createContext("/", ex -> {
			byte[] b = "{\"code\":1010}".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		bare.start();
		try {
			Mission m = new Mission();
			m.missionId = 101;
			m.packageName = "com.example.puzzle";
			Params claim = new Params();
			claim.setPayload(m);
			assertEquals("failure 0", TestHost.run(MissionSubmitCommand.class, claim));
		} finally {
			// The server is stopped with no delay in finally, so the port is free even when the
			// assertion fails.
			bare.stop(0);
		}
	}

	/**
	 * Covers the install-stage web view's link handling: page links, external browser, APK
	 * download, market link and the in-app browser. Also covers the obtained flag following the
	 * package's install and removal.
	 */
	@Test
	public void openFollowsTheMissionPageItsLinksAndThePackageComingAndGoing() throws Exception {
		TestHost.logIn("0912345678", "secret123");
		Activity a = open("com.example.news", 103);
		waitFor(() -> "前往安裝".equals(label(a)));
		button(a).performClick();
		// The tap alone marks the package as obtained, before any install.
		assertTrue(MissionStore.getInstance().isObtained("com.example.news"));
		WebView web = one(a, WebView.class);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// a page that ends without a store link offers the in-app browser
		client.onPageStarted(web, SITE, null);
		client.onPageFinished(web, SITE);
		tap(dialog(), "即將前往任務頁面，請依照說明完成任務以獲得點數");
		Intent browse = shadowOf(a).getNextStartedActivity();
		assertEquals(OLWebViewActivity.class.getName(), browse.getComponent().getClassName());

		// An ordinary link to another page stays in the web view, so false is returned.
		assertFalse(client.shouldOverrideUrlLoading(web, SITE + "?p=2"));
		// A browser=1 query is handled by sending the URL to the system browser package.
		assertTrue(client.shouldOverrideUrlLoading(web, SITE + "?browser=1"));
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(SITE + "?browser=1|com.android.browser", out.getDataString() + "|" + out.getComponent().getPackageName());
		// Each link case is preceded by a tap on the button, so every link is handled in the same
		// state.
		button(a).performClick();
		// An APK link is handed to DownloadManager, with one request queued and a toast shown.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18765/files/news.apk"));
		assertEquals(1, shadowOf(app().getSystemService(DownloadManager.class)).getRequestCount());
		assertEquals("下載中...", ShadowToast.getTextOfLatestToast());
		button(a).performClick();
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.news"));
		tap(dialog(), "即將前往任務頁面，請依照說明完成任務以獲得點數");
		assertEquals("market://details?id=com.example.news", shadowOf(a).getNextStartedActivity().getDataString());

		install("com.example.news");
		waitFor(() -> "領取獎勵".equals(label(a)) && server.installReports().size() == 1);
		// The package is removed from the package manager before the broadcast, so the receiver
		// sees it gone, the label returns to install and the obtained flag clears.
		shadowOf(app().getPackageManager()).removePackage("com.example.news");
		system(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.news")));
		waitFor(() -> "前往安裝".equals(label(a)));
		assertFalse(MissionStore.getInstance().isObtained("com.example.news"));

		// the in-app browser loads the page under the mission's name; its store link opens the market
		Activity w = Robolectric.buildActivity(OLWebViewActivity.class, browse).setup().get();
		WebView page = one(w, WebView.class);
		assertEquals(SITE, shadowOf(page).getLastLoadedUrl());
		assertTrue(text(root(w)).contains("每日新聞"));
		shadowOf(page).getWebViewClient().onPageStarted(page, "https://play.google.com/store/apps/details?id=com.example.news", null);
		assertEquals("market://details?id=com.example.news", shadowOf(w).getNextStartedActivity().getDataString());
		// The store link in the in-app browser finishes that activity and marks the package
		// obtained again, after the removal above cleared it.
		assertTrue(w.isFinishing() && MissionStore.getInstance().isObtained("com.example.news"));

		// with the loading sign in its menu the page keeps its back button, and the menu takes no taps
		Topbar bar = one(Robolectric.buildActivity(OLWebViewActivity.class, new Intent(app(), OLWebViewActivity.class)
				.putExtra("url", SITE).putExtra("topLoading", true)).setup().get(), Topbar.class);
		assertTrue(bar.getChildAt(0).isClickable());
		assertFalse(bar.getChildAt(2).isClickable());
	}

	/**
	 * A detail fetch that fails shows a not-found text and retries when its panel is touched. A
	 * mission action broadcast is then relayed to the server with a signature.
	 */
	@Test
	public void aFailedFetchRetriesOnTapAndTheMissionActionIsRelayed() {
		// keepMissions with no ids leaves the server with no mission to return, so mission 104's
		// fetch finds nothing.
		server.keepMissions();
		Activity a = open("com.example.chess", 104);
		waitFor(() -> text(root(a)).contains("查無此任務"));
		server.reset();
		ViewGroup panel = one(a, StatefulPanel.class);
		// Child 2 of the panel takes the retry; an ACTION_DOWN at (1, 1) is enough to trigger it.
		panel.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(() -> "已結束".equals(label(a)) && text(root(a)).contains("經典棋盤"));

		app().sendBroadcast(new Intent("net.onlineteck.appstore.mission.action")
				.putExtra("act", "click").putExtra("package", "com.example.chess").putExtra("appkey", "k1"));
		waitFor(() -> server.relays().size() == 1);
		Map<String, String> f = server.relays().get(0);
		// The appkey field arrives as null: the key goes into the signature but is not sent as a
		// field.
		assertEquals("click|user-1|meteor-app-1|wall|null", f.get("act") + "|" + f.get("ptnUser") + "|"
				+ f.get("wallAppId") + "|" + f.get("client") + "|" + f.get("appkey"));
		// The signature is the md5 of act, package, serial, time and appkey joined with no
		// separators. Serial and time come from the relayed fields themselves.
		assertEquals(AppUtils.md5("clickcom.example.chess" + f.get("serial") + f.get("time") + "k1"), f.get("sign"));
	}

	// ------------------------------------------------------------------ helpers

	static Activity open(String pkg, int missionId) {
		// The widget extra makes OLCommActivity show the mission detail for the given package and
		// mission id.
		Intent intent = new Intent(app(), OLCommActivity.class).putExtra("widget", "missionDetail")
				.putExtra("package", pkg).putExtra("missionId", missionId);
		return Robolectric.buildActivity(OLCommActivity.class, intent).setup().get();
	}

	/** Installs a launchable package in the package manager and sends the system's PACKAGE_ADDED. */
	static void install(String pkg) throws Exception {
		// The package info and the launcher activity are both registered, so the installed app can
		// also be launched, as the run-time test expects.
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		system(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
	}

	/** Delivers a package broadcast to the manifest's receiver as the system does (Robolectric's
	 * registration of manifest receivers drops the data scheme, so a sent one would reach none). */
	static void system(Intent intent) {
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof OLPackageReceiver && w.intentFilter.hasAction(intent.getAction())) {
				w.broadcastReceiver.onReceive(w.context, intent);
			}
		}
		// Lets the work the receiver posted run before the caller asserts.
		TestHost.settle();
	}

	/** Runs the check AdapterClassResolver picks for a run-time mission (246). */
	static String check(Mission m) {
		// The mission rides as the payload, and resolve(246) picks the task class that
		// TestHost.run executes.
		Params p = new Params();
		p.setPayload(m);
		return TestHost.run(AdapterClassResolver.resolve(246), p);
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	static <T> T one(Activity a, Class<T> type) {
		// Takes the first match in depth-first order; with no match, get(0) on the empty list
		// throws IndexOutOfBoundsException.
		return find(root(a), type).get(0);
	}

	static ActionButton button(Activity a) {
		return one(a, ActionButton.class);
	}

	static String label(Activity a) {
		// The label is the text of the button's first child, which must be a TextView.
		return ((TextView) button(a).getChildAt(0)).getText().toString();
	}

	static View dialog() {
		// With no dialog yet, a blank View gives text() an empty string, so a waitFor on dialog
		// text keeps polling instead of failing on null.
		return ShadowDialog.getLatestDialog() == null ? new View(app()) : ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Checks the dialog's text, then taps its confirm button. */
	static void tap(View root, String message) {
		// The message must be followed directly by the confirm button's text, so a dialog with the
		// right message and other buttons does not pass.
		assertTrue(text(root), text(root).contains(message + "|確定|"));
		find(root, Button.class).get(0).performClick();
	}

	/**
	 * Depth-first pre-order search that includes the starting view itself, so callers get matches
	 * in layout order.
	 */
	static <T> List<T> find(View v, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
		}
		return out;
	}

	static String text(View root) {
		StringBuilder sb = new StringBuilder();
		// Each TextView's text is followed by '|', in the same order as find, so the result always
		// ends with a bar when any text exists.
		for (TextView t : find(root, TextView.class)) sb.append(t.getText()).append('|');
		return sb.toString();
	}
}
