/*
 * Drives OLCommActivity's record and feedback pages end to end against a StubServer that is
 * started before each test and stopped after it. TestHost logs in, runs commands and pumps the
 * main looper until the server or the view tree reaches the expected state. Each test opens the
 * activity through open and finds views by walking the decor view with all, text and shown instead
 * of by id. It checks both the rows the adapters build and the last request the server saw for a
 * given code. Expected dates come from gmt8, so labels and request dates are compared in GMT+8.
 */
package tw.drateria.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipInputStream;


import stub.server.StubServer;
import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.MissionStartTask;
import tw.drateria.adwall.task.MissionSubmitCommand;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.widget.DateRecordPage;
import tw.drateria.adwall.widget.FlowLayout;
import tw.drateria.adwall.widget.PullRefreshView;
import tw.drateria.adwall.widget.wheel.WheelView;

/** Point history (recordList), feedback and the feedback record, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordsFeedbackTest {
	/**
	 * A new server per test, so lastRequest and feedbacks reflect only that test's own traffic.
	 */
	private StubServer server;

	@Before
	public void start() {
		server = TestHost.startAll();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void claimedPointsShowInThisMonthAndNotInThePreviousOne() {
		TestHost.logIn("0987654321", "hello456");
		// The mission goes straight into MissionStore and is marked obtained, then started and
		// claimed, so the user has one claimed record of 50 points before the list opens.
		Mission mission = new Mission();
		mission.missionId = 101;
		mission.packageName = "com.example.puzzle";
		MissionStore.getInstance().addMission(mission);
		MissionStore.getInstance().setObtained(mission.packageName, true); // as the detail page does before 1012
		Params start = new Params();
		start.put("package", mission.packageName);
		// run blocks until the command's listener answers, so the claim is sent only after the
		// start has succeeded.
		assertTrue(TestHost.run(MissionStartTask.class, start).startsWith("success"));
		Params claim = new Params();
		claim.setPayload(mission);
		assertTrue(TestHost.run(MissionSubmitCommand.class, claim).startsWith("success"));

		// Type 1 opens the list that shows the claimed +50 row; the next test uses type 0 for the
		// -500 rows.
		Activity act = open("recordList", 1);
		String today = gmt8("yyyy-MM-dd", 0), thisMonth = gmt8("yyyy-MM", 0);
		waitRows(act, 1);
		// A row's visible texts in tree order: the mission's title, the signed points with the
		// configured unit, and today's date in GMT+8.
		assertEquals("[拼圖大師, +50" + OfferwallConfig.getInstance().getPointUnit() + ", " + today + "]", rowTexts(act, 0).toString());
		// The label first shows all months with their total; its parent is the header, where child
		// 0 is previous and child 2 is next.
		TextView label = text(act, "全部 合計 50 點");
		ViewGroup header = (ViewGroup) label.getParent();
		assertEquals(View.VISIBLE, header.getVisibility());

		header.getChildAt(0).performClick();
		header.getChildAt(2).performClick(); // while the month before still loads: not taken
		// This only passes if the latest request with code 1014 carries last month's date; a next
		// tap that had been taken would have sent this month and the wait would time out.
		waitRequest(1014, gmt8("yyyy-MM", -1));
		// Last month has no records, so the empty text shows and the wrapped adapter holds zero
		// rows.
		TestHost.waitFor(() -> shown(act, "無記錄"));
		assertEquals(gmt8("yyyy-MM", -1), label.getText().toString());
		assertEquals(0, rowCount(act));

		// Next now returns to the current month, whose single claim appears again; no later month
		// exists, so next is disabled.
		header.getChildAt(2).performClick();
		waitRequest(1014, thisMonth);
		waitRows(act, 1);
		assertEquals(thisMonth, label.getText().toString());
		assertFalse("next stops at the current month", header.getChildAt(2).isEnabled());

		// The picker's year wheel ends at this year, and a month of it confirmed loads that month.
		label.performClick();
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		List<WheelView> wheels = all(picker, WheelView.class, new ArrayList<WheelView>());
		assertEquals(gmt8("yyyy", 0) + "年", ((TextView) wheels.get(0).getChildAt(2)).getText().toString());
		// Item 0 of the month wheel is January, hence the "-01" the request must carry after this
		// year.
		wheels.get(1).setCurrentItem(0);
		// The confirm button is found by its resource text, as text matches the whole string.
		text(picker, StringResources.getString(28)).performClick();
		waitRequest(1014, gmt8("yyyy", 0) + "-01");

		// The picker's second button goes back to all months.
		label.performClick();
		text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "全部 合計 50 點").performClick();
		// Going back to all months sends no date, which waitRequest reads as the empty string.
		waitRequest(1014, "");
		waitRows(act, 1);
		assertEquals("全部 合計 50 點", label.getText().toString());
	}

	@Test
	public void spentRecordsPageOpenTheirDetailAndRefreshAfterTheLastPage() {
		// With an empty token, opening the spent list shows resource string 62 instead of loading
		// rows.
		UserSession.getInstance().setToken("");
		Activity out = open("recordList", 0);
		assertTrue(shown(out, StringResources.getString(62)));

		String token = TestHost.logIn("0912345678", "secret123");
		// 30 × 500 = 15000 points lets each of the 30 requests with code 1019 answer code 1111,
		// leaving 30 spent records of -500 each.
		server.addPoints("10001", 30 * 500);
		for (int i = 0; i < 30; i++) assertEquals(1111, new JsonResponse(TestHost.post(1019, "id", "c2")).getCode());

		// An expired session fails with the tap-to-retry message; a tap after signing in loads.
		UserSession.getInstance().setToken("expired");
		Activity act = open("recordList", 0);
		TestHost.waitFor(() -> shown(act, StringResources.getString(19)));
		// The valid token is restored before the tap, so the retried load is sent with it.
		UserSession.getInstance().setToken(token);
		// The ACTION_DOWN at (1,1) is dispatched to the message's parent view, not to the TextView
		// itself.
		View message = text(act, StringResources.getString(19));
		((View) message.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitRows(act, 30);
		assertEquals("-500" + OfferwallConfig.getInstance().getPointUnit(), rowTexts(act, 0).get(1));

		ListView list = listView(act);
		// Clicking row 0 opens a detail dialog; its texts must contain the item and, as the second
		// text, a number starting with E.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		List<String> dialog = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(dialog.toString(), dialog.contains("8591 寶物幣 50") && dialog.get(1).startsWith("兌換編號 E"));

		// Past 30 records the next page is asked for, until an empty one ends paging; after the
		// end pull-to-refresh still reloads page 1.
		Runnable scrolledToEnd = () -> {
			// Lays out at a fixed size, moves to the last row, lays out again so the selection
			// takes effect, then reports an idle scroll state to the list's own listener.
			layout(act);
			list.setSelection(list.getCount() - 1);
			layout(act);
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		};
		scrolledToEnd.run();
		waitRows(act, 31); // the data file's own record is the 31st
		// The second scroll asks for page 3, which holds no records.
		scrolledToEnd.run();
		TestHost.waitFor(() -> "3".equals(server.lastRequest(1015).get("page")));
		// settle lets the empty page 3 answer arrive, so the following scroll finds paging ended
		// instead of a load still running.
		TestHost.settle();
		scrolledToEnd.run();
		TestHost.settle();
		// Still page 3: the extra scroll sent no page 4.
		assertEquals("3", server.lastRequest(1015).get("page"));
		((PullRefreshView.OnRefreshListener) find(act, DateRecordPage.class)).onRefresh(null);
		// Refreshing after paging has ended asks for page 1 again.
		TestHost.waitFor(() -> "1".equals(server.lastRequest(1015).get("page")));
	}

	@Test
	public void feedbackWithAPickedImageComesBackAsAThreadWithItsReply() throws Exception {
		UserSession.getInstance().setToken("");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A negative type leaves the type extra out of the intent.
		Activity act = open("feedback", -1);
		View submit = text(act, StringResources.getString(67));
		// The empty form only shows a toast; no request with code 1008 reaches the server.
		submit.performClick();
		assertEquals(StringResources.getString(80), ShadowToast.getTextOfLatestToast());
		assertNull(server.lastRequest(1008));

		// The picker's answer: a content Uri the resolver opens, as the system picker returns it.
		Bitmap picked = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// A 64×48 solid bitmap, compressed to PNG, supplies the bytes the resolver returns for the
		// picked Uri.
		picked.eraseColor(0xffcc3300);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picked.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Registered before the pick, so the page can open the Uri as soon as the result is
		// delivered.
		shadowOf(act.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		// The first child of the FlowLayout's first child starts the pick; the layout has one
		// child before the pick and two after.
		FlowLayout images = find(act, FlowLayout.class);
		((ViewGroup) images.getChildAt(0)).getChildAt(0).performClick();
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(2, images.getChildCount());

		// In tree order, the first EditText takes the topic and the second the content, as the
		// server's record of the feedback confirms.
		List<EditText> fields = all(act.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
		fields.get(0).setText("點數沒入帳");
		fields.get(1).setText("昨天完成的任務還沒有點數。");
		// find returns the first CheckBox in tree order.
		find(act, CheckBox.class).setChecked(true);
		submit.performClick();
		// the answer's dialog, not the progress shown while sending, tells that it arrived
		TestHost.waitFor(() -> server.feedbacks().size() == 2 && ShadowDialog.getLatestDialog() != null
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>()).contains("已收到您的意見"));
		// Index 1 is this submission; a size of 2 means the server already held one feedback
		// before it.
		StubServer.Feedback fb = server.feedbacks().get(1);
		assertEquals("點數沒入帳", fb.topic);
		assertEquals("昨天完成的任務還沒有點數。", fb.content);
		// Two files: the log zip and the one picked image.
		assertEquals(2, fb.files.size());
		// the ticked option attaches the SDK's log as a zip: here the lines it logged for this request
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(fb.files.get("logFile")));
		assertTrue(zip.getNextEntry().getName().endsWith("sdk.log"));
		String log = new String(zip.readAllBytes(), "UTF-8");
		assertTrue(log, log.contains(" D androidVer=35&appId=meteor-app-1&content="));
		// The image travels under the field images[0] with a .png file name.
		assertTrue(fb.fileNames.get("images[0]").endsWith(".png"));
		assertTrue(fb.files.get("images[0]").length > 0);
		// After the answer arrives, the topic field is empty again.
		assertEquals("", fields.get(0).getText().toString());

		// The record list has a single row with the topic, today's date and a visible unread
		// marker.
		Activity record = open("feedbackRecord", -1);
		waitRows(record, 1);
		ListView list = listView(record);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("[點數沒入帳, " + gmt8("yyyy-MM-dd", 0) + "]", texts(row, new ArrayList<String>()).toString());
		assertEquals(View.VISIBLE, row.findViewWithTag("unread").getVisibility());
		list.performItemClick(row, 0, 0);
		TestHost.waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>()).contains("點數沒入帳"));
		List<String> thread = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(thread.toString(), thread.contains("昨天完成的任務還沒有點數。"));
		// The third text of the thread dialog is the reply, followed by today's date.
		assertTrue(thread.toString(), thread.get(2).startsWith("感謝您的回饋，客服人員將盡快處理。\n" + gmt8("yyyy-MM-dd", 0)));
		// The same row view, after the click, hides its marker, and the server now has the
		// feedback flagged as read.
		assertEquals(View.INVISIBLE, row.findViewWithTag("unread").getVisibility());
		assertTrue(server.feedbacks().get(1).read);
	}

	// ------------------------------------------------------------------ helpers

	/** Starts OLCommActivity as the user center's entries do. */
	private Activity open(String widget, int type) {
		// A negative type omits the extra. setup() creates, starts and resumes the activity, and
		// settle lets its first loads finish.
		Intent intent = new Intent(TestHost.app(), OLCommActivity.class).putExtra("widget", widget);
		if (type >= 0) intent.putExtra("type", type);
		Activity act = Robolectric.buildActivity(OLCommActivity.class, intent).setup().get();
		TestHost.settle();
		return act;
	}

	private void waitRequest(int code, String date) {
		// A request without a date field counts as "", so waiting for "" matches the all-months
		// request.
		TestHost.waitFor(() -> server.lastRequest(code) != null && date.equals(String.valueOf(server.lastRequest(code).getOrDefault("date", ""))));
	}

	private void waitRows(Activity act, int n) {
		TestHost.waitFor(() -> rowCount(act) == n);
	}

	/**
	 * With an offset of 0 the current time is formatted as is. Any other offset first moves to day
	 * 1 and then shifts the month, so an offset of -1 in January gives December of the year
	 * before.
	 */
	private static String gmt8(String pattern, int monthOffset) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		if (monthOffset != 0) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MONTH, monthOffset);
		}
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return f.format(c.getTime());
	}

	private static void layout(Activity act) {
		// A fixed 320×470 measure and layout gives the ListView a height, so setSelection can move
		// to the last row.
		View decor = act.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 320, 470);
	}

	private static ListView listView(Activity act) {
		return find(act, ListView.class);
	}

	/**
	 * With a HeaderViewListAdapter only the wrapped adapter is counted, so header and footer views
	 * do not count as rows.
	 */
	private static int rowCount(Activity act) {
		Adapter a = listView(act).getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	private static List<String> rowTexts(Activity act, int i) {
		ListView list = listView(act);
		// getView with no convert view builds a fresh row from the adapter, so rows the list never
		// laid out can be read too.
		return texts(list.getAdapter().getView(i, null, list), new ArrayList<String>());
	}

	private static <T extends View> T find(Activity act, Class<T> cls) {
		// Throws IndexOutOfBoundsException when no view of that type is in the tree.
		return all(act.getWindow().getDecorView(), cls, new ArrayList<T>()).get(0);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> List<T> all(View v, Class<T> cls, List<T> out) {
		if (cls.isInstance(v)) out.add((T) v);
		if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, out);
		}
		return out;
	}

	/** The non-empty texts of visible TextViews under v, in tree order. */
	private static List<String> texts(View v, List<String> out) {
		for (TextView t : all(v, TextView.class, new ArrayList<TextView>())) {
			if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) out.add(t.getText().toString());
		}
		return out;
	}

	private static TextView text(Activity act, String s) {
		return text(act.getWindow().getDecorView(), s);
	}

	private static TextView text(View root, String s) {
		// Only the exact full text matches; on failure the error lists every visible text in the
		// tree.
		for (TextView t : all(root, TextView.class, new ArrayList<TextView>())) if (s.equals(t.getText().toString())) return t;
		throw new AssertionError("no text " + s + " in " + texts(root, new ArrayList<String>()));
	}

	/** True when a TextView with this text is visible up to the window. */
	private static boolean shown(Activity act, String s) {
		for (TextView t : all(act.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
			if (!s.equals(t.getText().toString())) continue;
			// Walks up while each view is VISIBLE. Running past the root leaves v null, meaning
			// the whole chain is visible. A hidden or gone ancestor stops the walk with v
			// non-null, and the next match is tried.
			View v = t;
			while (v != null && v.getVisibility() == View.VISIBLE) v = v.getParent() instanceof View ? (View) v.getParent() : null;
			if (v == null) return true;
		}
		return false;
	}
}
