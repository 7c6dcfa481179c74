/*
 * Checks SDK start-up without a server: initialize reads the app key, creates the database tables
 * and saves the session. MissionStore's obtained flags are written to the database and read back
 * from it. The first test calls OLOfferWall.initialize itself after setting ANDROID_ID; the second
 * goes through TestHost.initialize.
 */
package tw.drateria.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import tw.drateria.adwall.activeandroid.ActiveAndroid;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.UserSession;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

	@Test
	public void initializeReadsTheManifestCreatesTheTablesAndSavesTheSession() {
		// Set before initialize, so the saved session picks up this id.
		Settings.Secure.putString(TestHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		OLOfferWall.initialize(TestHost.app(), "user-1", "memo-1");

		assertTrue(OLOfferWall.isInitialized());
		assertEquals("meteor-app-1", SdkConfig.appKey);
		Set<String> tables = new HashSet<String>();
		// Reads every table name from the SQLite catalog; containsAll lets further tables exist.
		Cursor c = ActiveAndroid.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (c.moveToNext()) tables.add(c.getString(0));
		c.close();
		assertTrue(tables.containsAll(java.util.Arrays.asList("installed_mission", "mission", "mission_runtime", "mission_state", "settings")));

		UserSession session = UserSession.getInstance();
		// Clearing the ident in memory first means load must restore user-1 from what initialize
		// saved.
		session.setUserIdent("");
		session.load();
		assertEquals("user-1", session.getUserIdent());
		assertEquals("memo-1", session.getMemo());
		assertEquals("a1b2c3d4", session.getAndroidId());

		// A resume after initialize leaves the SDK initialized.
		OLOfferWall.resume(TestHost.app());
		assertTrue(OLOfferWall.isInitialized());
	}

	@Test
	public void anObtainedMissionIsReadBackFromTheDatabase() {
		TestHost.initialize();
		MissionStore store = MissionStore.getInstance();

		store.setObtained("com.example.obtained", true);
		// loadStatuses reads the flags back from the database, so the checks see the stored state
		// and not only what is in memory.
		store.loadStatuses();
		assertTrue(store.isObtained("com.example.obtained"));
		assertTrue(store.isObtainedOrLoad("com.example.obtained", true));

		store.setObtained("com.example.obtained", false);
		store.loadStatuses();
		assertFalse(store.isObtained("com.example.obtained"));

		// a package with no row has no status, and is then read and marked as any other
		assertNull(store.getPackageStatus("com.example.none"));
		assertFalse(store.isObtained("com.example.none"));
		store.setObtained("com.example.none", true);
		assertTrue(store.isObtained("com.example.none"));
	}
}
