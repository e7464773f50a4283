package ru.priveza;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.priveza.api.APIManager;
import ru.priveza.dao.DataCache;
import ru.priveza.dao.Settings;
import ru.priveza.dao.impl.SharedPreferencesDataCacheImpl;
import ru.priveza.model.AuthResponse;
import ru.priveza.utils.CalendarUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/** App.onCreate registers for push: the registration id is stored and reported once. */
	@Test
	public void startRegistersForPush() throws Exception {
		TestServer.start();
		// A fresh install: Settings outlives the application Robolectric makes for each test.
		Context app = RuntimeEnvironment.getApplication();
		Settings.getInstance().removeAllSettings();
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();
		((App) app).checkGCMRegistration();
		String token = Settings.getInstance().getDeviceToken();
		assertTrue(token, token != null && token.length() > 0);
		for (int i = 0; i < 50 && !TestServer.results().toString().contains("push_registration"); i++) {
			Thread.sleep(100);
		}
		assertTrue(TestServer.results().toString(), TestServer.results().toString().contains("push_registration"));
	}

	@Test
	public void serverDatesKeepTheirZone() throws Exception {
		long expected = 1400000000000L; // 2014-05-13T16:53:20Z
		assertEquals(expected, CalendarUtil.parseFromISO("2014-05-13T16:53:20Z").getTime());
		assertEquals(expected, CalendarUtil.parseFromISO("2014-05-13T20:53:20+04:00").getTime());
		assertEquals(expected + 250, CalendarUtil.parseFromISO("2014-05-13T12:53:20.250-0400").getTime());
	}

	/** PlacesMgr keeps near places and directions for a time: an entry is gone once it expires. */
	@Test
	public void cacheEntryExpires() throws Exception {
		DataCache cache = new SharedPreferencesDataCacheImpl(RuntimeEnvironment.getApplication(), "searchCache");
		cache.put("kept", "a", 60000L);
		cache.put("short", "b", 1L);
		Thread.sleep(5);
		assertEquals("a", cache.<String>get("kept"));
		assertNull(cache.get("short"));
		cache.put("short", "c");
		Thread.sleep(5);
		assertEquals("c", cache.<String>get("short"));
	}

	/** Legacy keys move to the new ones and go, and logout also drops the legacy API's token. */
	@Test
	public void legacyUserMigratesAndLogoutClearsTokens() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("phoneNumber", "79001234567").putString("userId", "42")
				.putString("userName", "Аня").putString("accessToken", "old").commit();
		java.lang.reflect.Field instance = Settings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Settings.createInstance(context);
		Settings settings = Settings.getInstance();
		assertEquals(42, settings.getCurrentUser().getId());
		assertEquals("79001234567", settings.getMsisdn());
		assertEquals("old", settings.getAccessToken());
		assertNull(settings.getString("phoneNumber"));
		assertNull(settings.getString("userId"));

		settings.logout();
		assertFalse(settings.isAuthenticated());
		java.lang.reflect.Field token = APIManager.class.getDeclaredField("accessToken");
		token.setAccessible(true);
		assertNull(token.get(null));
	}
}
