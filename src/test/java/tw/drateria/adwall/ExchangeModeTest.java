/*
 * Robolectric tests of the wall and its exchange screens with the StubServer in "exchange" mode;
 * each test starts with an empty UserSession and the instrumentation in touch mode. Tests open
 * OLOfferWallActivity, or OLCommActivity with a "widget" extra of "exchange", "shopRecord" or
 * "userProfile". The helpers find text views by exact text, click list rows through their
 * AbsListView and return the intent recorded as started, and tap dialog buttons by label. Stopping
 * and restarting the StubServer mid-test shows the load-failure overlay and then its
 * touch-to-retry. After each action, settle or waitFor lets background replies land.
 */
package tw.drateria.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.drateria.adwall.TestHost.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;
import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.activity.OLLoginActivity;
import tw.drateria.adwall.activity.OLOfferWallActivity;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.widget.ClearableEditText;
import tw.drateria.adwall.widget.PullRefreshListView;

/** Issue 7: the wall in exchange mode, redeeming items, the group shop and the shop records. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeModeTest {
	private StubServer server;

	@Before
	public void start() {
		server = TestHost.startAll();
		server.setMode("exchange");
		UserSession.getInstance().clear();
		// touch mode, as on a phone: lists then keep no selection that scrolls them
		android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
	}

	@After
	public void stop() {
		server.stop();
		// Destroyed only when initialised, since not every test loads images.
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
	}

	@Test
	public void theThreeSubTabsListTheirRowsAndOpenTheirPages() {
		Activity wall = openWall();
		// Moves the first pager to its second page, the exchange tab holding the three sub-tabs.
		pagers(wall).get(0).setCurrentItem(1);
		waitFor(() -> text(wall, "超商禮券 100 元") != null && text(wall, "123 團購折價券") != null);
		assertNotNull(text(wall, "8591 寶物幣 50"));
		assertNotNull(text(wall, "1000點"));
		assertEquals(View.VISIBLE, text(wall, "全台超商通用").getVisibility());
		assertEquals(View.VISIBLE, text(wall, "團購專用").getVisibility());

		// an exchange item without url opens the exchange widget with its id
		Intent detail = click(text(wall, "手機儲值 50 元"));
		// the item's screen covers the wall, whose state Android then saves with its hidden pages
		android.app.ActivityThread.currentActivityThread().getInstrumentation().callActivityOnSaveInstanceState(wall, new android.os.Bundle());
		assertEquals(OLCommActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("exchange", detail.getStringExtra("widget"));
		assertEquals("p2", detail.getStringExtra("id"));
		// one with a url opens the web view with the url signed
		Intent signed = click(text(wall, "點數加倍活動"));
		assertEquals(OLWebViewActivity.class.getName(), signed.getComponent().getClassName());
		// A url item is opened with the url signed by an added "__wm" query parameter.
		assertTrue(signed.getStringExtra("url").startsWith("http://127.0.0.1:18765/2001?__wm="));

		// the group shop fails with the stand-in stopped; a tap after it is back lists the rows
		server.stop();
		pagers(wall).get(1).setCurrentItem(2);
		waitFor(() -> text(wall, "載入失敗，請輕觸畫面重試") != null && text(wall, "載入失敗，請輕觸畫面重試").isShown());
		server = StubServer.start();
		((View) text(wall, "載入失敗，請輕觸畫面重試").getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> text(wall, "咖啡兌換券 2 杯") != null);
		assertNotNull(text(wall, "電影票 1 張"));
		assertNotNull(text(wall, "750點"));
		// The group shop is laid out as a grid of two columns.
		assertEquals(2, ((GridView) find(wall.getWindow().getDecorView(), GridView.class).get(0)).getNumColumns());
		Intent shop = click(text(wall, "電影票 1 張"));
		assertEquals("groupShopDetail", shop.getStringExtra("widget"));
		Activity page = Robolectric.buildActivity(OLCommActivity.class, shop).setup().get();
		WebView web = (WebView) find(page.getWindow().getDecorView(), WebView.class).get(0);
		// The shop page loads the server's 2001 page with the shop's id, here g2.
		assertEquals("http://127.0.0.1:18765/2001?shop=g2", shadowOf(web).getLastLoadedUrl());
		assertNotNull(text(page, "電影票 1 張"));
	}

	@Test
	public void aLoggedInUserRedeemsAPlainAndAnAccountItemAndSeesTheRecords() {
		openWall().finish();
		Activity plain = openItem("p2");
		tap(plain, "立即兌換");
		// Without a session, redeeming starts OLLoginActivity instead of asking for confirmation.
		assertEquals(OLLoginActivity.class.getName(),
				shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getClassName());
		TestHost.logIn("0912345678", "secret123");

		tap(plain, "立即兌換");
		tapDialog("確定");
		waitFor(() -> dialogText("兌換成功") != null);
		// The success dialog reports the points left, 750, and the exchange number, E1001.
		assertTrue(dialogText("兌換成功").contains("剩餘 750 點\n兌換編號 E1001"));
		plain.finish();

		Activity coin = openItem("c2");
		tap(coin, "立即兌換");
		// The account item shows its account field, whose grandparent container is visible.
		ClearableEditText account = (ClearableEditText) find(coin.getWindow().getDecorView(), ClearableEditText.class).get(0);
		assertEquals(View.VISIBLE, ((View) account.getParent().getParent()).getVisibility());
		tap(coin, "確認兌換");
		assertEquals("請輸入遊戲帳號", ShadowToast.getTextOfLatestToast());
		account.setText("gamer-8591");
		tap(coin, "確認兌換");
		tapDialog("確定");
		// exchanges keeps the requests in order, so the second one, index 1, is this c2
		// redemption.
		waitFor(() -> server.exchanges().size() == 2);
		assertEquals("gamer-8591", server.exchanges().get(1).params.get("account"));
		assertEquals("c2", server.exchanges().get(1).params.get("id"));
		// Redeeming c2 takes the balance from 750 to 250, so c2 costs 500.
		waitFor(() -> dialogText("剩餘 250 點") != null);

		// too few points left for c1 (1000)
		coin.finish();
		Activity card = openItem("c1");
		assertNotNull(text(card, "1000點"));
		assertNotNull(text(card, "序號於兌換後顯示"));
		assertNotNull(text(card, "禮券序號可於會員中心查詢。"));
		tap(card, "立即兌換");
		tapDialog("確定");
		// c1 costs 1000 and 250 are left, so the toast reports 1000 − 250 = 750 points missing.
		waitFor(() -> "點數不足，還差 750 點".equals(ShadowToast.getTextOfLatestToast()));
		card.finish();

		final Activity center = Robolectric.buildActivity(OLCommActivity.class,
				new Intent(TestHost.app(), OLCommActivity.class).putExtra("widget", "userProfile")).setup().get();
		waitFor(() -> text(center, "250") != null);
		tap(center, "購物紀錄");
		Intent records = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals("shopRecord", records.getStringExtra("widget"));
		final Activity list = Robolectric.buildActivity(OLCommActivity.class, records).setup().get();
		waitFor(() -> text(list, "8591 寶物幣 50") != null && text(list, "手機儲值 50 元") != null);
		Intent recordPage = click(text(list, "8591 寶物幣 50"));
		assertEquals(OLWebViewActivity.class.getName(), recordPage.getComponent().getClassName());
		// The record row opens the web view on the record of the second exchange, E1002.
		assertTrue(recordPage.getStringExtra("url").endsWith("2001?record=E1002"));
	}

	@Test
	public void anUnknownItemAFailedLoadAndTheGroupView() {
		Activity unknown = openCommItem("x9");
		// The unknown id x9 shows the not-found text instead of an item.
		waitFor(() -> text(unknown, "查無此商品") != null);
		unknown.finish();

		server.stop();
		final Activity group = openCommItem("p1");
		waitFor(() -> text(group, "載入失敗，請輕觸畫面重試") != null);
		server = StubServer.start();
		View overlay = (View) text(group, "載入失敗，請輕觸畫面重試").getParent();
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> text(group, "立即兌換") != null && text(group, "立即兌換").isShown());

		TestHost.logIn("0912345678", "secret123");
		tap(group, "立即兌換");
		List<View> inputs = find(group.getWindow().getDecorView(), ClearableEditText.class);
		// The group item asks for two inputs, a name and a phone, and the missing phone is refused
		// locally first.
		assertEquals(2, inputs.size());
		((ClearableEditText) inputs.get(0)).setText("王小明");
		tap(group, "確認兌換");
		assertEquals("請輸入收件人手機號碼", ShadowToast.getTextOfLatestToast());
		((ClearableEditText) inputs.get(1)).setText("0911222333");
		tap(group, "確認兌換");
		tapDialog("確定");
		waitFor(() -> server.exchanges().size() == 1);
		assertEquals("王小明", server.exchanges().get(0).params.get("name"));
		assertEquals("0911222333", server.exchanges().get(0).params.get("phone"));
		assertEquals(900, server.user("10001").points);
		group.finish();
	}

	@Test
	public void aFailedNextPageOfShopRecordsIsAskedForAgainAndAnEmptyGridPullsDown() {
		String token = TestHost.logIn("0912345678", "secret123");
		// Adds 30 × 500 = 15000 points, exactly enough for the thirty c2 redemptions posted below
		// at 500 each.
		server.addPoints("10001", 30 * 500);
		// The exchanges are posted straight to request 1019 without any screen, so the record list
		// starts with 30 rows.
		for (int i = 0; i < 30; i++) TestHost.post(1019, "id", "c2");
		Activity page = Robolectric.buildActivity(OLCommActivity.class, new Intent(TestHost.app(), OLCommActivity.class)
				.putExtra("widget", "shopRecord")).setup().get();
		ListView rows = (ListView) find(page.getWindow().getDecorView(), ListView.class).get(0);
		waitFor(() -> rows.getCount() == 31); // 30 rows and the footer
		// page 2 fails while the session has expired, and is asked for again once it is back
		UserSession.getInstance().setToken("expired");
		scrollToEnd(page, rows);
		waitFor(() -> text(page, "請先登入") != null);
		UserSession.getInstance().setToken(token);
		scrollToEnd(page, rows);
		// Scrolling to the end again asks for page 2 anew, now with the restored token.
		waitFor(() -> token.equals(server.lastRequest(1025).get("token")));
		assertEquals("2", server.lastRequest(1025).get("page"));

		// a downward drag over a grid with no rows yet pulls its header down
		PullRefreshListView grid = new PullRefreshListView(page, 2);
		// The adapter is empty, so the grid has no rows when the drag starts.
		grid.setAdapter(new ArrayAdapter<String>(page, 0));
		page.setContentView(grid);
		grid.showContent();
		layout(page);
		// Presses at y 50, then moves to 90 and 290, a 240-pixel downward drag at x 50.
		for (int y : new int[] { 50, 90, 290 })
			grid.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 50 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
		// The pulled-down header shows string 1.
		assertNotNull(text(grid, StringResources.getString(1)));
	}

	// ------------------------------------------------------------------ helpers

	/** Opens the wall and waits for its config (mode exchange: two tabs, the second holding three). */
	private static Activity openWall() {
		final Activity wall = Robolectric.buildActivity(OLOfferWallActivity.class).setup().get();
		// Two pagers and the "兌換商品" tab text mean the exchange-mode config has arrived.
		waitFor(() -> pagers(wall).size() == 2 && text(wall, "兌換商品") != null);
		return wall;
	}

	private static Activity openItem(String id) {
		final Activity a = openCommItem(id);
		// isShown also requires every ancestor to be visible, so a button that exists but is still
		// hidden does not end the wait.
		waitFor(() -> text(a, "立即兌換") != null && text(a, "立即兌換").isShown());
		return a;
	}

	/** The exchange widget as a row tap opens it. */
	private static Activity openCommItem(String id) {
		return Robolectric.buildActivity(OLCommActivity.class, new Intent(TestHost.app(), OLCommActivity.class)
				.putExtra("widget", "exchange").putExtra("id", id)).setup().get();
	}

	private static void tap(Activity a, String label) {
		TextView v = text(a, label);
		assertNotNull(label, v);
		View target = v;
		while (!target.hasOnClickListeners()) target = (View) target.getParent();
		target.performClick();
		TestHost.settle();
	}

	private static void tapDialog(String label) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog button is clicked directly, with no climb to a parent.
		View v = text(d.getWindow().getDecorView(), label);
		assertNotNull(label, v);
		v.performClick();
		TestHost.settle();
	}

	private static String dialogText(String part) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null while no dialog is showing, so waitFor keeps polling through the gap before
		// the answer's dialog.
		if (d == null || !d.isShowing()) return null;
		for (View v : find(d.getWindow().getDecorView(), TextView.class)) {
			String s = ((TextView) v).getText().toString();
			if (s.contains(part)) return s;
		}
		return null;
	}

	/** Clicks the list row holding the view and returns the intent it started. */
	private static Intent click(View inRow) {
		View row = inRow;
		while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
		AbsListView list = (AbsListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Returns the next recorded intent, or null when the click started nothing.
		return shadowOf(TestHost.app()).getNextStartedActivity();
	}

	private static void layout(Activity a) {
		View decor = a.getWindow().getDecorView();
		// Measures the window at exactly 320 × 470 and lays it out, which lists need before they
		// create rows or take a selection.
		decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 320, 470);
	}

	private static void scrollToEnd(Activity a, ListView list) {
		layout(a);
		// Selecting the last position, the footer, then laying out again puts the list's end on
		// screen.
		list.setSelection(list.getCount() - 1);
		layout(a);
		// Reporting the idle scroll state triggers the list's own scroll listener, which then asks
		// for the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static List<ViewPager> pagers(Activity a) {
		List<ViewPager> out = new ArrayList<ViewPager>();
		for (View v : find(a.getWindow().getDecorView(), ViewPager.class)) out.add((ViewPager) v);
		return out;
	}

	private static TextView text(Activity a, String text) {
		return text(a.getWindow().getDecorView(), text);
	}

	private static TextView text(View root, String text) {
		for (View v : find(root, TextView.class)) {
			if (text.equals(((TextView) v).getText().toString())) return (TextView) v;
		}
		return null;
	}

	/**
	 * Pre-order walk that includes root itself when it matches and returns every match under it.
	 */
	private static List<View> find(View root, Class<?> type) {
		List<View> out = new ArrayList<View>();
		if (type.isInstance(root)) out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
		}
		return out;
	}
}
