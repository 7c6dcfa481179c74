/*
 * Drives a React Native bridge module end to end under Robolectric, against a StubServer started
 * on this machine. The test starts the offer-wall SDK and registers a points receiver. It then
 * calls the module's show, get_list and openMission(0) as JavaScript would and prints what each
 * produces, saving the wall and the detail screen as PNG files. Robolectric records started
 * activities instead of launching them, so each screen is built from the intent the previous call
 * recorded. openMission needs the wall set as the React current activity first. The finally block
 * stops the server and destroys the ImageLoader singleton even when a step fails.
 */
package com.ralsano.meteor;

import static org.robolectric.Shadows.shadowOf;
import static tw.drateria.adwall.TestHost.find;
import static tw.drateria.adwall.TestHost.texts;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.server.StubServer;
import tw.drateria.adwall.OLOfferWall;
import tw.drateria.adwall.OLRewardResult;
import tw.drateria.adwall.OLRewardResultList;
import tw.drateria.adwall.TestHost;
import tw.drateria.adwall.activity.OLOfferWallActivity;
import tw.drateria.adwall.receiver.OLOfferWallPointsReceiver;

/**
 * The example (README "Run"): the hosts' part only. Starts the server stand-in, starts the SDK and
 * registers a points receiver as the app does, calls PointAward.show, get_list and openMission(0)
 * as JavaScript would, and prints what each gives back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeteorExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer server = StubServer.start();
		try {
			OLOfferWall.initialize(app, "user-1", "memo-1");
			// The filter's action is the receiver class's full name, so only broadcasts sent with
			// that action reach PointsReceiver.
			app.registerReceiver(new PointsReceiver(), new IntentFilter("tw.drateria.adwall.receiver.OLOfferWallPointsReceiver"));
			ReactApplicationContext reactContext = new ReactApplicationContext(app);
			RewardPointModule pointAward = new RewardPointModule(reactContext);

			pointAward.show("Hello from JavaScript", Toast.LENGTH_LONG);
			System.out.println("PointAward.show: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
			// show is expected to have asked for the wall; the recorded intent is taken, which
			// also removes it from the queue, and built into a real activity.
			Intent intent = shadowOf(app).getNextStartedActivity();
			OLOfferWallActivity wall = Robolectric.buildActivity(OLOfferWallActivity.class, intent).setup().get();
			// One-element array so the lambda can store the ListView it finds, since a lambda may
			// only capture effectively final locals.
			final ListView[] list = new ListView[1];
			// Polls until the list exists in the window and its adapter reports more than one
			// item.
			TestHost.waitFor(() -> (list[0] = find(wall.getWindow().getDecorView(), ListView.class)) != null
					&& list[0].getAdapter().getCount() > 1);

			ViewPager pager = (ViewPager) wall.findViewById(android.R.id.background);
			for (int i = 0; i < pager.getAdapter().getCount(); i++)
				System.out.println("tab " + i + ": " + pager.getAdapter().getPageTitle(i));
			// The adapter's count includes footer views, so subtracting them leaves only the data
			// rows to print.
			for (int i = 0; i < list[0].getAdapter().getCount() - list[0].getFooterViewsCount(); i++)
				System.out.println("row " + i + ": " + texts(list[0].getAdapter().getView(i, null, list[0])));
			File png = new File("target/meteor-offer-wall.png");
			save(wall.getWindow().getDecorView(), png);
			System.out.println("screen: " + png.getPath());

			final String[] offers = new String[1];
			// The first callback records a failure text and the second stores its first argument,
			// so offers[0] becomes non-null on either outcome and the wait below ends.
			pointAward.get_list(args -> offers[0] = "get_list failed", args -> offers[0] = (String) args[0]);
			TestHost.waitFor(() -> offers[0] != null);
			// The offers arrive as one string joined by "nbsp;", split here to print one per line.
			for (String offer : offers[0].split("nbsp;"))
				System.out.println("PointAward.get_list: " + offer);

			// React Native's current activity: the app's screen in front, here the wall.
			reactContext.setCurrentActivity(wall);
			pointAward.openMission(0);
			CustomOfferDetailActivity detail = Robolectric.buildActivity(CustomOfferDetailActivity.class,
					shadowOf(app).getNextStartedActivity()).setup().get();
			View content = detail.findViewById(R.id.scrollView);
			// The scroll view turning visible is taken as the detail having finished loading.
			TestHost.waitFor(() -> content.getVisibility() == View.VISIBLE);
			System.out.println("PointAward.openMission(0): " + texts(content));
			png = new File("target/meteor-offer-detail.png");
			save(detail.getWindow().getDecorView(), png);
			System.out.println("screen: " + png.getPath());
		} finally {
			server.stop();
			ImageLoader.getInstance().destroy();
		}
	}

	/** The app's points receiver, registered as an app registers it. */
	static class PointsReceiver extends OLOfferWallPointsReceiver {
		@Override
		public void onAddPoints(Context context, OLRewardResultList rewards) {
			for (OLRewardResult reward : rewards)
				System.out.println("points received: " + reward.getBonus() + " for " + reward.getUser());
		}
	}

	/**
	 * Draws the view into an ARGB_8888 bitmap of its current size and writes it as PNG; the
	 * quality of 100 is ignored for lossless PNG. The view must already be laid out, since a zero
	 * width or height makes createBitmap throw; the NATIVE graphics mode on the class makes the
	 * draw produce real pixels.
	 */
	static void save(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
