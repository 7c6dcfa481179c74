/*
 * Tests of the offer wall activity against the stub server. They cover the rows and what each kind
 * of row opens, the two-tab exchange mode with its notice and unread mark, and the retry text
 * after a failed load. They also cover a jump or popup page from the config, and a config kept for
 * the next start. waitForRows and rows read the list through its adapter, excluding footers, and
 * findText and tap locate and press the retry view. tearDown checks for null because one test runs
 * for a while with no server.
 */
package tw.drateria.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.drateria.adwall.TestHost.find;
import static tw.drateria.adwall.TestHost.texts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsano.meteor.RewardPointModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.StubServer;
import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.activity.OLOfferWallActivity;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.LoadRemoteConfigTask;
import tw.drateria.adwall.util.CryptoUtil;
import tw.drateria.adwall.widget.TabPageIndicator;

/** The offer wall (issue 4): opened by PointAward.show, its tabs, its config failure and the mission list. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
	/**
	 * Set by each test itself; one test starts it only after the wall has already failed to load.
	 */
	private StubServer server;

	@After
	public void tearDown() {
		// Stops whichever server instance the test left running last.
		if (server != null) server.stop();
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
	}

	@Test
	public void pointAwardShowOpensTheWallWhoseRowsOpenWhatTheirKindOpens() {
		server = TestHost.startAll();
		new RewardPointModule(new ReactApplicationContext(TestHost.app())).show("hi", Toast.LENGTH_SHORT);
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(OLOfferWallActivity.class.getName(), intent.getComponent().getClassName());
		OLOfferWallActivity wall = Robolectric.buildActivity(OLOfferWallActivity.class, intent).setup().get();
		ListView list = waitForRows(wall);

		assertEquals(Arrays.asList("拼圖大師 | 下載並開啟 | 50點 | 開始任務", "極速跑者 | 試玩兩分鐘 | 80點 | 開始任務",
				"每日新聞 | 註冊會員 | 30點 | 開始任務", "經典棋盤 | 下載並開啟 | 20點 | 已結束", "每日簽到 | 活動 | 5點 | 參加"), rows(list));
		// the first row's icon is the stand-in's 48 px image, not the 64 px loading stub
		final ImageView icon = find(list.getChildAt(0), ImageView.class);
		// The first row's icon counts as loaded once its bitmap is 48 px wide, unlike the 64 px
		// loading stub.
		TestHost.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 48);
		// normal mode: one tab, no indicator, the title on the top bar; status normal: no notice
		TabPageIndicator indicator = find(wall.getWindow().getDecorView(), TabPageIndicator.class);
		assertEquals(View.GONE, indicator.getVisibility());
		assertEquals(1, indicator.getChildCount());
		assertNotNull(findText(wall.getTopbar(), StringResources.getString(7)));
		assertEquals(View.GONE, findText(wall.getWindow().getDecorView(), StringResources.getString(116)).getVisibility());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = shadowOf(wall).getNextStartedActivity();
		assertEquals(OLCommActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("missionDetail", detail.getStringExtra("widget"));
		assertEquals("com.example.puzzle", detail.getStringExtra("package"));
		assertEquals(101, detail.getIntExtra("missionId", 0));

		// A null view with position 4 is enough for the last row's click, which opens a web page
		// instead of the detail.
		list.performItemClick(null, 4, 4);
		Intent web = shadowOf(wall).getNextStartedActivity();
		assertEquals(OLWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("每日簽到", web.getStringExtra("title"));
		String url = web.getStringExtra("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:18765/2001?__wm="));
		// The text after the first '=' is the encrypted __wm value, and decrypting it shows the
		// app id among the signed fields.
		assertTrue(CryptoUtil.decrypt(url.substring(url.indexOf("=") + 1)).contains("appId=meteor-app-1"));
	}

	@Test
	public void exchangeModeShowsTwoTabsTheTestNoticeAndTheUnreadDot() {
		server = TestHost.startAll();
		server.setMode("exchange");
		server.setStatus("test");
		// a logged-in user with an unread feedback reply
		server.user("10001").token = "tok-1";
		UserSession.getInstance().setToken("tok-1");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Records the lifecycle names that openOfferWall passes to the callback; only onCreate is
		// expected until the wall is destroyed.
		final List<String> calls = new ArrayList<String>();
		OLOfferWall.openOfferWall(host, new OLCallback<String>() {
			@Override
			public void callback(String result) {
				calls.add(result);
			}
		});
		ActivityController<OLOfferWallActivity> controller =
				Robolectric.buildActivity(OLOfferWallActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		OLOfferWallActivity wall = controller.get();
		final TabPageIndicator indicator = find(wall.getWindow().getDecorView(), TabPageIndicator.class);
		TestHost.waitFor(() -> indicator.getVisibility() == View.VISIBLE);

		assertEquals(2, indicator.getChildCount());
		assertEquals(StringResources.getString(7), ((TextView) indicator.getChildAt(0)).getText().toString());
		assertEquals(StringResources.getString(8), ((TextView) indicator.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, findText(wall.getWindow().getDecorView(), StringResources.getString(116)).getVisibility());
		// The unread mark depends on request 1024's answer, so the menu is checked only after that
		// request and a settle.
		TestHost.waitFor(() -> server.lastRequest(1024) != null);
		TestHost.settle();
		ViewGroup menu = (ViewGroup) wall.getTopbar().getChildAt(2);
		// Child 1 of the menu group is the item that becomes visible here.
		assertEquals(View.VISIBLE, menu.getChildAt(1).getVisibility());

		assertEquals(Arrays.asList("onCreate"), calls);
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("onCreate", "onDestroy"), calls);
	}

	@Test
	public void withTheServerStoppedTheRetryTextShowsAndATapAfterItStartsLoadsTheList() throws Exception {
		// Sets up the SDK without starting a server, so the wall's first load fails.
		TestHost.initialize();
		OLOfferWall.openOfferWall(TestHost.app());
		OLOfferWallActivity wall = Robolectric.buildActivity(OLOfferWallActivity.class,
				shadowOf(TestHost.app()).getNextStartedActivity()).setup().get();
		final View root = wall.getWindow().getDecorView();
		final String retry = StringResources.getString(19);
		TestHost.waitFor(() -> findText(root, retry) != null && findText(root, retry).isShown());

		// the config loads on a tap, then the stand-in stops before the mission list is asked for
		server = StubServer.start();
		server.setStatus("test");
		SdkConfig.testMode = 0; // statics outlive a test; 1 marks the config answer read
		// The tap goes to the text's parent, which is the view that takes the retry.
		tap((View) findText(root, retry).getParent());
		// Polls up to 1000 × 10 ms = 10 s for the config answer before stopping the server, so
		// only the list request fails.
		for (int i = 0; SdkConfig.testMode != 1 && i < 1000; i++) Thread.sleep(10);
		server.stop();
		TestHost.waitFor(() -> find(root, ListView.class) != null && findText(root, retry) != null
				&& findText(root, retry).isShown());

		server = StubServer.start();
		tap((View) findText(root, retry).getParent());
		assertEquals(5, rows(waitForRows(wall)).size());
	}

	@Test
	public void aJumpAnswerOpensTheSignedPageAndAPopupShowsTheOverlay() {
		server = TestHost.startAll();
		server.setConfig("jump", server.baseUrl() + "2001");
		server.setConfig("popup", server.baseUrl() + "2001");
		OLOfferWall.openOfferWall(TestHost.app());
		OLOfferWallActivity jumping = Robolectric.buildActivity(OLOfferWallActivity.class,
				shadowOf(TestHost.app()).getNextStartedActivity()).setup().get();
		TestHost.waitFor(() -> shadowOf(jumping).peekNextStartedActivity() != null);
		Intent web = shadowOf(jumping).getNextStartedActivity();
		assertEquals(OLWebViewActivity.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra("url");
		assertTrue(url, url.startsWith(server.baseUrl() + "2001?__wm="));
		// The offset 5 is the length of "__wm=", so only the encrypted value is decrypted.
		assertTrue(CryptoUtil.decrypt(url.substring(url.indexOf("__wm=") + 5)).contains("appId=meteor-app-1"));

		server.setConfig("jump", null);
		OLOfferWall.openOfferWall(TestHost.app());
		OLOfferWallActivity wall = Robolectric.buildActivity(OLOfferWallActivity.class,
				shadowOf(TestHost.app()).getNextStartedActivity()).setup().get();
		final WebView popup = find(wall.getWindow().getDecorView(), WebView.class);
		TestHost.waitFor(() -> popup.isShown());
		assertEquals(server.baseUrl() + "2001", shadowOf(popup).getLastLoadedUrl());
		// In popup mode nothing is started; the page shows inside the wall.
		assertNull(shadowOf(wall).getNextStartedActivity());
	}

	@Test
	public void aLaterConfigIsKeptForTheNextStart() throws Exception {
		server = TestHost.startAll();
		Field config = OfferwallConfig.class.getDeclaredField("instance");
		config.setAccessible(true);
		// Setting the private static instance to null makes getInstance build a new one, as on a
		// first start.
		config.set(null, null); // statics outlive a test: the config starts as on a new device
		try {
			assertTrue(TestHost.run(LoadRemoteConfigTask.class, null).startsWith("success"));
			server.setConfig("pointName", "金幣");
			assertTrue(TestHost.run(LoadRemoteConfigTask.class, null).startsWith("success"));
			// Reset again so the value read next comes from what the second load saved, not from
			// memory.
			config.set(null, null); // the next start reads what was saved
			assertEquals("金幣", OfferwallConfig.getInstance().getPointUnit());
		} finally {
			// Left as null whatever the outcome, so later tests build their own config.
			config.set(null, null);
		}
	}

	// ------------------------------------------------------------------ helpers

	private static ListView waitForRows(Activity activity) {
		final View root = activity.getWindow().getDecorView();
		final ListView[] list = new ListView[1];
		// A count above the footer count means at least one real row is there; the list must also
		// be shown, not just attached.
		TestHost.waitFor(() -> (list[0] = find(root, ListView.class)) != null && list[0].isShown()
				&& list[0].getAdapter().getCount() > list[0].getFooterViewsCount());
		return list[0];
	}

	/** The shown texts of each row, joined by " | ". */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Footers sit after the rows, so the count less the footers gives the row positions. Each
		// row is built fresh through getView with no view to reuse.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static TextView findText(View v, String text) {
		// Only an exact match of the whole text counts; the first match in depth-first order is
		// returned, or null when there is none.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	private static void tap(View v) {
		// A down and an up at the same time and point form a complete tap, so the click fires on
		// the up.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
