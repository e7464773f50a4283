/*
 * Robolectric tests for the app's core pieces outside the screens: push registration reported to
 * the stub TestServer, ISO date parsing with zone offsets, expiring cache entries,
 * legacy-preference migration and logout, own-place check-in offers, ObservableList merging,
 * contact JSON parsing and the viewed-contact count. Settings is a process-wide singleton. Tests
 * that need a fresh start either clear its preferences or null its private instance field through
 * restartSettings before creating it again. Each test builds its own data and checks it through
 * public calls, except where reflection reads or resets private statics.
 */
package ru.priveza;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.priveza.api.APIManager;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.DataCache;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.Settings;
import ru.priveza.dao.impl.AppCacheImpl;
import ru.priveza.dao.impl.SharedPreferencesDataCacheImpl;
import ru.priveza.data.Mark;
import ru.priveza.data.ObservableList;
import ru.priveza.model.AuthResponse;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.model.UserInfo;
import ru.priveza.utils.CalendarUtil;
import ru.priveza.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/** App.onCreate registers for push: the registration id is stored and reported once. */
	@Test
	public void startRegistersForPush() throws Exception {
		// The server is started before registration so the report has somewhere to go; the polling
		// loop below reads its results.
		TestServer.start();
		// A fresh install: Settings outlives the application Robolectric makes for each test.
		Context app = RuntimeEnvironment.getApplication();
		Settings.getInstance().removeAllSettings();
		// Clearing the push library's own preference file drops any registration id it kept, so
		// checkGCMRegistration has to register anew instead of reusing an old id.
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();
		((App) app).checkGCMRegistration();
		String token = Settings.getInstance().getDeviceToken();
		// The token is passed as the message so a failure shows what came back, null or empty.
		assertTrue(token, token != null && token.length() > 0);
		// The report is sent off the test thread, so the test polls the server's results every 100
		// ms, up to 50 times or about 5 s, before the final assert.
		for (int i = 0; i < 50 && !TestServer.results().toString().contains("push_registration"); i++) {
			Thread.sleep(100);
		}
		assertTrue(TestServer.results().toString(), TestServer.results().toString().contains("push_registration"));
	}

	@Test
	public void serverDatesKeepTheirZone() throws Exception {
		long expected = 1400000000000L; // 2014-05-13T16:53:20Z
		// The three strings are the same instant in different zone forms: Z, +04:00 with a colon
		// and -0400 without. 20:53:20 at +04:00 and 12:53:20 at -04:00 both equal 16:53:20 UTC,
		// and the last one adds a 250 ms fraction.
		assertEquals(expected, CalendarUtil.parseFromISO("2014-05-13T16:53:20Z").getTime());
		assertEquals(expected, CalendarUtil.parseFromISO("2014-05-13T20:53:20+04:00").getTime());
		assertEquals(expected + 250, CalendarUtil.parseFromISO("2014-05-13T12:53:20.250-0400").getTime());
	}

	/** PlacesMgr keeps near places and directions for a time: an entry is gone once it expires. */
	@Test
	public void cacheEntryExpires() throws Exception {
		DataCache cache = new SharedPreferencesDataCacheImpl(RuntimeEnvironment.getApplication(), "searchCache");
		// A third argument is a lifetime in ms: 60000 keeps the entry for a minute, while 1 lets
		// it lapse within the 5 ms sleep below.
		cache.put("kept", "a", 60000L);
		cache.put("short", "b", 1L);
		Thread.sleep(5);
		assertEquals("a", cache.<String>get("kept"));
		assertNull(cache.get("short"));
		// The two-argument put replaces the expired entry under the same key; reading it after
		// another 5 ms sleep shows this form does not reuse the earlier 1 ms lifetime.
		cache.put("short", "c");
		Thread.sleep(5);
		assertEquals("c", cache.<String>get("short"));
	}

	/** Legacy keys move to the new ones and go, and logout also drops the legacy API's token. */
	@Test
	public void legacyUserMigratesAndLogoutClearsTokens() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Writes the old key names straight into the default preferences, as an earlier install
		// would have left them.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("phoneNumber", "79001234567").putString("userId", "42")
				.putString("userName", "Аня").putString("accessToken", "old").commit();
		// restartSettings builds a new Settings over those preferences; the asserts below expect
		// the migration to have happened by then.
		Settings settings = restartSettings(context);
		assertEquals(42, settings.getCurrentUser().getId());
		assertEquals("79001234567", settings.getMsisdn());
		assertEquals("old", settings.getAccessToken());
		// The old keys must be gone after migration, so they cannot override newer values on a
		// later start.
		assertNull(settings.getString("phoneNumber"));
		assertNull(settings.getString("userId"));

		settings.logout();
		assertFalse(settings.isAuthenticated());
		// APIManager keeps its token in a private static field; reflection reads it with a null
		// receiver to check that logout cleared it too.
		java.lang.reflect.Field token = APIManager.class.getDeclaredField("accessToken");
		token.setAccessible(true);
		assertNull(token.get(null));
	}

	/** Legacy keys go even when the new keys are set, so a later start keeps who logged in since. */
	@Test
	public void legacyKeysGoWhenNewKeysAreSet() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("phoneNumber", "79001234567").putString("userId", "42")
				.putString(Settings.MSISDN, "79001234567").commit();
		// The legacy userId 42 sits beside an already set new MSISDN key. After user 7 is set, a
		// second restart must still return 7, which holds only if the legacy keys were removed
		// rather than migrated again over the newer user.
		restartSettings(context).setCurrentUser(new UserInfo(7, "Борис", null, "79007654321"));
		assertEquals(7, restartSettings(context).getCurrentUser().getId());
	}

	/**
	 * Nulls the private static instance of Settings and creates it again, so each call reads
	 * preferences from scratch as a cold start would; getInstance is only used after
	 * createInstance.
	 */
	private static Settings restartSettings(Context context) throws Exception {
		java.lang.reflect.Field instance = Settings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Settings.createInstance(context);
		return Settings.getInstance();
	}

	/** An own place checked in at is offered once; arrival places need no stored history. */
	@Test
	public void ownPlaceNearIsOfferedOnce() {
		App app = (App) RuntimeEnvironment.getApplication();
		PlacesMgr placesMgr = app.getPlacesMgr();
		Place home = new Place();
		home.setId(1);
		home.setName("Дом");
		home.setLatitude(55.7540);
		home.setLongitude(37.6210);
		// The place is stored as the user's own, at the same coordinates and name as the check-in
		// position below.
		App.getAppCache(app).putMyPlaces(new ArrayList<Place>(Arrays.asList(home)));
		Position here = new Position(55.7540, 37.6210, 20);
		here.setName("Дом");
		placesMgr.saveCheckin(5, here);
		// Exactly one stored check-in is near the position just saved under id 5.
		assertEquals(1, placesMgr.getLastCheckinsNear(here).size());
		// The own place must come back as the arrival offer for id 5.
		assertEquals(Arrays.asList(home), placesMgr.getArrivalOfferedPlaces(5));
	}

	/** A merge puts a new mark where the new list has it; an iteration meanwhile keeps what it began with. */
	@Test
	public void markMergeKeepsTheNewOrder() {
		ObservableList<Mark> marks = new ObservableList<Mark>(new ArrayList<Mark>(Arrays.asList(new Mark(1), new Mark(2), new Mark(3)))) {};
		// Mark 3 is dropped and 4 added. The expected [4, 1, 2] shows the order follows the new
		// list, not the old list with 4 appended.
		marks.setList(Arrays.asList(new Mark(4), new Mark(1), new Mark(2)));
		assertEquals("[4, 1, 2]", ids(marks).toString());
		List<Long> seen = new ArrayList<Long>();
		for (Mark mark : marks) {
			// Replacing the list inside the loop must not disturb the running iteration: it still
			// yields 4, 1, 2 without throwing, while the list itself ends as [2, 5].
			marks.setList(Arrays.asList(new Mark(2), new Mark(5)));
			seen.add(mark.getId());
		}
		assertEquals("[4, 1, 2]", seen.toString());
		assertEquals("[2, 5]", ids(marks).toString());
	}

	/**
	 * Reads ids by index through getAt instead of iterating, so it reflects the list's current
	 * content.
	 */
	private static List<Long> ids(ObservableList<Mark> marks) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < marks.size(); i++) {
			ids.add(marks.getAt(i).getId());
		}
		return ids;
	}

	/** A contact's request or position without a time reads as expired; a point is 0 km from itself. */
	@Test
	public void untimedRequestAndPositionExpire() throws Exception {
		// The JSON has a request flag and a position but no time for either, so both are expected
		// to read as expired: isHasRequest false and getPosition null.
		ContactInfo anna = new ContactInfo().parse(new JSONObject("{\"id\": 5, \"request\": true, \"position\": {\"latitude\": 55.75, \"longitude\": 37.62}}"));
		assertFalse(anna.isHasRequest());
		assertNull(anna.getPosition());
		// The distance between identical points must be exactly 0.0, with zero tolerance.
		assertEquals(0.0, Utils.distance(55.7003, 37.6, 55.7003, 37.6), 0.0);
	}

	/** A contact marked viewed stays viewed after a restart. */
	@Test
	public void viewedContactIsStored() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// putContacts stores one contact with viewed false, so the unviewed count is 1.
		AppCache cache = new AppCacheImpl(context);
		ContactInfo anna = new ContactInfo().parse(new JSONObject("{\"id\": 5, \"viewed\": false}"));
		cache.putContacts(new ArrayList<ContactInfo>(Arrays.asList(anna)));
		assertEquals(1, cache.getUnviewed());
		cache.setViewed(anna);
		// A fresh AppCacheImpl over the same context has to read what setViewed stored, which
		// stands in for a restart.
		assertEquals(0, new AppCacheImpl(context).getUnviewed());
	}
}
