package tw.drateria.adwall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stub.server.StubServer;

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
}
