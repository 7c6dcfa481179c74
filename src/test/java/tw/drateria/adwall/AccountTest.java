/*
 * Robolectric tests of the SDK's account screens (login, register, user center, password change,
 * phone change) against a StubServer that each test starts through TestHost.startAll and that stop
 * shuts down. Each step builds the next activity from the intent the previous screen recorded.
 * Views are found by the text they show, as a StringResources id or a literal string, and input
 * goes into ClearableEditText fields before a tap. TestHost.settle and waitFor let background
 * answers arrive before assertions. The UserSession and OfferwallConfig singletons carry the
 * logged-in state between screens, so tests read them directly and compare them with the server's
 * User records.
 */
package tw.drateria.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;
import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.activity.OLLoginActivity;
import tw.drateria.adwall.activity.OLOfferWallActivity;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.widget.ClearableEditText;
import tw.drateria.adwall.widget.GrayButton;
import tw.drateria.adwall.widget.Topbar;

/** Issue 6: log in, register, the user center, password and phone, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Set by each test; it stays null if a test fails before starting it, which is why stop checks
	 * for null.
	 */
	private StubServer server;

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	@Test
	public void registerLogOutLogInSeePointsChangePassword() {
		server = TestHost.startAll();
		server.setMode("exchange");
		ActivityController<OLCommActivity> center = openUserCenter();
		View uc = root(center.get());
		// Before any login the value beside label 49 reads "--", and tapping the entry labelled 83
		// only shows toast 74 instead of opening a screen.
		assertEquals("--", valueAfter(uc, 49).getText().toString());
		tap(view(uc, TextView.class, 83));
		assertEquals(StringResources.getString(74), ShadowToast.getTextOfLatestToast());

		// Register a new phone from the login menu: code (1002), then register (1003).
		tap(menu(uc));
		// The center is paused while login is in front and resumed later, as it would be when the
		// user comes back from that screen.
		center.pause();
		ActivityController<OLLoginActivity> login = start(center.get(), OLLoginActivity.class);
		tap(view(root(login.get()), TextView.class, 59));
		View reg = page(login.get(), 59);
		type(field(reg, 63), "0955123456");
		type(field(reg, 64), "first123");
		type(field(reg, 65), "first123");
		final GrayButton send = view(reg, GrayButton.class, 68);
		tap(send);
		// Waits until the send button is disabled and its label is string 68 followed by a
		// countdown in parentheses, such as "(59)"; any run of digits matches.
		TestHost.waitFor(() -> !send.isEnabled() && send.getText().toString().matches(StringResources.getString(68) + "\\(\\d+\\)"));
		assertNotNull(server.lastCode("0955123456"));
		// The code is taken from what the StubServer recorded for that phone, so the test never
		// needs to know it in advance.
		type(field(reg, 66), server.lastCode("0955123456"));
		tap(view(reg, TextView.class, 105));
		// Tapping the rules link must have started OLWebViewActivity on the server's base URL plus
		// "2001".
		Intent rules = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(OLWebViewActivity.class.getName(), rules.getComponent().getClassName());
		assertEquals(server.baseUrl() + "2001", rules.getStringExtra("url"));
		tap(view(reg, GrayButton.class, 59));
		// A successful register finishes the login activity, which is what ends this wait.
		TestHost.waitFor(() -> login.get().isFinishing());
		StubServer.User user = server.userByPhone("0955123456");
		assertEquals(user.id, UserSession.getInstance().getUid());
		assertEquals(user.token, UserSession.getInstance().getToken());
		// The new user's country must be a key of the config's registration country map.
		assertTrue(OfferwallConfig.getInstance().getRegistCountries().containsKey(user.country));

		// Back in the user center, 1009 shows the user's id, points and phone.
		server.addPoints(user.id, 70);
		center.resume();
		TestHost.waitFor(() -> "70".equals(valueAfter(uc, 50).getText().toString()));
		assertEquals(user.id, valueAfter(uc, 49).getText().toString());
		// view throws AssertionError when no text view shows that text, so this call alone asserts
		// that the phone is displayed.
		view(uc, TextView.class, "0955123456");
		assertEquals(View.INVISIBLE, menu(uc).getVisibility());
		view(uc, TextView.class, 151);

		// Log out: the session is emptied and the login menu is back.
		logOut(uc);
		// Logging out leaves the token as an empty string, not null.
		assertEquals("", UserSession.getInstance().getToken());
		assertEquals("--", valueAfter(uc, 49).getText().toString());
		assertEquals(View.VISIBLE, menu(uc).getVisibility());

		// Log in again (1004), change the password (1006), then the old one is refused.
		logIn(center, "0955123456", "first123");
		assertEquals(user.id, UserSession.getInstance().getUid());
		tap(view(uc, TextView.class, 83));
		// With a session, the same entry 83 now starts another OLCommActivity instead of showing
		// the toast.
		ActivityController<OLCommActivity> change = start(center.get(), OLCommActivity.class);
		View cp = root(change.get());
		type(field(cp, 84), "first123");
		type(field(cp, 85), "second456");
		type(field(cp, 86), "second456");
		tap(view(cp, GrayButton.class, 67));
		// hasText scans every text view, so this waits for string 110 to appear anywhere on the
		// screen.
		TestHost.waitFor(() -> hasText(cp, 110));
		assertEquals("second456", user.password);
		logOut(uc);
		logIn(center, "0955123456", "first123");
		// The old password is refused with a toast and the token stays empty, because submitLogin
		// also stops waiting on a new toast.
		assertEquals("帳號或密碼錯誤", ShadowToast.getTextOfLatestToast());
		assertEquals("", UserSession.getInstance().getToken());
		logIn(center, "0955123456", "second456");
		assertEquals(user.token, UserSession.getInstance().getToken());
	}

	@Test
	public void loginPageChecksItsFieldsAndTheForgottenPasswordIsSent() {
		server = TestHost.startAll();
		Activity login = Robolectric.buildActivity(OLLoginActivity.class).setup().get();
		TestHost.settle();
		View page = page(login, 57);
		// Each row is phone, password and the expected toast id. The local checks stop at the
		// first failure, so an empty phone gives 95 and a full phone with the five-character
		// "12345" gives 98.
		String[][] cases = { { "", "", "95" }, { "1234", "", "96" }, { "0912345678", "", "97" }, { "0912345678", "12345", "98" } };
		for (String[] c : cases) {
			type(field(page, 63), c[0]);
			type(field(page, 64), c[1]);
			tap(view(page, GrayButton.class, 57));
			assertEquals(StringResources.getString(Integer.parseInt(c[2])), ShadowToast.getTextOfLatestToast());
		}
		// None of the refused attempts reached the server as a 1004 request.
		assertNull(server.lastRequest(1004));

		// The link opens getBackPassword with the typed phone; 1005 sends the SMS or shows the message.
		tap(view(page, TextView.class, 94));
		// The link carries the phone typed last in the loop, "0912345678", into the new screen's
		// phone field.
		ActivityController<OLCommActivity> back = start(login, OLCommActivity.class);
		View pc = root(back.get());
		ClearableEditText phone = field(pc, 63);
		assertEquals("0912345678", phone.getText().toString());
		tap(view(pc, GrayButton.class, 67));
		// the answer's dialog, not the progress shown while sending
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& TestHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("密碼簡訊發送成功"));
		// passwordSms lists each phone an SMS was sent to, here exactly one.
		assertEquals("[0912345678]", server.passwordSms().toString());
		assertEquals("", phone.getText().toString());
		type(phone, "0900000000");
		// Counting toasts before the tap lets the wait detect a new toast even when its text
		// equals an earlier one.
		final int toasts = ShadowToast.shownToastCount();
		tap(view(pc, GrayButton.class, 67));
		TestHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("查無此手機號碼", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTypedPhoneGoesAlongToTheOtherTabWhenOpenedOnRegisterAndAfterRecreation() {
		server = TestHost.startAll();
		// The "type" extra of 1 opens login on the page whose button is 59, the one typed into
		// first below.
		Intent intent = new Intent(TestHost.app(), OLLoginActivity.class).putExtra("type", 1);
		ActivityController<OLLoginActivity> login = Robolectric.buildActivity(OLLoginActivity.class, intent).setup();
		TestHost.settle();
		type(field(page(login.get(), 59), 63), "0955123456");
		tap(view(root(login.get()), TextView.class, 57));
		// The phone typed on one page is copied into the other page's field when the tab changes.
		assertEquals("0955123456", field(page(login.get(), 57), 63).getText().toString());

		// recreate destroys and rebuilds the activity, so the second half checks that the copy
		// still works with the rebuilt pages.
		login.recreate();
		TestHost.settle();
		tap(view(root(login.get()), TextView.class, 57));
		type(field(page(login.get(), 57), 63), "0955000111");
		tap(view(root(login.get()), TextView.class, 59));
		assertEquals("0955000111", field(page(login.get(), 59), 63).getText().toString());
	}

	@Test
	public void passwordChecksThenChangePhoneInTwoStepsAskingBeforeLeavingStepTwo() {
		server = TestHost.startAll();
		submitLogin(Robolectric.buildActivity(OLLoginActivity.class).setup(), "0912345678", "secret123");
		ActivityController<OLCommActivity> center = openUserCenter();
		View uc = root(center.get());
		// The wall's unread flags (1024) show the dot on the feedback record entry.
		View record = (View) view(uc, TextView.class, 147).getParent();
		assertEquals(View.VISIBLE, next(record).getVisibility());

		// changePassword's checks stop at the first failure; show password drops the confirm field.
		tap(view(uc, TextView.class, 83));
		View cp = root(start(center.get(), OLCommActivity.class).get());
		// Rows are old, new and confirm password plus the expected toast id. For example, "abc45"
		// is five characters and gets 98, the same id the login page gives "12345".
		String[][] cases = { { "", "", "", "87" }, { "secret123", "", "", "88" }, { "secret123", "abc45", "", "98" },
				{ "secret123", "abc456", "", "89" }, { "secret123", "abc456", "abc457", "99" } };
		for (String[] c : cases) {
			type(field(cp, 84), c[0]);
			type(field(cp, 85), c[1]);
			type(field(cp, 86), c[2]);
			tap(view(cp, GrayButton.class, 67));
			assertEquals(StringResources.getString(Integer.parseInt(c[3])), ShadowToast.getTextOfLatestToast());
		}
		assertNull(server.lastRequest(1006));
		// Checking box 106 hides the confirm field, so the later submit needs only old and new
		// password.
		tap(view(cp, android.widget.CheckBox.class, 106));
		assertEquals(View.GONE, field(cp, 86).getVisibility());
		// shown passwords stay text fields, so the keyboard still types letters
		assertEquals(InputType.TYPE_CLASS_TEXT, field(cp, 84).getEditText().getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals(InputType.TYPE_CLASS_TEXT, field(cp, 85).getEditText().getInputType() & InputType.TYPE_MASK_CLASS);
		// With the confirm field hidden, a wrong old password passes the local checks and the
		// refusal comes from the server.
		type(field(cp, 84), "wrong99");
		final int toasts = ShadowToast.shownToastCount();
		tap(view(cp, GrayButton.class, 67));
		TestHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("舊密碼錯誤", ShadowToast.getTextOfLatestToast());

		// changePhone: password and new phone (1002 anew), then the code (1007).
		tap(view(uc, TextView.class, 54));
		final ActivityController<OLCommActivity> change = start(center.get(), OLCommActivity.class);
		final View rp = root(change.get());
		type(field(rp, 84), "secret123");
		type(field(rp, 63), "0933000111");
		tap(view(rp, GrayButton.class, 67));
		// Step two shows the code field and hides the phone field.
		TestHost.waitFor(() -> field(rp, 66).isShown());
		assertFalse(field(rp, 63).isShown());
		// Back on step two asks with dialog message 109 instead of finishing, and cancelling the
		// dialog keeps the screen open.
		tap(topbarChild(rp, 0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(StringResources.getString(109), shadowOf(ask).getMessage().toString());
		assertFalse(change.get().isFinishing());
		ask.cancel();
		type(field(rp, 66), server.lastCode("0933000111"));
		tap(view(rp, GrayButton.class, 67));
		TestHost.waitFor(() -> hasText(rp, 111));
		assertEquals("0933000111", server.user("10001").phone);
		// Once the change succeeded, back finishes the screen without asking.
		tap(topbarChild(rp, 0));
		assertTrue(change.get().isFinishing());
	}

	@Test
	public void aLoginAnsweredAfterItsScreenIsGoneKeepsTheSession() {
		server = TestHost.startAll();
		UserSession.getInstance().clear();
		ActivityController<OLLoginActivity> login = Robolectric.buildActivity(OLLoginActivity.class).setup();
		TestHost.settle();
		View page = page(login.get(), 57);
		type(field(page, 63), "0912345678");
		type(field(page, 64), "secret123");
		// the stand-in answers only after the screen is gone (rotated or closed)
		synchronized (server) {
			view(page, GrayButton.class, 57).performClick();
			login.pause().stop().destroy();
		}
		// The token is set from the answer although no login activity is left to receive it.
		TestHost.waitFor(() -> !"".equals(UserSession.getInstance().getToken()));
		assertEquals(server.user("10001").token, UserSession.getInstance().getToken());
	}

	// ------------------------------------------------------------------ helpers

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * Depth-first pre-order walk that adds v itself when it matches, then its children; returns
	 * out for chaining.
	 */
	static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	/** The first view of the type whose text is the string with this id (or this text). */
	static <T extends TextView> T view(View root, Class<T> type, Object text) {
		// An Integer is looked up in StringResources; anything else is cast to String, and another
		// type throws ClassCastException.
		String s = text instanceof Integer ? StringResources.getString((Integer) text) : (String) text;
		// The first match in pre-order wins when several views show the same text.
		for (T t : all(root, type, new ArrayList<T>())) if (s.equals(t.getText().toString())) return t;
		throw new AssertionError("no " + type.getSimpleName() + " " + s);
	}

	/** The input with this hint, or else the one after the label with this text. */
	static ClearableEditText field(View root, int id) {
		// A hint equal to the string wins; String.valueOf turns a missing hint into "null", which
		// never matches a real string.
		for (ClearableEditText e : all(root, ClearableEditText.class, new ArrayList<ClearableEditText>()))
			if (StringResources.getString(id).equals(String.valueOf(e.getEditText().getHint()))) return e;
		// Falls back to the label's next sibling; the cast throws when that sibling is not a
		// ClearableEditText.
		return (ClearableEditText) next(view(root, TextView.class, id));
	}

	/** The wall's config (1001) enables its user-center menu, which opens userProfile. */
	static ActivityController<OLCommActivity> openUserCenter() {
		// The wall's menu starts hidden; the wait ends once the config has made it visible, and
		// start then asserts that the tap asked for OLCommActivity.
		Activity wall = Robolectric.buildActivity(OLOfferWallActivity.class).setup().get();
		final View wallMenu = menu(root(wall));
		TestHost.waitFor(() -> wallMenu.getVisibility() == View.VISIBLE);
		tap(wallMenu);
		return start(wall, OLCommActivity.class);
	}

	/** Taps the user center's login menu and logs in on the login tab. */
	static void logIn(ActivityController<OLCommActivity> center, String phone, String password) {
		// Pauses the center around the login, as in the first test, so resume brings it back to
		// the front.
		tap(menu(root(center.get())));
		center.pause();
		submitLogin(start(center.get(), OLLoginActivity.class), phone, password);
		center.resume();
	}

	/** Logs in on the login tab; waits for the answer. */
	static void submitLogin(final ActivityController<OLLoginActivity> login, String phone, String password) {
		View page = page(login.get(), 57);
		type(field(page, 63), phone);
		type(field(page, 64), password);
		// The wait ends on either outcome: a finished login activity on success, or any new toast
		// on refusal.
		final int toasts = ShadowToast.shownToastCount();
		tap(view(page, GrayButton.class, 57));
		TestHost.waitFor(() -> login.get().isFinishing() || ShadowToast.shownToastCount() > toasts);
	}

	static void logOut(View uc) {
		tap(view(uc, TextView.class, 73));
		// The latest dialog is the logout confirmation, whose confirm button shows the same string
		// 73 as the entry.
		Dialog dialog = ShadowDialog.getLatestDialog();
		tap(view(dialog.getWindow().getDecorView(), GrayButton.class, 73));
	}

	/** Starts the activity the given one asked for last. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, so each started activity can
		// be taken only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		TestHost.settle();
		return c;
	}

	/** The login activity's page (a fragment's scroll view) that holds the button with this text. */
	static View page(Activity login, int buttonText) {
		View v = view(root(login), GrayButton.class, buttonText);
		while (!(v instanceof ScrollView)) v = (View) v.getParent();
		return v;
	}

	/** A topbar's menu. */
	static View menu(View root) {
		return topbarChild(root, 2);
	}

	/** The first topbar's back button (0) or menu (2). */
	static View topbarChild(View root, int i) {
		// Takes the first Topbar in pre-order and returns its child at index i.
		return all(root, Topbar.class, new ArrayList<Topbar>()).get(0).getChildAt(i);
	}

	/** The text view beside the label with this id. */
	static TextView valueAfter(View root, int label) {
		return (TextView) next(view(root, TextView.class, label));
	}

	static View next(View v) {
		// Returns the sibling right after v in its parent, or null when v is the last child.
		ViewGroup row = (ViewGroup) v.getParent();
		return row.getChildAt(row.indexOfChild(v) + 1);
	}

	static boolean hasText(View root, int id) {
		for (TextView t : all(root, TextView.class, new ArrayList<TextView>()))
			if (StringResources.getString(id).equals(t.getText().toString())) return true;
		return false;
	}

	static void type(ClearableEditText field, String text) {
		field.getEditText().setText(text);
	}

	/** Taps the view, or the entry around it that listens for taps. */
	static void tap(View v) {
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		// Runs the pending main-looper work so the click's effects are visible to the next step.
		TestHost.settle();
	}
}
