/*
 * Drives the app's phone-side features under Robolectric against the stub server: each test sets
 * up server state through TestServer, triggers the app with broadcasts, simulated fixes or sensor
 * events, and then polls with waitFor until the expected notification, broadcast or server record
 * appears. setUp rebuilds the Settings singleton and logs in a fresh user who is a contact of anna
 * both ways, so every test starts from the same pair. Notifications are looked up under anna's
 * user id, which the assertions show the app uses as the notification id. The static helpers push,
 * fix, notification and waitFor are shared with SettingsTest, and waitFor is where the main looper
 * runs while background work proceeds.
 */
package ru.priveza;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import ru.priveza.dao.Settings;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.Live;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.phone.PushReceiver;
import ru.priveza.tracking.LiveHandler;
import ru.priveza.tracking.LocationMgr;
import ru.priveza.utils.Accelerometer;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.fragments.ContactFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push, notifications, calls, event checks and live sharing, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

	App app;
	/**
	 * User id that TestServer.login returns for the signed-in account; anna is the second stub
	 * user, whose id also serves as the notification id and the contactId extra checked below.
	 */
	int me;
	int anna;

	/**
	 * Settings is rebuilt before the server starts and before login, so whatever login stores
	 * lands in the fresh instance and not in one left by an earlier test.
	 */
	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Settings.class, "instance", null); // a process singleton: fresh per test
		Settings.createInstance(RuntimeEnvironment.getApplication());
		Settings.getInstance().updateAppOpenTime(); // as App.onCreate did on the old instance
		TestServer.start();
		// Gives every data source an empty MediaInfo, so any sound the app plays through
		// MediaPlayer is accepted by the shadow instead of failing for want of media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		app = (App) RuntimeEnvironment.getApplication();
		me = TestServer.login("79161234567", "Иван");
		anna = TestServer.createUser("79160000001", "Анна").optInt("id");
		// The contact entries go both ways, so me sees anna as Аня and anna sees me as Ваня; the
		// notification title below is this nickname, not her name Анна.
		TestServer.addContact(me, anna, "Аня");
		TestServer.addContact(anna, me, "Ваня");
	}

	/**
	 * A request anna sends reaches the app as a GCM push (for this app alone): her open page shows
	 * it; once the page is left, the next one is a notification that opens her page.
	 */
	@Test
	public void requestArrivesAsPushOnPageThenAsNotification() throws Exception {
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof PushReceiver) {
				w.intentFilter.setPriority(-1); // the manifest's, which Robolectric leaves out
			}
		}
		// With the wizard done and anna as the last contact, StartActivity forwards to
		// MainActivity, and that forwarded intent is used to build MainActivity as the platform
		// would.
		Settings.getInstance().completeWizard();
		Settings.getInstance().setLastContactId(anna);
		Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		// The tag is the one FragmentPagerAdapter gives its pages, "android:switcher:" plus the
		// pager's view id plus the page position.
		ContactFragment page = (ContactFragment) main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + MainActivity.CONTACT);
		// The contact loads from the server in the background, so the page must be filled before
		// the request is sent, or the push could arrive with nothing to update.
		waitFor(() -> page.getContact() != null, 10000);
		TestServer.request(anna, me);
		push(me);
		waitFor(() -> page.getContact().isHasRequest(), 10000);
		// Every PUSH_INTENT broadcast sent so far must be bound to this package, so no other app
		// can receive it.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (GCMIntentService.PUSH_INTENT.equals(i.getAction())) assertEquals(app.getPackageName(), i.getPackage());
		}
		// After a second and a looper run, a notification under anna's id exists but carries no
		// title; a title would mean the request was notified although the open page showed it.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertNull(notification(anna).extras.getString(Notification.EXTRA_TITLE));

		// Pausing MainActivity leaves the page, so the next request is no longer taken up by it
		// and has to become a notification.
		main.pause();
		TestServer.request(anna, me);
		push(me);
		waitFor(() -> notification(anna).extras.getString(Notification.EXTRA_TITLE) != null, 15000);
		Notification n = notification(anna);
		assertEquals("Аня", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.notification_where), n.extras.getString(Notification.EXTRA_TEXT));
		// The saved intent inside the content PendingIntent is what a tap would start:
		// MainActivity with anna's id as contactId.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(anna, open.getIntExtra("contactId", 0));
	}

	/** The boot receiver registers again when GCM forgot the registration: a new token is stored. */
	@Test
	public void bootRenewsGcmRegistration() {
		String old = Settings.getInstance().getDeviceToken();
		// Clearing the GCM client library's own preferences erases the registration it stored,
		// which is the state the boot receiver reacts to.
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNotNull(Settings.getInstance().getDeviceToken());
		// The new token must differ from the one held before, so the boot path really registered
		// again instead of keeping the old value.
		assertNotEquals(old, Settings.getInstance().getDeviceToken());
	}

	/** The periodical check App starts after a send finds anna's unviewed request and notifies (first look after 30 s). */
	@Test
	public void periodicalCheckNotifiesAboutUnviewedContact() throws Exception {
		TestServer.request(anna, me);
		Settings.getInstance().updateLastActionTime(); // as a send does before it starts the check
		app.startCheckUpdatesTask();
		// 45 s covers the 30 s before the first look plus the server round trip.
		Notification n = waitForNotification(anna, 45000);
		assertEquals(app.getString(R.string.notification_where), n.extras.getString(Notification.EXTRA_TEXT));
	}

	/** Any caller checks events when 25 minutes have passed, then only the robot until they pass again. */
	@Test
	public void robotCallChecksEventsOtherCallsAtMostEvery25Minutes() throws Exception {
		TestServer.request(anna, me);
		// Fresh Settings count as 25 minutes having passed, so this first call checks events and
		// notifies about anna's request.
		ring("+7 916 555-44-33");
		long first = waitForNotification(anna).when;

		// More than a second passes before the next request, so a notification posted for it would
		// carry a later when than first.
		Thread.sleep(1100);
		TestServer.request(anna, me);
		ring("+7 916 555-44-33");
		Thread.sleep(9000); // the wake-ups of the first notice hold the serial task queue for 8 s
		ShadowLooper.idleMainLooper();
		// The same caller within 25 minutes did not check, so the notification is still the first
		// one, with the same when.
		assertEquals(first, notification(anna).when);

		// Per the test's contract this caller is the robot, which checks regardless of the
		// 25-minute window, so a newer notification replaces the first.
		ring("+7 (495) 000-00-00");
		waitFor(() -> notification(anna).when > first, 15000);
	}

	/**
	 * Anna watches a live check-in: points go to her over the WebSocket; on arrival the live ends
	 * with the arrival check-in, even when the server fails the first cancel of the live.
	 */
	@Test
	public void liveCheckinSendsPointsToWatcherAndEndsOnArrival() throws Exception {
		// LocationMgr is a process singleton; clearing it makes it bind to this test's
		// LocationManager shadow, where GPS is enabled and a fix is already waiting.
		ReflectionHelpers.setStaticField(LocationMgr.class, "instance", null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix(55.7500, 37.6000));
		App.getAppCache(app).putContact(app.getApiMgr().getContact(anna));

		long now = System.currentTimeMillis();
		Position position = new Position(55.7500, 37.6000, 20);
		// The live began 6 minutes ago and ends in 30; its place lies 0.01° of latitude north of
		// the start, about 1.1 km, with a 50 m radius, so the start is far from arrival.
		position.setLive(new Live(new Date(now - 6 * 60000), new Date(now + 30 * 60000), new Place(55.7600, 37.6000, 50)));
		app.getApiMgr().checkin(anna, position);
		app.startTracking(anna, position);
		LiveHandler live = app.getLiveHandler();
		// The watch frame is resent every round, because the WebSocket may not be open yet; the
		// frame reads ["watch", anna, me].
		waitFor(() -> {
			TestServer.sendFrame(me, "[\"watch\"," + anna + "," + me + "]");
			Thread.sleep(300);
			return live.getTrackingChannel(anna).isWatcher();
		}, 10000);
		assertEquals(app.getString(R.string.notification_watcher), notification(anna).extras.getString(Notification.EXTRA_TEXT));

		shadowOf(lm).simulateLocation(fix(55.7550, 37.6000));
		// frames() holds the frames as escaped JSON text, hence the escaped quotes; the point at
		// 55.755 is about 550 m short of the place, outside its radius.
		waitFor(() -> TestServer.frames().toString().contains("[\\\"point\\\"," + me + "," + anna + ",55.755"), 10000);

		// the server fails the cancel that the live loop asks for on arrival
		ApiMgr api = ReflectionHelpers.getField(live, "apiMgr");
		// The proxy sends every ApiMgr call through to the real instance except cancelLive, which
		// always fails; unwrapping InvocationTargetException lets callers see the ApiException
		// itself rather than the reflection wrapper.
		ReflectionHelpers.setField(live, "apiMgr", Proxy.newProxyInstance(ApiMgr.class.getClassLoader(), new Class<?>[] {ApiMgr.class}, (proxy, m, args) -> {
			if (m.getName().equals("cancelLive")) {
				throw new ApiException(500, "Internal error");
			}
			try {
				return m.invoke(api, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
		// the session's last check-in a minute old, as after a while on the way
		ReflectionHelpers.setField(((Map<?, ?>) ReflectionHelpers.getField(live, "lives")).get(anna), "lastCheckinTime", System.currentTimeMillis() - 61000);
		// This fix is the centre of the place, so it counts as arrival and the live loop moves to
		// end the live.
		shadowOf(lm).simulateLocation(fix(55.7600, 37.6000));
		// Up to 30 s, because the live has to end even though every cancelLive through the proxy
		// fails.
		waitFor(() -> !live.isLive(anna), 30000);
		// History entries come newest first, so index 0 must be the arrival check-in with the
		// live_on_arrival comment.
		waitFor(() -> app.getString(R.string.live_on_arrival).equals(TestServer.history(me, anna).getJSONObject(0).getJSONObject("position").optString("comment")), 10000);
		assertFalse(TestServer.contacts(anna).getJSONObject(0).has("liveTo")); // anna sees the arrival, no live
	}

	/** A phone lying still is not moving for live sharing, from its first readings on. */
	@Test
	public void stillPhoneIsNotMoving() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are added before register, so register can find and listen to both.
		shadowOf(sm).addSensor(accel);
		shadowOf(sm).addSensor(magnet);
		LiveHandler live = app.getLiveHandler();
		((Accelerometer) ReflectionHelpers.getField(live, "accelerometer")).register();
		for (int i = 0; i < 5; i++) {
			// flat on a table, its top to the east
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.81f}).setTimestamp(i).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {-22, 0, -42}).setTimestamp(i).build());
		}
		assertFalse(live.isMoving());
	}

	/** A request anna sends while the socket is open comes as an event frame and becomes WEB_SOCKET_EVENT for this app alone. */
	@Test
	public void webSocketEventFrameBecomesBroadcast() throws Exception {
		// The first watch opens the socket; the loop repeats the watch until the server has
		// recorded a frame containing it.
		app.getLiveHandler().watch(anna);
		waitFor(() -> {
			app.getLiveHandler().watch(anna);
			return TestServer.frames().toString().contains("watch");
		}, 10000);
		TestServer.request(anna, me);
		waitFor(() -> {
			// Only the first WEB_SOCKET_EVENT in the list is examined; if it does not match, this
			// round returns false and the poll tries again.
			for (Intent i : shadowOf(app).getBroadcastIntents()) {
				if ("ru.priveza.intent.action.WEB_SOCKET_EVENT".equals(i.getAction())) {
					Bundle extras = i.getBundleExtra("messageExtras");
					return i.getIntExtra("contactId", 0) == anna && "socket".equals(extras.getString("delivery"))
							&& "request".equals(extras.getString("event")) && app.getPackageName().equals(i.getPackage());
				}
			}
			return false;
		}, 10000);
	}

	/** Hands the server's last push for me to the GCM stand-in, as GCM delivers it. */
	static void push(int userId) {
		// The category routes the broadcast to the app's GCM receiver, and the extras are the
		// payload the server last queued for the user.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("ru.priveza").putExtras(TestServer.lastPush(userId)));
	}

	/**
	 * Simulates an incoming call in the RINGING state from the given number, then runs the main
	 * looper so the receivers handle it at once.
	 */
	private void ring(String number) {
		Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ring.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ring.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(ring);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Builds a GPS fix with 10 m accuracy, stamped with the current time.
	 */
	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Returns null when nothing is posted under that id, which lets the waits poll for it.
	 */
	static Notification notification(int id) {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private Notification waitForNotification(int id) throws Exception {
		return waitForNotification(id, 15000);
	}

	/**
	 * The notification is read again after the wait, so the caller gets the latest one posted
	 * under that id.
	 */
	private Notification waitForNotification(final int id, long timeout) throws Exception {
		waitFor(() -> notification(id) != null, timeout);
		return notification(id);
	}

	/** Runs the main looper (callbacks of background threads land there) until the condition holds. */
	static void waitFor(Callable<Boolean> condition, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) return;
			assertFalse("timed out", System.currentTimeMillis() > end);
			Thread.sleep(100);
		}
	}
}
