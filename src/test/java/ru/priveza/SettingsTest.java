package ru.priveza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.priveza.dao.AutoReplyMgr;
import ru.priveza.dao.Settings;
import ru.priveza.model.UserInfo;
import ru.priveza.tracking.LocationMgr;
import ru.priveza.ui.activity.AboutActivity;
import ru.priveza.ui.activity.AutoReplyActivity;
import ru.priveza.ui.activity.BillingActivity;
import ru.priveza.ui.activity.CallNotificationActivity;
import ru.priveza.ui.activity.JavaScriptSupport;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.ui.activity.SettingsActivity;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.activity.WebViewActivity;
import ru.priveza.ui.activity.start.GoalActivity;
import ru.priveza.ui.activity.start.KidActivateActivity;
import ru.priveza.ui.activity.start.KidChooseActivity;
import ru.priveza.utils.billing.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, support pages and the paid features, against the stub server and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The phone book of MainScreenTest, where a number lookup finds the robot. */
	public static class Phones extends MainScreenTest.PhoneBook {
		/**
		 * Only phone_lookup queries are answered here, with one row of id 7 and name Робот;
		 * MatrixCursor.addRow throws unless the projection has exactly two columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (!uri.toString().contains("phone_lookup")) return super.query(uri, projection, selection, args, order);
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[]{7, "Робот"});
			return cursor;
		}
	}

	App app;
	int me;
	int anna;

	@Before
	public void setUp() {
		TestServer.start();
		IabHelper.setTestPurchase(false);
		app = (App) RuntimeEnvironment.getApplication();
		// Settings are cleared before login, so what login stores survives while anything left by
		// an earlier test is gone.
		Settings.getInstance().removeAllSettings();
		// Registered under the contacts authority, so the app's phone book and lookup queries
		// reach Phones.
		Robolectric.buildContentProvider(Phones.class).create(ContactsContract.AUTHORITY);
		me = TestServer.login("79161234567", "Иван");
		anna = TestServer.createUser("79160000001", "Анна").optInt("id");
		TestServer.addContact(me, anna, "Аня");
	}

	static <T extends Activity> T open(Activity from, Class<T> expected) {
		return SignUpTest.next(from, expected);
	}

	/**
	 * ProgressDialog is an AlertDialog subclass and is excluded, as is a dialog no longer showing;
	 * null in those cases lets callers poll for the next real alert.
	 */
	private static AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/**
	 * Needs an alert on screen, since alert() returns null otherwise and the call throws; the
	 * looper run lets the click's effects happen before the test goes on.
	 */
	private static void press(int button) {
		alert().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Runs the BillingActivity that from started, presses OK on its alert if one shows, and hands the result back. */
	private int pay(Activity from) throws Exception {
		// Takes the next activity started for a result, so each call consumes one payment request.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(BillingActivity.class.getName(), request.intent.getComponent().getClassName());
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, request.intent).setup().get();
		// BillingActivity either finishes at once or shows an alert first; pressing its neutral
		// button dismisses that alert so the activity finishes.
		PhoneTest.waitFor(() -> billing.isFinishing() || alert() != null, 10000);
		if (!billing.isFinishing()) {
			press(DialogInterface.BUTTON_NEUTRAL);
		}
		int result = shadowOf(billing).getResultCode();
		// The result goes back to the starting screen as onActivityResult for the same intent,
		// with no data.
		shadowOf(from).receiveResult(request.intent, result, null);
		return result;
	}

	/** Chooses the first offer of the PayDialog on screen, then pays. */
	private int payFirstOffer(Activity from) throws Exception {
		// button1 in the PayDialog is its first offer.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		return pay(from);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsResetAndLogout() throws Exception {
		MainActivity main = SignUpTest.start(MainActivity.class);
		main.findViewById(R.id.settings).performClick();
		SettingsActivity settings = open(main, SettingsActivity.class);
		// The number shown comes from the phone the login used.
		assertTrue(text(settings, R.id.number).contains("916"));
		assertEquals("1.0", text(settings, R.id.version));

		settings.findViewById(R.id.autoreply).performClick();
		assertEquals(AutoReplyActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.terms).performClick();
		assertEquals(app.getString(R.string.terms_url), shadowOf(settings).getNextStartedActivity().getStringExtra("url"));

		settings.findViewById(R.id.reset).performClick();
		((CheckBox) alert().findViewById(R.id.profile)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		PhoneTest.waitFor(() -> alert() != null && app.getString(R.string.reset_completed).equals(shadowOf(alert()).getMessage().toString()), 10000);
		JSONObject user = TestServer.call("GET", "/api/v1/users/me", "accessToken", Settings.getInstance().getAccessToken());
		assertTrue(user.toString(), user.optJSONObject("data").isNull("name"));
		press(DialogInterface.BUTTON_POSITIVE);

		settings.findViewById(R.id.exit).performClick();
		// Confirming the exit logs out and returns to StartActivity.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(Settings.getInstance().isAuthenticated());
		assertEquals(StartActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutAndWebPageBridge() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String url = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl();
		// The about page is loaded with the access token in its URL.
		assertTrue(url, url.contains("accessToken=" + Settings.getInstance().getAccessToken()));

		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("url", "https://where-now.example/apps/m")).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		JavaScriptSupport js = (JavaScriptSupport) shadowOf(web).getJavascriptInterface("Android");
		// Item 1 of the choice runs its paired script, so picking "Год" loads javascript:buy(12).
		js.chooseDialog("Срок", new String[]{"Месяц", "Год"}, new String[]{"buy(1)", "buy(12)"});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("javascript:buy(12)", shadowOf(web).getLastLoadedUrl());

		js.purchase("ru.priveza.app.maps.subs.month.1");
		assertEquals(BillingActivity.RESULT_FAIL, pay(page));
	}

	@Test
	public void purchaseTheServerDoesNotConfirmUnlocksNothing() throws Exception {
		IabHelper.setTestPurchase(true);
		KidActivateActivity kid = Robolectric.buildActivity(KidActivateActivity.class).setup().get();
		kid.findViewById(R.id.activate).performClick();
		int result = payFirstOffer(kid);
		assertNotEquals(BillingActivity.RESULT_SUCCESS, result);
		// Runs main-looper work scheduled up to 3 s ahead, so any delayed activation would have
		// happened before the check.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(Settings.getInstance().getBoolean("kid.activated"));
	}

	@Test
	public void autoReplyUnpaidStaysOff() throws Exception {
		// The contacts are cached first, since auto-reply works from the cached list.
		App.getAppCache(app).putContacts(app.getApiMgr().getContacts());
		AutoReplyActivity reply = Robolectric.buildActivity(AutoReplyActivity.class).setup().get();
		reply.findViewById(R.id.locationSwitchPanel).performClick();
		assertEquals(BillingActivity.RESULT_FAIL, payFirstOffer(reply));
		assertFalse(new AutoReplyMgr(app).isLocationEnabled());
	}

	/** Switched on unpaid, call notify is locked: its banner opens payment, which the stand-in refuses; once paid, the banner goes. */
	@Test
	public void callNotifyLockedUntilPaidThenTestCall() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool()); // the test call waits 15 s in a task
		CallNotificationActivity call = Robolectric.buildActivity(CallNotificationActivity.class).setup().get();
		// The robot's name comes from the Phones lookup row.
		assertEquals(app.getString(R.string.call_notify_in_contacts, "Робот"), text(call, R.id.numberDetail));
		call.findViewById(R.id.callNotifySwitch).performClick();
		// Switching on while unpaid turns the setting on but shows the locked banner.
		PhoneTest.waitFor(() -> call.findViewById(R.id.locked).getVisibility() == View.VISIBLE, 10000);
		assertTrue(Settings.getInstance().isCallNotifyEnabled());
		call.findViewById(R.id.locked).performClick();
		// Confirms the dialog the banner opens, which starts the payment that pay then runs.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(BillingActivity.RESULT_FAIL, pay(call));
		assertTrue(Settings.getInstance().isCallNotifyLocked());

		call.findViewById(R.id.locked).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		TestServer.purchase(me, CallNotificationActivity.SKU_3_MONTH);
		IabHelper.setTestPurchase(true);
		assertEquals(BillingActivity.RESULT_SUCCESS, pay(call));
		PhoneTest.waitFor(() -> !Settings.getInstance().isCallNotifyLocked(), 10000);
		assertEquals(View.GONE, call.findViewById(R.id.locked).getVisibility());
		assertEquals(app.getString(R.string.call_notify_on), text(call, R.id.switchLabel));
		assertEquals(app.getString(R.string.call_notify_active_to_months, "3"), text(call, R.id.activeLabel));
		call.findViewById(R.id.test).performClick();
		// The test call waits 15 s in its task before the server records the call.
		PhoneTest.waitFor(() -> TestServer.calls(me).length() == 1, 10000);
	}

	@Test
	public void callNotifyPeriodRoundsToWeeks() {
		UserInfo user = Settings.getInstance().getCurrentUser();
		user.setCallNotify(true);
		// 13 days and 1 hour ahead is about 1.86 weeks, which the label rounds to 2 weeks.
		user.setCallNotifyActiveTo(System.currentTimeMillis() + 13 * 24 * 3600 * 1000L + 3600 * 1000L);
		Settings.getInstance().setCurrentUser(user);
		CallNotificationActivity call = Robolectric.buildActivity(CallNotificationActivity.class).setup().get();
		assertEquals(app.getString(R.string.call_notify_active_to_weeks, 2), text(call, R.id.activeLabel));
	}

	/** Opened with no active contact, settings hide call notify; once Аня is among the contacts, a return shows it again. */
	@Test
	public void callNotifyItemShowsOnceAContactIsActive() throws Exception {
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		// With no contact cached yet, the call-notify item is hidden.
		assertEquals(View.GONE, settings.get().findViewById(R.id.callNotify).getVisibility());
		App.getAppCache(app).putContacts(app.getApiMgr().getContacts());
		// Pausing and resuming makes settings look at the cache again, and Аня is now in it.
		settings.pause().resume();
		assertEquals(View.VISIBLE, settings.get().findViewById(R.id.callNotify).getVisibility());
		assertEquals(View.VISIBLE, settings.get().findViewById(R.id.callNotifyDivider).getVisibility());
	}

	/** Paid, with Аня trusted: her "where are you?" push is answered with the device's fix; Борис, not trusted, gets nothing. */
	@Test
	public void autoReplyPaidAnswersTrustedContactsRequest() throws Exception {
		// LocationMgr is reset so it reads this test's GPS fix at 55.7540, which the auto-reply
		// then sends.
		ReflectionHelpers.setStaticField(LocationMgr.class, "instance", null);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(PhoneTest.fix(55.7540, 37.6210));
		App.getAppCache(app).putContacts(app.getApiMgr().getContacts());
		AutoReplyActivity reply = Robolectric.buildActivity(AutoReplyActivity.class).setup().get();
		reply.findViewById(R.id.locationSwitchPanel).performClick();
		TestServer.purchase(me, AutoReplyActivity.SKU_1_MONTH);
		IabHelper.setTestPurchase(true);
		assertEquals(BillingActivity.RESULT_SUCCESS, payFirstOffer(reply));
		PhoneTest.waitFor(() -> alert() != null && alert().findViewById(R.id.checkbox) != null, 10000);
		((android.view.View) alert().findViewById(R.id.checkbox).getParent()).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		AutoReplyMgr mgr = new AutoReplyMgr(app);
		assertTrue(mgr.isLocationEnabled());
		assertEquals("[" + anna + "]", mgr.getTrustedContacts().toString());
		assertEquals("Аня", text(reply, R.id.contactsDetail));
		// The auto-reply settings are marked as changed.
		assertTrue(mgr.isChanged());

		int boris = TestServer.createUser("79160000002", "Борис").optInt("id");
		TestServer.addContact(me, boris, "Борис");
		// Борис is not trusted, so his request only brings a notification and no reply.
		TestServer.request(boris, me);
		PhoneTest.push(me);
		PhoneTest.waitFor(() -> PhoneTest.notification(boris) != null, 10000);
		TestServer.request(anna, me);
		PhoneTest.push(me);
		// Аня's history grows to 2 entries, the request and the automatic check-in carrying the
		// fix.
		PhoneTest.waitFor(() -> TestServer.history(me, anna).length() == 2, 30000);
		assertTrue(TestServer.history(me, anna).toString().contains("55.754"));
		// Борис's history holds only his request.
		assertEquals(1, TestServer.history(me, boris).length());
	}

	@Test
	public void kidModeFromGoalThroughPaymentToMainScreen() throws Exception {
		GoalActivity goal = Robolectric.buildActivity(GoalActivity.class).setup().get();
		goal.findViewById(R.id.kidButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Row 2 of the phone book becomes the parent number shown on the activation screen.
		pick(goal, "2");
		PhoneTest.waitFor(goal::isFinishing, 10000);
		KidActivateActivity kid = open(goal, KidActivateActivity.class);
		assertEquals("Номер родителя: +79161234567", text(kid, R.id.footer_label));

		kid.findViewById(R.id.activate).performClick();
		TestServer.purchase(me, KidActivateActivity.SKU_1_MONTH);
		IabHelper.setTestPurchase(true);
		assertEquals(BillingActivity.RESULT_SUCCESS, payFirstOffer(kid));
		// Runs main-looper work scheduled up to 3 s ahead, so the activation that follows the
		// payment has completed.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(Settings.getInstance().getBoolean("kid.activated"));
		assertEquals(StartActivity.class.getName(), shadowOf(kid).getNextStartedActivity().getComponent().getClassName());

		// A fresh activation screen, once kid mode is active, goes straight on to choosing
		// contacts.
		KidChooseActivity choose = open(Robolectric.buildActivity(KidActivateActivity.class).setup().get(), KidChooseActivity.class);
		choose.findViewById(R.id.add).performClick();
		// Row 1 of the phone book belongs to anna, so her id goes on as contactId.
		pick(choose, "1");
		PhoneTest.waitFor(choose::isFinishing, 10000);
		assertEquals(anna, shadowOf(choose).getNextStartedActivity().getIntExtra("contactId", 0));
	}

	/**
	 * Answers the screen's ACTION_PICK with a phone-data URI whose last segment is the row given.
	 */
	private static void pick(Activity activity, String phoneRow) {
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneRow)));
	}

	@Test
	public void positionSmsFromContactIsCheckedIn() throws Exception {
		App.getAppCache(app).putContacts(app.getApiMgr().getContacts());
		// A maps link with q=lat,lng is taken as the position.
		app.sendBroadcast(SignUpTest.sms("79160000001", "Я тут http://maps.google.com/?q=55.7539,37.6208"));
		PhoneTest.waitFor(() -> TestServer.history(me, anna).length() == 1, 10000);
		// The Navitel format gives N and E degrees, and the text after <N> becomes the comment,
		// here "У метро".
		app.sendBroadcast(SignUpTest.sms("79160000001", "<NavitelLoc>N55.7601° E37.6101°<N>У метро"));
		PhoneTest.waitFor(() -> TestServer.history(me, anna).length() == 2, 10000);
		// A W longitude is stored as negative, so W70.6693 becomes -70.6693, and the negative
		// latitude is kept as -33.8688.
		app.sendBroadcast(SignUpTest.sms("79160000001", "Я тут http://maps.google.com/?q=-33.8688,W70.6693"));
		PhoneTest.waitFor(() -> TestServer.history(me, anna).length() == 3, 10000);
		String history = TestServer.history(me, anna).toString();
		assertTrue(history, history.contains("55.7539") && history.contains("У метро"));
		assertTrue(history, history.contains("-33.8688") && history.contains("-70.6693"));
	}

	@Test
	public void newerServerVersionAsksToUpdateAndTellsOfNoConnection() {
		// Version code 2 is newer than the app's own, so opening a screen asks to update.
		Settings.getInstance().setServerVersionCode(2);
		// From here an intent that resolves to no activity makes startActivity throw.
		shadowOf(app).checkActivities(true);
		// No active network, so accepting the update shows the no-connection toast.
		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<GoalActivity> goal = Robolectric.buildActivity(GoalActivity.class).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog first = alert();
		assertEquals(app.getString(R.string.update_found), shadowOf(first).getMessage().toString());
		goal.recreate(); // the phone turns: the new screen asks on its own window
		ShadowLooper.idleMainLooper();
		// The recreated activity shows a dialog of its own, not the one from before.
		assertNotSame(first, alert());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}
}
