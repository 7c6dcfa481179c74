package tw.drateria.adwall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stub.server.StubServer;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.task.Command;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;

/**
 * What the tests share: the app's start as the host app does it, and waiting for the SDK's
 * background work while the main looper runs.
 */
public class TestHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the SDK as an app does, for user-1 with memo-1. */
	public static void initialize() {
		OLOfferWall.initialize(app(), "user-1", "memo-1");
	}

	/** Starts the server stand-in and the SDK. */
	public static StubServer startAll() {
		StubServer server = StubServer.start();
		initialize();
		return server;
	}

	/** A signed post through the SDK's client, the fields given in pairs; returns the body. */
	public static String post(int code, String... fields) {
		RequestParamsBuilder params = new RequestParamsBuilder();
		for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
		final String[] body = new String[1];
		HttpClient.getClient().post(UrlStore.getInstance().getUrl(code), params.build(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, String text) {
				body[0] = text;
			}
		});
		waitFor(() -> body[0] != null);
		return body[0];
	}

	/** Logs in at the stand-in (1004) and keeps the answer as LoginFragment does; returns the token. */
	public static String logIn(String phone, String password) {
		JsonResponse answer = new JsonResponse(post(1004, "phone", phone, "password", password));
		UserSession session = UserSession.getInstance();
		session.setToken(answer.getString("token"));
		session.setUid(answer.getString("userId"));
		session.save();
		return answer.getString("token");
	}

	/** Runs a command as the SDK's pages do; gives "success" or "failure" and the result's code. */
	public static String run(Class<? extends Command> cls, Params p) {
		final String[] out = new String[1];
		CommandExecutor.getInstance().execute(cls, p, new CommandListener() {
			@Override
			public void onSuccess(Result result) {
				out[0] = "success " + result.getCode();
			}

			@Override
			public void onFailure(Result result) {
				out[0] = "failure " + result.getCode();
			}
		});
		waitFor(() -> out[0] != null);
		return out[0];
	}

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return;
				if (System.currentTimeMillis() > end) fail("timed out waiting");
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the SDK's pending background work and callbacks finish. */
	public static void settle() {
		try {
			for (int i = 0; i < 15; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The shown texts of a view tree, joined by " | ". */
	public static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		return sb.toString();
	}

	/** The first view of the type in the tree, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}
}
