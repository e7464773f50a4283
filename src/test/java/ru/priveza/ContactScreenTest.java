/*
 * Robolectric tests that drive the contact page of the main screen, the widget, the photo viewer
 * and the swipe listener against a scripted TestServer. Every AsyncTask is routed into a paused
 * executor, so background work runs only when settle() drains it. Local time is pinned to noon,
 * and one signed-in user is created with one contact. A test usually seeds the server first, then
 * opens the main screen through StartActivity and settles. After each action that reaches the
 * network it settles again before asserting on views, server history or pushes.
 */
package ru.priveza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.priveza.dao.Settings;
import ru.priveza.ui.TouchListener;
import ru.priveza.ui.activity.CheckinActivity;
import ru.priveza.ui.activity.ImageViewerActivity;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.activity.WidgetActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact page (ContactFragment, page 1 of the main screen), the widget and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreenTest {

	/**
	 * Queues every AsyncTask submitted after setUp and runs none of it until settle() hands the
	 * executor to TestServer, so a test can inspect a pending state, such as the send panel,
	 * before the work happens.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	/**
	 * Captured when JUnit builds the instance, before setUp calls atHour, so tearDown puts back
	 * the zone the JVM started with and no test leaks its shifted clock into the next.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private int me;
	private int anna;

	@Before
	public void setUp() {
		TestServer.start();
		// Must come before any activity is built, or tasks started during setup would run on the
		// real executor and escape settle().
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Noon keeps requests outside the night window, so tests other than the night one get no
		// confirmation dialog.
		atHour(12);
		me = TestServer.login("79161234567", "Иван");
		anna = TestServer.createUser("79160000001", "Анна").optInt("id");
		// "Аня" is the name this user gives the contact, and the page is expected to show it
		// rather than the contact's own "Анна".
		TestServer.addContact(me, anna, "Аня");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Local time at the given hour: sends at night and early in the morning ask first. */
	private static void atHour(int hour) {
		// The current UTC hour, which the zone offset below is measured from.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks a whole-hour GMT offset in -11..+12 that makes local time read the wanted hour;
		// the +24 offsets Java's negative remainder. For hour 2 at 20 UTC: (2-20)%24 = -18, +24+11
		// = 17, %24 = 17, -11 = 6, so GMT+6 and 20+6 wraps to 2.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((hour - utc) % 24 + 24 + 11) % 24 - 11)));
	}

	private void settle() {
		TestServer.settle(tasks);
	}

	/** The app's start: StartActivity routes a signed-in user to the main screen on the last contact. */
	private ActivityController<MainActivity> open(int contactId) {
		// Has to be stored before StartActivity is built, since it decides where the app opens
		// during setup().
		Settings.getInstance().setLastContactId(contactId);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Robolectric records started activities instead of launching them, so MainActivity is
		// built here from that same intent to keep whatever extras StartActivity put in it.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		// Drains the loads the page began in onCreate/onResume so its views hold server data.
		settle();
		return main;
	}

	private static View page(Activity main) {
		// Pager fragments are found by the "android:switcher:<pager id>:<position>" tag, with
		// MainActivity.CONTACT as the position; getView() is null until that page has been
		// created.
		return ((MainActivity) main).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + MainActivity.CONTACT).getView();
	}

	private static String text(View root, int id) {
		// Throws if the id is missing or is not a TextView, so a layout change shows up as an
		// error rather than a wrong assertion.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static ViewGroup rows(Activity main) {
		// The tests read history rows from this container by index, newest first.
		return (ViewGroup) page(main).findViewById(R.id.contactRootView);
	}

	private static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline; otherwise a connected, available Wi-Fi network
		// with subtype 0 is reported.
		shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	/** A finger pulls the page's list down from its top (or up at its end) and lets go. */
	private static void pull(Activity main, boolean down) {
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) page(main).findViewById(R.id.pull_refresh_scrollview);
		if (!down) {
			// Scrolls far past the content, which ScrollView clamps to the last position, so the
			// upward pull starts at the list's end, where the footer can be pulled.
			scroll.getRefreshableView().scrollTo(0, 100000);
		}
		pull(scroll, down);
	}

	/** A finger pulls a pull-to-refresh list down (or up) and lets go. */
	static void pull(PullToRefreshScrollView scroll, boolean down) {
		// The finger starts halfway down the view.
		float y = scroll.getHeight() / 2f;
		int sign = down ? 1 : -1;
		// Three 30-pixel steps make the drag register as a pull before a 2000-pixel jump takes it
		// well past any release threshold.
		float[] moves = {y, y + sign * 30, y + sign * 60, y + sign * 90, y + sign * 2000};
		long time = SystemClock.uptimeMillis();
		// Runs one step past the array so six events go out: DOWN, four MOVEs and an UP, with
		// Math.min giving the UP the last position.
		for (int i = 0; i <= moves.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == moves.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// All events share the down time and are 20 ms apart, at x = 10 and meta state 0.
			MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, 10, moves[Math.min(i, moves.length - 1)], 0);
			scroll.dispatchTouchEvent(event);
			// Obtained events come from a shared pool and go back to it once dispatched.
			event.recycle();
		}
	}

	/** Waits until every page of the pager shows its photo. */
	private static void loaded(ViewPager pager) throws InterruptedException {
		// getChildCount covers only the pages the pager has attached, not every photo in the
		// viewer.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView photo = (ImageView) pager.getChildAt(i).findViewById(R.id.photo_view);
			// Gives each page up to 500 × 20 ms = 10 s; the photo loads off the main thread, and
			// idling the main looper delivers the result it posts.
			for (int t = 0; t < 500 && !(photo.getDrawable() instanceof BitmapDrawable); t++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			// Fails here if the wait ran out without a bitmap.
			assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		}
	}

	private static void historyMenu(MainActivity main, View row, int item) {
		// The long click opens the context menu for this row before the item is dispatched through
		// the activity as a context-menu selection.
		row.performLongClick();
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
	}

	@Test
	public void showsContactWithPositionRequestAndHistoryAndMarksItViewed() {
		// A pending request from the contact should raise the lower bubble alongside her position.
		TestServer.request(anna, me);
		TestServer.checkin(anna, me, 55.7539, 37.6208, "name", "Красная площадь", "comment", "гуляю");
		MainActivity main = open(anna).get();
		View page = page(main);

		assertEquals("Аня", text(page, R.id.contactName));
		assertEquals(View.VISIBLE, page.findViewById(R.id.upperSpeechBubble).getVisibility());
		assertEquals("Красная площадь", text(page, R.id.address));
		// The comment is expected with a " - " suffix, as the page renders it.
		assertEquals("гуляю - ", text(page, R.id.comment));
		assertEquals(View.VISIBLE, page.findViewById(R.id.lowerSpeechBubble).getVisibility());
		assertEquals(2, rows(main).getChildCount());
		// The top row is hidden, and the request appears as the next row under the where_are_you
		// label.
		assertEquals(View.GONE, rows(main).getChildAt(0).getVisibility());
		assertEquals(main.getString(R.string.where_are_you), text(rows(main).getChildAt(1), R.id.name));
		// Opening the page must have told the server the contact was viewed; index 0 is the only
		// contact.
		assertTrue(TestServer.contacts(me).optJSONObject(0).optBoolean("viewed"));
	}

	/** A position without coordinates is shown, but its bubble opens no map. */
	@Test
	public void positionWithoutCoordinatesIsNotClickable() {
		// Zero latitude and longitude stand for a position without coordinates.
		TestServer.checkin(anna, me, 0, 0, "name", "Дача");
		View bubble = page(open(anna).get()).findViewById(R.id.upperSpeechBubble);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertFalse(bubble.isClickable());
	}

	@Test
	public void whereAreYouGoesOutAfterItsDelayAndCanBeCancelledWithinIt() {
		MainActivity main = open(anna).get();
		View page = page(main);

		// The click only shows the send panel; the request goes out when the queued task runs in
		// settle().
		page.findViewById(R.id.requestButton).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.sendPanel).getVisibility());
		settle();
		JSONArray history = TestServer.history(me, anna);
		assertEquals(1, history.length());
		assertFalse(history.optJSONObject(0).optBoolean("incoming"));
		// An outgoing entry without a position is how a request appears in the history.
		assertFalse(history.optJSONObject(0).has("position"));
		assertEquals("request", TestServer.lastPush(anna).getString("event"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.waitResponse).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.sendPanel).getVisibility());

		// Cancelling before settle() means the queued send never reaches the server, so the
		// history still holds one entry.
		page.findViewById(R.id.requestButton).performClick();
		page.findViewById(R.id.cancelSendButton).performClick();
		settle();
		assertEquals(1, TestServer.history(me, anna).length());
		assertEquals(View.GONE, page.findViewById(R.id.sendPanel).getVisibility());
	}

	@Test
	public void requestAtNightAsksFirstAndIsRefusedOfflineOrWhenSubscriptionLapsed() {
		// At 2 a.m. a request asks for confirmation before it goes out.
		atHour(2);
		MainActivity main = open(anna).get();
		View page = page(main);
		// Goes offline only after the page has loaded, so the failure comes from the send itself.
		setOnline(false);
		page.findViewById(R.id.requestButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.contact_send_anyway), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(main.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());

		setOnline(true);
		// The stub lock marks this user's subscription as lapsed, so the next send should hit the
		// billing dialog.
		TestServer.call("POST", "/stub/lock", "userId", "" + me);
		page.findViewById(R.id.requestButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(main.getString(R.string.billing_locked_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Neither refused attempt may leave an entry.
		assertEquals(0, TestServer.history(me, anna).length());
	}

	private static Intent checkin(String name, String comment) {
		// A MainActivity intent carrying a checkin: fixed coordinates, radius 50, live 0 and the
		// given name and comment, which may be null.
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fromCheckin", true)
				.putExtra(CheckinActivity.EXTRA_LAT, 55.7558).putExtra(CheckinActivity.EXTRA_LON, 37.6173)
				.putExtra(CheckinActivity.EXTRA_NAME, name).putExtra(CheckinActivity.EXTRA_COMMENT, comment)
				.putExtra(CheckinActivity.EXTRA_RADIUS, 50).putExtra(CheckinActivity.EXTRA_LIVE, 0);
	}

	@Test
	public void checkinFromCheckinScreenGoesToHistoryAndOfflineOffersSms() {
		// Declares telephony so the SMS offer can be made.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ActivityController<MainActivity> controller = open(anna);
		MainActivity main = controller.get();

		// newIntent delivers the checkin to the running activity through onNewIntent.
		controller.newIntent(checkin("Дом", "уже дома"));
		settle();
		JSONObject sent = TestServer.history(me, anna).optJSONObject(0);
		assertEquals("Дом", sent.optJSONObject("position").optString("name"));
		assertEquals("уже дома", sent.optJSONObject("position").optString("comment"));
		assertEquals("checkin", TestServer.lastPush(anna).getString("event"));
		assertEquals(1, rows(main).getChildCount());
		assertEquals("Дом", text(rows(main).getChildAt(0), R.id.name));

		setOnline(false);
		// Offline, the SMS offer appears at once, with no settle needed.
		controller.newIntent(checkin("Работа", null));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.checkin_no_connect_title), shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's button posts, which starts the SMS activity.
		ShadowLooper.idleMainLooper();
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto:+79160000001", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("Работа"));
		// Going by SMS leaves the server history as it was.
		assertEquals(1, TestServer.history(me, anna).length());
	}

	@Test
	public void historyLoadsMoreOnPullUpDeletesAndForwards() {
		int boris = TestServer.createUser("79160000002", "Борис").optInt("id");
		TestServer.addContact(me, boris, "Борис");
		// Latitude grows by 0.01 per checkin, so "Место 14" lies at 55.84; "noalert" is passed as
		// the type field.
		for (int i = 1; i <= 16; i++) {
			TestServer.checkin(anna, me, 55.70 + i / 100.0, 37.60, "name", "Место " + i, "type", "noalert");
		}
		MainActivity main = open(anna).get();
		// The first load shows 15 rows with "Место 16" on top, so "Место 1" arrives only with the
		// pull-up.
		assertEquals(15, rows(main).getChildCount());
		assertEquals("Место 15", text(rows(main).getChildAt(1), R.id.name));

		assertEquals(PullToRefreshBase.Mode.BOTH,
				((PullToRefreshScrollView) page(main).findViewById(R.id.pull_refresh_scrollview)).getMode());
		pull(main, false);
		settle();
		assertEquals(16, rows(main).getChildCount());
		assertEquals("Место 1", text(rows(main).getChildAt(15), R.id.name));

		// Deletes "Место 15", the row at index 1.
		historyMenu(main, rows(main).getChildAt(1), R.id.history_item_delete);
		settle();
		JSONArray history = TestServer.history(me, anna);
		assertEquals(15, history.length());
		assertEquals("Место 14", history.optJSONObject(1).optJSONObject("position").optString("name"));
		assertEquals("Место 14", text(rows(main).getChildAt(1), R.id.name));

		historyMenu(main, rows(main).getChildAt(1), R.id.history_item_route);
		// 55.70 + 14/100 = 55.84, the latitude of "Место 14", is expected as the route
		// destination.
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?daddr=55.84"));

		historyMenu(main, rows(main).getChildAt(1), R.id.history_forward);
		// The forward dialog lists the other contacts; Анна is the source, so only Борис is
		// offered.
		ViewGroup choices = (ViewGroup) ((ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		assertEquals(1, choices.getChildCount());
		assertEquals("Борис", text(choices.getChildAt(0), R.id.name));
		choices.getChildAt(0).performClick();
		settle();
		// The forwarded position takes the source contact's display name and "@" before its own
		// name.
		assertEquals("Аня@Место 14", TestServer.history(me, boris).optJSONObject(0).optJSONObject("position").optString("name"));
		assertEquals(main.getString(R.string.checkin_forward_complete_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void pullingDownChecksEventsAndShowsTheNewOne() {
		TestServer.checkin(anna, me, 55.70, 37.60, "name", "Дом");
		MainActivity main = open(anna).get();
		assertEquals("Дом", text(page(main), R.id.address));
		// Only one checkin exists and it fills the bubble, so the list below shows its empty view.
		assertEquals(View.VISIBLE, page(main).findViewById(R.id.emptyView).getVisibility());
		// Added after opening, so the page learns of it only through the pull.
		TestServer.checkin(anna, me, 55.7539, 37.6208, "name", "Кафе");

		pull(main, true);
		settle();
		assertEquals("Кафе", text(page(main), R.id.address));
		assertEquals(2, rows(main).getChildCount());
		assertEquals("Дом", text(rows(main).getChildAt(1), R.id.name));
		assertEquals(View.GONE, page(main).findViewById(R.id.emptyView).getVisibility());
	}

	@Test
	public void invitedContactShowsInvitePanelThenRemind() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// A number with no account still becomes a contact; the returned list is searched by name
		// for its id, and vera stays 0 if no entry matches.
		JSONArray list = TestServer.addContact(me, "79160000009", "Вера");
		int vera = 0;
		for (int i = 0; i < list.length(); i++) {
			if ("Вера".equals(list.optJSONObject(i).optString("name"))) {
				vera = list.optJSONObject(i).optInt("id");
			}
		}
		ActivityController<MainActivity> controller = open(vera);
		MainActivity main = controller.get();
		View page = page(main);
		assertEquals(View.VISIBLE, page.findViewById(R.id.invite).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.inviteButton).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.inviteRemindButton).getVisibility());
		assertTrue(text(page, R.id.inviteText).contains("Вера"));

		// A contact without a device cannot be asked for a position, so the request ends in an
		// explanatory dialog.
		page.findViewById(R.id.requestButton).performClick();
		assertEquals(main.getString(R.string.contact_no_device_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		page.findViewById(R.id.inviteButton).performClick();
		assertEquals("smsto:+79160000009", shadowOf(main).getNextStartedActivity().getDataString());
		// Pausing and resuming stands in for the return from the SMS app, after which the page
		// should show the invite as sent, with its time and a remind button.
		controller.pause().resume();
		settle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.inviteRemindButton).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.sentTime).getVisibility());
		page.findViewById(R.id.inviteRemindButton).performClick();
		assertEquals("smsto:+79160000009", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void widgetShowsCachedContactAndOpensTheApp() throws Exception {
		TestServer.request(anna, me);
		TestServer.checkin(anna, me, 55.7539, 37.6208, "name", "Парк");
		// The widget is expected to read the local cache, so it is filled from the API before the
		// widget starts.
		for (ru.priveza.model.ContactInfo contact : App.getApiMgr(RuntimeEnvironment.getApplication()).getContacts()) {
			App.getAppCache(RuntimeEnvironment.getApplication()).putContact(contact);
		}

		// The contact id is set statically before the widget is built, since the widget reads it
		// during setup.
		WidgetActivity.setContactId(anna);
		WidgetActivity widget = Robolectric.buildActivity(WidgetActivity.class).setup().get();
		assertEquals("Аня", text(widget.findViewById(R.id.widget), R.id.contactName));
		assertEquals("Парк", text(widget.findViewById(R.id.widget), R.id.address));
		assertFalse(widget.findViewById(R.id.upperSpeechBubble).isClickable());

		// This tap should open the main screen on this contact with gotoCheckin set, and close the
		// widget.
		widget.findViewById(R.id.widget_in).performClick();
		Intent app = shadowOf(widget).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
		assertEquals(anna, app.getIntExtra("contactId", 0));
		assertTrue(app.getBooleanExtra("gotoCheckin", false));
		assertTrue(widget.isFinishing());
	}

	/** A drag down that goes on past the threshold closes the widget once, not on every move. */
	@Test
	public void swipeDownRunsItsCallbackOnce() {
		// A one-element array lets the lambda count calls.
		int[] runs = {0};
		TouchListener listener = new TouchListener(TouchListener.SWIPE_DOWN, () -> runs[0]++);
		View view = new View(RuntimeEnvironment.getApplication());
		// The first move already crosses the threshold at 140 pixels; the later move and the UP
		// must not fire the callback again.
		float[] ys = {10, 150, 200, 250};
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			listener.onTouch(view, MotionEvent.obtain(t, t + i * 20, action, 10, ys[i], 0));
		}
		assertEquals(1, runs[0]);
	}

	/** The viewer holds the bitmaps of the pages it shows, however often a page comes back. */
	@Test
	public void imageViewerPagesThroughPhotosWithItsCounter() throws Exception {
		String[] photos = new String[3];
		for (int i = 0; i < photos.length; i++) {
			File file = File.createTempFile("photo", ".png");
			file.deleteOnExit();
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
			photos[i] = "file://" + file.getPath();
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
				.putExtra(ImageViewerActivity.IMAGES, photos)
				.putExtra(ImageViewerActivity.INDEX, 1);
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.photo_pager);
		assertEquals("2 / 3", text(viewer.getWindow().getDecorView(), R.id.photo_count));
		loaded(pager);
		pager.setCurrentItem(2);
		assertEquals("3 / 3", text(viewer.getWindow().getDecorView(), R.id.photo_count));
		assertNotNull(viewer.findViewById(R.id.photo_view));
		// Jumps back without animation, then waits again, since pages brought back must load their
		// photos anew.
		pager.setCurrentItem(0, false);
		loaded(pager);
		// Reads the private field "images"; its non-null entries must equal the pages still
		// attached, so bitmaps of dropped pages are not kept.
		List<Bitmap> held = ReflectionHelpers.getField(viewer, "images");
		assertEquals(pager.getChildCount(), held.size() - Collections.frequency(held, null));
		// The back button should finish the viewer.
		viewer.findViewById(R.id.back_button).performClick();
		assertTrue(viewer.isFinishing());
	}
}
