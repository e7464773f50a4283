/*
 * Robolectric tests of the check-in flows against TestServer. The app's background tasks are held
 * in a paused executor until settle hands them to TestServer. Each test starts from setUp's state:
 * a fresh location manager singleton, granted location permissions, a signed-in user and a second
 * user added as that user's contact. Tests feed GPS fixes through the shadow location manager with
 * fix, mostly before building an activity so the position is already known. They reach screens
 * through the intents the app itself starts, then assert on views and on what the server recorded.
 */
package ru.priveza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.Settings;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.tracking.LocationMgr;
import ru.priveza.ui.activity.CheckinActivity;
import ru.priveza.ui.activity.ChoosePlaceActivity;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.ui.activity.MyPlacemarksActivity;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.map.MapController;
import ru.priveza.ui.map.MapFragment;
import ru.priveza.ui.map.MapListener;
import ru.priveza.ui.map.impl.GoogleMapController;
import ru.priveza.ui.view.PlacesSearchRecentSuggestionsProvider;
import ru.priveza.utils.FormatUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The check-in screen, near places, my places and the route to a contact. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

	/**
	 * Every AsyncTask of the app queues here and runs only when settle passes it on, so each test
	 * controls when server calls complete.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	/**
	 * Server ids of the signed-in user and of the contact it adds.
	 */
	private int me;
	private int anna;

	@Before
	public void setUp() throws Exception {
		// the location manager is a process-wide singleton: each test starts with this test's device
		Field instance = LocationMgr.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The target is null because the field is static.
		instance.set(null, null);
		TestServer.start();
		// Must come before any activity is built, so that its tasks land in the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Granted before any screen starts, so location code finds the permissions present.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		me = TestServer.login("79161234567", "Иван");
		anna = TestServer.createUser("79160000001", "Анна").optInt("id");
		// The contact is stored under a nickname that differs from the user's own name.
		TestServer.addContact(me, anna, "Аня");
	}

	private void settle() {
		// Call after each step that starts server work; an assertion made before it would see the
		// old state.
		TestServer.settle(tasks);
	}

	private static void fix(double lat, double lng, float accuracy, int secondsAgo) {
		fix(lat, lng, accuracy, secondsAgo, 0);
	}

	/** A fix from the device's GPS, taken some seconds ago, moving at speed m/s (0: not given). */
	private static void fix(double lat, double lng, float accuracy, int secondsAgo, float speed) {
		// The same system service the app reads, so the simulated fix reaches its listeners and
		// last-known lookups.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		// Set only when positive, because setSpeed also marks the fix as having a speed.
		if (speed > 0) {
			l.setSpeed(speed);
		}
		// Wall time is set back by secondsAgo while elapsed realtime stays at now, so the fix
		// counts as old by its time alone; for example, secondsAgo 40 dates it 40 000 ms earlier.
		l.setTime(System.currentTimeMillis() - secondsAgo * 1000L);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	/** The app's start: StartActivity routes the signed-in user to the main screen on the last contact. */
	private ActivityController<MainActivity> open(int contactId) {
		// Stored before start, so StartActivity has a contact to open.
		Settings.getInstance().setLastContactId(contactId);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// MainActivity is built from the very intent StartActivity started, as on a device.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(start).getNextStartedActivity()).setup();
		settle();
		return main;
	}

	private static View page(MainActivity main, int item) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + item).getView();
	}

	/** The contact page's check-in button; at night it asks first (yes). */
	private CheckinActivity openCheckin(MainActivity main) {
		page(main, MainActivity.CONTACT).findViewById(R.id.checkinButton).performClick();
		// The latest dialog may be left over from an earlier step, hence the isShowing check and
		// not only a null check.
		AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (asked != null && asked.isShowing()) {
			asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the work the click posted, so the activity start is recorded.
			ShadowLooper.idleMainLooper();
		}
		Intent open = shadowOf(main).getNextStartedActivity();
		// Fails at once when the button started something other than the check-in screen.
		assertEquals(CheckinActivity.class.getName(), open.getComponent().getClassName());
		CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class, open).setup().get();
		settle();
		return checkin;
	}

	/** A tap on a row of the check-in screen hands the check-in to the main screen. */
	private void checkinBy(View row, CheckinActivity checkin, ActivityController<MainActivity> main) {
		row.performClick();
		Intent back = shadowOf(checkin).getNextStartedActivity();
		// The extra marks the intent as a finished check-in for MainActivity.
		assertTrue(back.getBooleanExtra("fromCheckin", false));
		// Delivers the intent to the running MainActivity as a new intent; settle then lets the
		// check-in reach the server.
		main.newIntent(back);
		settle();
	}

	@Test
	public void checkinAtNearPlaceAndAtMyLocationReachServerAndHistory() throws Exception {
		// A 20 m fix taken now, before the screens open, so near places load for it.
		fix(55.7540, 37.6210, 20, 0);
		ActivityController<MainActivity> main = open(anna);
		CheckinActivity checkin = openCheckin(main.get());
		ViewGroup places = (ViewGroup) checkin.findViewById(R.id.placesList);
		// Each row's tag carries its Place.
		assertEquals("Красная площадь", ((Place) places.getChildAt(0).getTag()).getName());
		assertEquals(0, ((Place) places.getChildAt(0).getTag()).getId()); // nobody's own place
		assertEquals(checkin.getString(R.string.checkin_high_accuracy),
				((TextView) checkin.findViewById(R.id.myLocation).findViewById(R.id.address)).getText().toString());

		checkinBy(places.getChildAt(0), checkin, main);
		JSONObject sent = TestServer.history(me, anna).getJSONObject(0).getJSONObject("position");
		assertEquals("Красная площадь", sent.getString("name"));
		// The server gets the place's own coordinates, not the fix's 55.7540.
		assertEquals(55.7539, sent.getDouble("latitude"), 1e-6);

		checkinBy(checkin.findViewById(R.id.myLocation), checkin, main);
		JSONArray history = TestServer.history(me, anna);
		// History comes newest first, so index 0 is the second check-in.
		assertEquals(2, history.length());
		sent = history.getJSONObject(0).getJSONObject("position");
		// A my-location check-in carries no name, and its radius is the fix accuracy of 20.
		assertFalse(sent.has("name"));
		assertEquals(55.7540, sent.getDouble("latitude"), 1e-6);
		assertEquals(20, sent.getInt("radius"));
		// After settling, the contact page shows the check-in that was sent.
		assertTrue(Start.texts(page(main.get(), MainActivity.CONTACT)).toString().contains("Красная площадь"));

		// a long press opens the details: the free comment slot and live sharing (its minutes go as ms)
		places.getChildAt(1).performLongClick();
		ShadowLooper.idleMainLooper();
		// The idleMainLooper call above lets the long click's dialog appear before it is fetched.
		AlertDialog detail = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ViewPager slots = (ViewPager) detail.findViewById(R.id.pager);
		for (int i = 0; i < slots.getChildCount(); i++) {
			EditText comment = (EditText) slots.getChildAt(i).findViewById(R.id.comment);
			// Only focusable slots take the typed text; the test expects exactly one.
			if (comment.isFocusable()) {
				comment.setText("Жду у входа");
			}
		}
		detail.findViewById(R.id.liveLabel).performClick();
		detail.findViewById(R.id.okButton).performClick();
		Intent back = shadowOf(checkin).getNextStartedActivity();
		// Example: a duration of 30 minutes arrives as 1 800 000.
		assertEquals(Settings.getInstance().getLiveDuration(0) * 60 * 1000, back.getIntExtra(CheckinActivity.EXTRA_LIVE, 0));
		main.newIntent(back);
		settle();
		sent = TestServer.history(me, anna).getJSONObject(0).getJSONObject("position");
		// The long-pressed second row is the place named here, and its comment is the typed text.
		assertEquals("ГУМ", sent.getString("name"));
		assertEquals("Жду у входа", sent.getString("comment"));
	}

	@Test
	public void nearPlacesSearchWithNoResultSaysSoAndBackRestoresTheList() {
		fix(55.7540, 37.6210, 20, 0);
		// Built without an intent or contact, straight after the 20 m fix.
		ActivityController<CheckinActivity> controller = Robolectric.buildActivity(CheckinActivity.class).setup();
		settle();
		CheckinActivity checkin = controller.get();
		ViewGroup places = (ViewGroup) checkin.findViewById(R.id.placesList);
		int near = places.getChildCount();
		// More than one near place, so an empty list afterwards proves the search replaced them.
		assertTrue(near > 1);

		// The search arrives as a new ACTION_SEARCH intent to the running activity, the way the
		// platform's search delivers it.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Луна-парк"));
		settle();
		assertEquals(0, places.getChildCount());
		assertEquals(checkin.getString(R.string.checkin_no_search_result),
				((TextView) checkin.findViewById(R.id.labelResults)).getText().toString());
		// Both the results label and the status bar carry the no-result text.
		assertEquals(checkin.getString(R.string.checkin_no_search_result),
				((TextView) checkin.findViewById(R.id.statusbarText)).getText().toString());

		// The query was saved to the recent suggestions provider; its first row is read by the
		// "query" column.
		Cursor recent = checkin.getContentResolver().query(Uri.parse("content://"
				+ PlacesSearchRecentSuggestionsProvider.AUTHORITY + "/suggestions"), null, null, null, null);
		assertTrue(recent.moveToFirst());
		assertEquals("Луна-парк", recent.getString(recent.getColumnIndex("query")));
		recent.close();

		// Back leaves search mode: the earlier row count returns and the search view is hidden.
		checkin.onBackPressed();
		assertEquals(near, places.getChildCount());
		assertEquals(View.GONE, checkin.findViewById(R.id.search).getVisibility());
	}

	/** A pull on the list before any location is known ends at once: there is nothing to load. */
	@Test
	public void pullWithoutLocationEndsTheRefresh() {
		CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class).setup().get();
		settle();
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) checkin.findViewById(R.id.scroller);
		ContactScreenTest.pull(scroll, true);
		// With no fix, the refresh must already be over when pull returns.
		assertFalse(scroll.isRefreshing());
	}

	private static MapController map(CheckinActivity checkin) {
		// The map controller belongs to the fragment in R.id.mapFragment.
		return ((MapFragment) checkin.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapController();
	}

	/** Each listener of the map gets a fix, even when one before it leaves on it. */
	@Test
	public void mapListenersAllGetTheFix() {
		CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class).setup().get();
		settle();
		final MapController map = map(checkin);
		final List<Location> got = new ArrayList<Location>();
		map.addMyLocationListener(new MapListener() {
			public void onLocationChanged(Location location) {
				// Removes itself while the fix is being dispatched; the next listener must still
				// be reached.
				map.removeMyLocationListener(this);
			}

			public void onCameraChange(boolean byUser) {
			}
		});
		map.addMyLocationListener(new MapListener() {
			public void onLocationChanged(Location location) {
				got.add(location);
			}

			public void onCameraChange(boolean byUser) {
			}
		});
		fix(55.7540, 37.6210, 20, 0);
		// Delivers the posted location callbacks.
		ShadowLooper.idleMainLooper();
		// Exactly one delivery: none lost to the removal and none doubled.
		assertEquals(1, got.size());
	}

	/** Walking north the map heads north; once the trace's old points expire its long line goes. */
	@Test
	public void movementTraceHeadsNorthAndDropsItsLongLineWhenShort() throws Exception {
		CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class).setup().get();
		settle();
		// The live map of marker keys held statically by GoogleMapController, read by reflection.
		Map<String, Object> shown = ReflectionHelpers.getStaticField(GoogleMapController.class, "MAP_MARKERS");
		for (int i = 0; i < 9; i++) {
			// 22 m apart, a step east and a step west by turns; 40 s old, so they expire soon
			fix(55.7500 + i * 0.0002, 37.6200 + (i % 2) * 0.00002, 10, 40, 2);
			ShadowLooper.idleMainLooper();
			// Real pauses between the fixes, as on a walk.
			Thread.sleep(350);
		}
		float heading = map(checkin).getBearingToDirection();
		// Bearings wrap at 360, so north is both under 10 and over 350; for example, 355 is 5
		// degrees west of north.
		assertTrue("heading " + heading, heading < 10 || heading > 350);
		assertTrue(shown.containsKey("MY_LOCATION_TRACK_L"));

		// Waits until the 40-second-old points are past their age before the next fix.
		Thread.sleep(6000);
		fix(55.7520, 37.6200, 10, 0, 2);
		ShadowLooper.idleMainLooper();
		// With only the fresh fix left, the trace is too short for the long line.
		assertFalse(shown.containsKey("MY_LOCATION_TRACK_L"));
	}

	/**
	 * The place picker lists the near places the server returns and hands the tapped one back; the
	 * location manager it used keeps no reference to it.
	 */
	@Test
	public void choosePlaceListsNearPlacesAndReturnsTheTappedOne() {
		fix(55.7540, 37.6210, 20, 0);
		// Built without an intent, after the fix, so near places load at once.
		ChoosePlaceActivity choose = Robolectric.buildActivity(ChoosePlaceActivity.class).setup().get();
		settle();
		ListView list = (ListView) choose.findViewById(R.id.listView);
		assertTrue(list.getAdapter().getCount() > 0);
		Place first = (Place) list.getAdapter().getItem(0);

		// Taps the first row's view, obtained from the adapter as the list itself would.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		// The chosen place comes back as Position JSON in POSITION_EXTRA.
		Position chosen = new Gson().fromJson(shadowOf(choose).getResultIntent()
				.getStringExtra(ChoosePlaceActivity.POSITION_EXTRA), Position.class);
		assertEquals(first.getName(), chosen.getName());
		assertTrue(choose.isFinishing());
		// The singleton's context is the application itself, so the finished activity is not held.
		assertSame(RuntimeEnvironment.getApplication(), ReflectionHelpers.getField(ReflectionHelpers.getStaticField(LocationMgr.class, "instance"), "context"));
	}

	@Test
	public void placeIsSavedListedAndDeleted() {
		ActivityController<MainActivity> main = open(anna);
		// The places button on the contact-list page starts MyPlacemarksActivity, whose intent is
		// used to build it.
		page(main.get(), MainActivity.CONTACT_LIST).findViewById(R.id.places).performClick();
		ActivityController<MyPlacemarksActivity> marks = Robolectric.buildActivity(MyPlacemarksActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		settle();
		ListView list = (ListView) marks.get().findViewById(R.id.markListView);
		// A new user has no saved places.
		assertEquals(0, list.getCount());

		// Opens the save dialog with a preset name; the test edits the name before confirming.
		App.showSavePlaceDialog(marks.get(), "Дача", 55.7298, 37.6010, null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.markName)).setText("Дача у парка");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Checks the server, not the list: the place is stored for the access token kept in
		// Settings.
		JSONArray saved = TestServer.call("GET", "/api/v1/places", "accessToken", Settings.getInstance().getAccessToken()).optJSONArray("data");
		assertEquals(1, saved.length());
		assertEquals("Дача у парка", saved.optJSONObject(0).optString("name"));

		// Pause and resume reload the list.
		marks.pause().resume();
		settle();
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Дача у парка", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The description line shows the place's address.
		assertEquals("ул. Крымский Вал, 9, Москва", ((TextView) row.findViewById(R.id.description)).getText().toString());

		// Stands in for the menu info that a real long press on row 0 would attach.
		final ContextMenu.ContextMenuInfo longPressed = new AdapterView.AdapterContextMenuInfo(row, 0, 0);
		// The overridden getMenuInfo lets the delete handler find the pressed row.
		marks.get().onContextItemSelected(new RoboMenuItem(R.id.mark_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return longPressed;
			}
		});
		settle();
		// Deleting removes the place on the server and from the list.
		assertEquals(0, TestServer.call("GET", "/api/v1/places", "accessToken", Settings.getInstance().getAccessToken()).optJSONArray("data").length());
		assertEquals(0, list.getCount());
	}

	@Test
	public void routeToTheContactShowsItsDistance() throws Exception {
		// The contact has checked in to the user at fixed coordinates, so the contact page has a
		// place to route to.
		TestServer.checkin(anna, me, 55.7298, 37.6010, "name", "Парк Горького");
		fix(55.7540, 37.6210, 20, 0);
		MainActivity main = open(anna).get();
		View label = page(main, MainActivity.CONTACT).findViewById(R.id.direction);
		// The same request, with both points at six decimals, gives the distance the label must
		// show.
		JSONObject route = TestServer.call("GET", "/maps/api/directions/json", "origin", "55.754000,37.621000",
				"destination", "55.729800,37.601000").getJSONArray("routes").getJSONObject(0);
		// Distance in metres of the first leg of the first route.
		int meters = route.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals(FormatUtils.formatDistance(main, meters), ((TextView) label.findViewById(R.id.distanceFromMe)).getText().toString());
		// The car icon is shown together with the distance.
		assertEquals(View.VISIBLE, label.findViewById(R.id.carIco).getVisibility());
	}

	@Test
	public void patternCheckinKeepsItsLiveMinutesAndArrivalPlacesComeInVisitOrder() {
		App app = (App) RuntimeEnvironment.getApplication();
		PlacesMgr placesMgr = app.getPlacesMgr();
		// Pattern 1 is set to live for 30 minutes before the check-in is saved.
		Settings.getInstance().setLiveEnabled(1, true);
		Settings.getInstance().setLiveDuration(1, 30);
		Position here = new Position(55.7540, 37.6210, 20);
		here.setComment(Settings.getInstance().getPatternComment(1));
		placesMgr.saveCheckin(anna, here);
		// The pattern check-in keeps the comment and the live duration.
		Position pattern = placesMgr.getPatternCheckin(anna);
		assertEquals(here.getComment(), pattern.getComment());
		assertTrue(pattern.isLive());
		assertEquals(30, pattern.getLive().getDurationMins());

		List<Place> mine = new ArrayList<Place>();
		long now = System.currentTimeMillis();
		String[] names = {"Работа", "Дача", "Дом"};
		// Visit times: one hour ago, never (0 becomes null below) and two days ago.
		long[] visited = {now - 3600000L, 0, now - 2 * 86400000L};
		for (int i = 0; i < names.length; i++) {
			Place p = new Place();
			p.setId(i + 1);
			p.setName(names[i]);
			// The places sit 0.01 degrees of latitude apart: 55.70, 55.71 and 55.72.
			p.setLatitude(55.70 + i / 100.0);
			p.setLongitude(37.60);
			p.setTime(visited[i] > 0 ? new Date(visited[i]) : null);
			mine.add(p);
		}
		App.getAppCache(app).putMyPlaces(mine);
		// The contact's cached history is set to an empty list.
		App.getAppCache(app).putHistory(anna, new ArrayList<HistoryItem>());
		List<String> offered = new ArrayList<String>();
		for (Place p : placesMgr.getArrivalOfferedPlaces(anna)) {
			offered.add(p.getName());
		}
		// The never-visited place comes first, then the oldest visit, then the latest.
		assertEquals("[Дача, Дом, Работа]", offered.toString());
	}
}
