/*
 * Network tests against the stub server. One checks hasOffer's answer as the listed missions and
 * installed packages change. The other checks that fields built by RequestParamsBuilder reach the
 * server intact and signed, and that an altered or unreadable envelope is refused. Both helpers
 * wrap an asynchronous callback in an AtomicReference and block with TestHost.waitFor until it is
 * set.
 */
package tw.drateria.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.StubServer;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.CryptoUtil;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private StubServer server;

	@Before
	public void start() {
		server = TestHost.startAll();
	}

	@After
	public void stop() {
		server.stop();
	}

	private int hasOffer() {
		// The listener fills this reference from the client's callback; null until then, which is
		// what the wait tests.
		final AtomicReference<Integer> answer = new AtomicReference<Integer>();
		OLOfferWall.hasOffer(new OLOfferWall.HasMissionListener() {
			@Override
			public void onResult(int result) {
				answer.set(result);
			}
		});
		TestHost.waitFor(() -> answer.get() != null);
		return answer.get();
	}

	@Test
	public void hasOfferTellsWhetherAListedAppIsStillToInstall() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.puzzle";
		shadowOf(TestHost.app().getPackageManager()).installPackage(installed);

		// Listing only the installed app gives 0.
		server.keepMissions(101);
		assertEquals(0, hasOffer());

		server.keepMissions(101, 102);
		assertEquals(1, hasOffer());

		server.clearMissions();
		assertEquals(0, hasOffer());

		// Stopping after reset makes the request fail rather than return an empty list, so this
		// checks that a failure also answers 0.
		server.reset();
		server.stop();
		assertEquals(0, hasOffer());
	}

	private String post(int code, RequestParams params) {
		final AtomicReference<String> body = new AtomicReference<String>();
		// Only onSuccess fills the body, so a failed request leaves the wait unsatisfied.
		HttpClient.getClient().post(UrlStore.getInstance().getUrl(code), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				body.set(content);
			}
		});
		TestHost.waitFor(() -> body.get() != null);
		return body.get();
	}

	@Test
	public void theSignedFieldsReachTheServerAndATamperedOneIsRefused() {
		RequestParamsBuilder builder = new RequestParamsBuilder();
		builder.put("page", 2);
		// Spaces, '&' and '=' in a value test that it survives encoding unchanged; the null value
		// tests that the field is left out.
		builder.put("name", "a b&c=d");
		builder.put("skipped", null);
		assertEquals(1111, new JsonResponse(post(1024, builder.build())).getCode());
		Map<String, String> sent = server.lastRequest(1024);
		assertEquals("2", sent.get("page"));
		assertEquals("a b&c=d", sent.get("name"));
		assertEquals("meteor-app-1", sent.get("appId"));
		assertEquals("user-1", sent.get("ptnUser"));
		assertNotNull(sent.get("time"));
		assertFalse(sent.containsKey("skipped"));

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("page", "2");
		Map<String, String> signed = AppUtils.buildSignedParams(fields);
		// Decrypting, changing page=2 to page=3 and encrypting again keeps the envelope readable,
		// so only the contents differ from what buildSignedParams produced.
		String tampered = CryptoUtil.encrypt(CryptoUtil.decrypt(signed.get("__wm")).replace("page=2", "page=3"));
		JsonResponse refused = new JsonResponse(post(1024, new RequestParams("__wm", tampered)));
		assertNotEquals(1111, refused.getCode());
		assertFalse(refused.getString("message").isEmpty());

		// A value that cannot be decoded as hex is also refused.
		JsonResponse unreadable = new JsonResponse(post(1024, new RequestParams("__wm", "not-hex")));
		assertNotEquals(1111, unreadable.getCode());
		// On a body that is not JSON, getList gives null and getString an empty string.
		assertNull(new JsonResponse("not json").getList("list"));
		assertEquals("", new JsonResponse("not json").getString("message"));
	}
}
