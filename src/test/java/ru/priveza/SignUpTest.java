/*
 * Drives the app's sign-up screens in Robolectric against the local stub server, from the welcome
 * screen through phone entry and the SMS code to the first-run wizard. Every test starts the
 * server through TestServer.start, which also stops the previous test's background jobs and resets
 * server state. Settings is wiped before and after each test because it outlives each test's
 * application. Screens are chained by taking the intent an activity started and building that
 * activity from it with next or start, and dialogs are answered through ShadowAlertDialog.
 * Background work is awaited with PhoneTest.waitFor time limits, and timers are driven by idling
 * the main looper or shifting the server clock.
 */
package ru.priveza;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.priveza.dao.Settings;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.ui.activity.EnterCodeActivity;
import ru.priveza.ui.activity.EnterPhoneActivity;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.ui.activity.ProfileActivity;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.activity.UserInfoActivity;
import ru.priveza.ui.activity.WebViewActivity;
import ru.priveza.ui.activity.WelcomeActivity;
import ru.priveza.ui.activity.start.WizardFinishActivity;
import ru.priveza.ui.activity.start.WizardLocationActivity;
import ru.priveza.ui.activity.start.WizardPushActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up from StartActivity: welcome, phone number, SMS code, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	/**
	 * Typed as the number and used as the key for TestServer.smsCode; phoneAndSmsCodeSignIn
	 * expects the stored msisdn to equal it exactly.
	 */
	static final String PHONE = "79161234567";

	/**
	 * The per-test application, cast to App, used for broadcasts, system services and the API
	 * manager.
	 */
	App app;

	@Before
	public void setUp() {
		// The server comes first: start ends the previous test's App jobs, which act on the shared
		// Settings, before those settings are wiped below.
		TestServer.start();
		app = (App) RuntimeEnvironment.getApplication();
		// Settings outlives the application Robolectric makes for each test: a fresh install starts empty.
		Settings.getInstance().removeAllSettings();
	}

	@After
	public void tearDown() {
		// Wiped again so that tests which do not clear Settings themselves begin from nothing left
		// by this class.
		Settings.getInstance().removeAllSettings();
	}

	/** The screen StartActivity (or another screen) opened next, created and shown. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Takes the intent off the started-activity queue, so a second call sees the following one
		// or null; a null here fails the test at the next line.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The target is built from that same intent, so its extras reach it, and setup runs it
		// through to resumed and visible.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * Builds StartActivity on an empty queue and returns the screen it routed to, checked to be of
	 * the expected class.
	 */
	static <T extends Activity> T start(Class<T> expected) {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
		return next(Robolectric.buildActivity(StartActivity.class).setup().get(), expected);
	}

	/** An incoming SMS as the radio hands it on: a GSM SMS-DELIVER PDU (UCS-2 text) in an ordered SMS_RECEIVED. */
	static Intent sms(String from, String text) {
		// The PDU is assembled byte by byte; write(int) keeps only the low 8 bits of each value.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// A zero first byte leaves out the service-centre address; the next byte marks the message
		// as a deliver.
		pdu.write(0);
		pdu.write(4);
		// The sender length counts digits, not bytes: "1234" gives 4.
		pdu.write(from.length());
		pdu.write(0x81);
		// Digits go two to a byte, so an odd count is padded with F: "123" becomes "123F".
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is stored low digit first: "12" is read as hex "21", giving 0x21, and "3F"
			// gives 0xF3.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// Protocol identifier zero, then data coding 8, which declares UCS-2 and is why the text
		// is encoded as UTF-16BE below.
		pdu.write(0);
		pdu.write(8);
		// Seven fixed bytes fill the field the format puts before the text length.
		pdu.write(new byte[]{0x41, 0x50, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The length is one byte counting bytes, two per character here, so a text must stay
		// within 255 bytes to be stated correctly.
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		// One PDU wrapped in the pdus array extra, the shape an SMS_RECEIVED receiver reads.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()});
	}

	/** What the phone's task list tells SMSReceiver: the code screen is in front. */
	static void codeScreenInFront(Context context) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context, EnterCodeActivity.class);
		// Replaces the shadow ActivityManager's running-task list with this one task, whose only
		// filled field is its top activity.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Depth-first search from view for the first TextView whose whole text equals text; returns
	 * what performClick returns, or false when nothing matched.
	 */
	static boolean clickText(View view, String text) {
		// Visibility is not checked, and a match whose click returns false lets the search go on
		// to the following views.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** A network fix of the given accuracy, taken now. */
	static Location networkFix(float accuracy) {
		// A network-provider fix whose accuracy, in metres, is what the tests vary: 20 completes
		// the location step, 500 ends in the failure alert.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Enters a number on the phone screen and confirms it in the dialog that repeats it. */
	static void sendPhone(EnterPhoneActivity phone, String number) {
		((EditText) phone.findViewById(R.id.phoneNumber)).setText(number);
		phone.findViewById(R.id.okButton).performClick();
		// The confirmation is the latest alert dialog only when the number passed the screen's
		// checks; an empty number shows the refusal dialog instead, which is why
		// phoneEntryRefusals does not use this helper for it.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The welcome screen opens the terms page in a WebView and then phone entry; Start then skips it. */
	@Test
	public void welcomeOpensTermsThenPhoneEntry() {
		// Settings are empty, so Start routes to the welcome screen.
		WelcomeActivity welcome = start(WelcomeActivity.class);
		// Finds the terms link by its text anywhere in the window rather than by id.
		clickText(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_terms));
		WebViewActivity web = next(welcome, WebViewActivity.class);
		// The shadow WebView records the last URL given to it, which must be the terms URL
		// resource.
		assertEquals(welcome.getString(R.string.terms_url), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(welcome.getString(R.string.welcome_terms), web.getTitle().toString());

		welcome.findViewById(R.id.continueButton).performClick();
		next(welcome, EnterPhoneActivity.class);
		// Continuing finishes the welcome screen as well as opening phone entry.
		assertTrue(welcome.isFinishing());
		// A new StartActivity now goes straight to phone entry, which checks that continuing
		// recorded the welcome as done.
		start(EnterPhoneActivity.class);
	}

	/**
	 * The number goes to the server, its code comes back as an SMS (only an allowed sender's counts: another's is
	 * reported by its sender, not its text), and the new user is signed in; the code screen, made anew when the phone
	 * turns, opens the start screen once.
	 */
	@Test
	public void phoneAndSmsCodeSignIn() throws Exception {
		// Marks the welcome as seen, so Start routes to phone entry.
		Settings.getInstance().setWelcomeCompleted();
		EnterPhoneActivity phone = start(EnterPhoneActivity.class);
		assertTrue(phone.findViewById(R.id.phoneNumber).isShown());
		// Before a number is sent only the input is shown; the msisdn and showInfo views stay
		// hidden.
		assertFalse(phone.findViewById(R.id.msisdn).isShown() || phone.findViewById(R.id.showInfo).isShown());
		sendPhone(phone, PHONE);
		// The request runs in the background; peek leaves the intent queued for the next line to
		// take.
		PhoneTest.waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null, 10000);
		// recreate rebuilds the code screen as a turn of the phone would, so the rest checks that
		// the new instance still signs in and opens Start once.
		EnterCodeActivity code = Robolectric.buildActivity(EnterCodeActivity.class, shadowOf(phone).getNextStartedActivity()).setup().recreate().get();
		// The code the server issued for the number, read back over HTTP.
		String sent = TestServer.smsCode(PHONE);

		// A thread-safe list, because the report sender and the test's polling may run on
		// different threads.
		List<String> reports = new CopyOnWriteArrayList<>();
		// Each ACRA report is captured as its stack-trace text instead of being sent.
		ACRA.getErrorReporter().setReportSender(report -> reports.add(report.getProperty(ReportField.STACK_TRACE)));
		// Static state in AndroidUtils outlives each test, so lastAcraSent is set to zero so that
		// every run starts from the same value.
		ReflectionHelpers.setStaticField(AndroidUtils.class, "lastAcraSent", 0L);
		codeScreenInFront(app);
		// 1234 is not among allowed_sender_ids, so this SMS must be ignored, with only its sender
		// reported.
		app.sendOrderedBroadcast(sms("1234", "Ваш код: " + sent), null);
		// Three seconds of main-looper time for the receiver to act; the user must still be signed
		// out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(!Settings.getInstance().isAuthenticated());
		// The report names the refused sender but must not carry the message text holding the
		// code.
		PhoneTest.waitFor(() -> reports.toString().contains("SenderId not allowed: 1234"), 10000);
		assertFalse(reports.toString().contains("Ваш код"));
		// The second entry of the comma-separated allowed senders, so the resource needs at least
		// two; this SMS carries the same code.
		app.sendOrderedBroadcast(sms(app.getString(R.string.allowed_sender_ids).split(",")[1], "Ваш код: " + sent), null);
		// Signing in ends with the code screen starting another activity, allowed up to 15 s.
		PhoneTest.waitFor(() -> shadowOf(code).peekNextStartedActivity() != null, 15000);
		assertTrue(Settings.getInstance().isAuthenticated());
		// The stored number equals the typed one, digits unchanged.
		assertEquals(PHONE, Settings.getInstance().getMsisdn());
		Thread.sleep(3000); // room for the wait of the screen before the turn to open it a second time
		ShadowLooper.idleMainLooper();
		// Taking the first intent and then peeking null shows Start was opened once, not once per
		// code-screen instance.
		assertEquals(StartActivity.class.getName(), shadowOf(code).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(code).peekNextStartedActivity());
		// A new user with no profile is routed by Start to UserInfoActivity.
		start(UserInfoActivity.class);
	}

	/** A wrong code typed by hand is refused with the attempts left; once expired, back to phone entry. */
	@Test
	public void wrongCodeShowsAttemptsLeft() throws Exception {
		Settings.getInstance().setWelcomeCompleted();
		EnterPhoneActivity phone = start(EnterPhoneActivity.class);
		sendPhone(phone, PHONE);
		PhoneTest.waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null, 10000);
		EnterCodeActivity code = next(phone, EnterCodeActivity.class);
		// Any code other than the issued one: "111" if the server issued "000", else "000".
		String wrong = TestServer.smsCode(PHONE).equals("000") ? "111" : "000";

		((EditText) code.findViewById(R.id.codeEdit)).setText(wrong);
		// Typing alone sends the code; the refusal toast states 2 attempts left after this first
		// wrong one.
		String expected = code.getString(R.string.enter_code_error_wrong_code, 2);
		PhoneTest.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(!Settings.getInstance().isAuthenticated());

		// Six minutes on the server clock put the code past its 5-minute life, so the same wrong
		// code now gets the expired answer.
		TestServer.shiftClock(6 * 60 * 1000);
		((EditText) code.findViewById(R.id.codeEdit)).setText(wrong);
		String expired = code.getString(R.string.enter_code_error_expired);
		// Prefixing "" turns the CharSequence message, or a missing one, into a String to compare.
		PhoneTest.waitFor(() -> expired.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000);
		// OK on the expired dialog leads back to phone entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		next(code, EnterPhoneActivity.class);
	}

	/** The newer code screen: a typed code goes to this app alone and signs in; OK on the contacts question returns at once, the bar fills after. */
	@Test
	public void newerCodeScreenSignsInWithTypedCode() throws Exception {
		// Requests a code directly and stores the candidate number and send time in Settings
		// before the newer code screen is built, in place of the phone-entry step.
		App.getApiMgr(app).sendCode(PHONE);
		Settings.getInstance().setCandidateMsisdn(PHONE);
		Settings.getInstance().setRegistrationCodeSendTime();
		// The start-package EnterCodeActivity, named in full because the ui.activity one is
		// imported under the same simple name.
		Activity code = Robolectric.buildActivity(ru.priveza.ui.activity.start.EnterCodeActivity.class).setup().get();
		((EditText) code.findViewById(R.id.codeEdit)).setText(TestServer.smsCode(PHONE));
		String question = code.getString(R.string.contacts_access_message);
		// The contacts question appears only after sign-in, hence the null check before reading
		// its message.
		PhoneTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& question.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 15000);
		assertTrue(Settings.getInstance().isAuthenticated());
		// No AUTH_SMS broadcast was sent and no AuthCodeReceiver was registered, so the typed code
		// never left the app.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			assertNotEquals("ru.priveza.intent.action.AUTH_SMS", i.getAction());
		}
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(w.broadcastReceiver instanceof ru.priveza.ui.activity.start.EnterCodeActivity.AuthCodeReceiver);
		}

		// OK returns at once: nothing is started right after it, and Start opens only later.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(code).peekNextStartedActivity());
		PhoneTest.waitFor(() -> shadowOf(code).peekNextStartedActivity() != null, 15000);
		next(code, StartActivity.class);
	}

	/** Refusals: an empty number is refused before sending; a second request within a minute gets 1701's message. */
	@Test
	public void phoneEntryRefusals() throws Exception {
		Settings.getInstance().setWelcomeCompleted();
		EnterPhoneActivity phone = start(EnterPhoneActivity.class);
		((EditText) phone.findViewById(R.id.phoneNumber)).setText("");
		// An empty number is refused on the spot with a dialog, before any request.
		phone.findViewById(R.id.okButton).performClick();
		assertEquals(phone.getString(R.string.enter_phone_wrong_number), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowLooper.idleMainLooper();
		// No code was issued, as the server holds none for the number.
		assertNull(TestServer.smsCode(PHONE));

		// A first code sent directly, so the screen's request for the same number within the
		// minute is refused.
		App.getApiMgr(app).sendCode(PHONE);
		sendPhone(phone, PHONE);
		String expected = phone.getString(R.string.enter_phone_error_already_sent);
		PhoneTest.waitFor(() -> expected.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000);
		// Refused, the screen starts nothing.
		assertNull(shadowOf(phone).peekNextStartedActivity());
	}

	/** A user with no name fills the profile, then the wizard runs and ends on the main screen. */
	@Test
	public void profileThenWizardThenMainScreen() throws Exception {
		// Registers the PhoneBook provider under the contacts authority, so the picked contact's
		// URI later resolves.
		Robolectric.buildContentProvider(MainScreenTest.PhoneBook.class).create(ContactsContract.AUTHORITY);
		Settings.getInstance().setWelcomeCompleted();
		// A signed-in user with no name, made without the SMS flow; Start then routes to
		// UserInfoActivity.
		int me = TestServer.login(PHONE, null);
		UserInfoActivity info = start(UserInfoActivity.class);
		// Waits until the app has loaded the server's user as the current one before editing the
		// name.
		PhoneTest.waitFor(() -> Settings.getInstance().getCurrentUser().getId() == me, 10000);
		((EditText) info.findViewById(R.id.nameField)).setText("Иван");
		info.findViewById(R.id.save).performClick();
		PhoneTest.waitFor(() -> shadowOf(info).peekNextStartedActivity() != null, 10000);
		// The saved name is checked on the server itself, read with the app's own access token.
		assertEquals("Иван", TestServer.call("GET", "/api/v1/users/me", "accessToken", Settings.getInstance().getAccessToken()).getJSONObject("data").getString("name"));
		next(info, StartActivity.class);

		// 1: the robot answers a request with a push, which counts though it comes while the screen is left for a moment
		while (shadowOf(app).getNextStartedActivity() != null) ;
		Intent toPush = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(WizardPushActivity.class.getName(), toPush.getComponent().getClassName());
		ActivityController<WizardPushActivity> pushScreen = Robolectric.buildActivity(WizardPushActivity.class, toPush).setup();
		WizardPushActivity push = pushScreen.get();
		// One second of main-looper time before pressing the button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		push.findViewById(R.id.button).performClick();
		PhoneTest.waitFor(() -> TestServer.lastPush(me) != null, 15000);
		// The screen is paused and stopped before the push arrives and resumed after, so
		// completion must survive the screen being left.
		pushScreen.pause().stop();
		PhoneTest.push(me);
		ShadowLooper.idleMainLooper();
		pushScreen.restart().start().resume();
		PhoneTest.waitFor(() -> push.findViewById(R.id.messageComplete).getVisibility() == View.VISIBLE, 10000);
		Thread.sleep(2000); // the request task ends after the push
		// After the request task's end has run, the complete message is still shown.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, push.findViewById(R.id.messageComplete).getVisibility());
		push.findViewById(R.id.button).performClick();

		// 2: a fresh, accurate fix
		WizardLocationActivity location = next(push, WizardLocationActivity.class);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Network provider and Wi-Fi are turned on before the step's button is pressed.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		location.findViewById(R.id.button).performClick();
		// A 20 m fix, then 11 s of looper time, is enough to complete the step.
		shadowOf(lm).simulateLocation(networkFix(20));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.VISIBLE, location.findViewById(R.id.completeLabel).getVisibility());
		location.findViewById(R.id.button).performClick();
		// The dialog after the step is answered with its negative button, which goes on to the
		// profile.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		// 3: the profile again, 4: the first contact from the phone book
		ProfileActivity profile = next(location, ProfileActivity.class);
		// The profile step's button is shown because a name is already set.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.button).getVisibility());
		profile.findViewById(R.id.button).performClick();
		WizardFinishActivity finish = next(profile, WizardFinishActivity.class);
		finish.findViewById(R.id.button).performClick();
		// Confirming the dialog leads to a contact pick started for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent pick = shadowOf(finish).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick returns the data row with id 1, the first phone-book entry.
		shadowOf(finish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
		// The wizard is finished in the background, so this waits for the flag.
		PhoneTest.waitFor(() -> Settings.getInstance().isWizardCompleted(), 10000);
		finish.findViewById(R.id.button).performClick();
		next(finish, StartActivity.class);

		// With the wizard done, Start routes to MainActivity with a contactId extra.
		Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The trailing comma makes the match whole: contactId 5 matches "id":5, but not "id":51,;
		// a missing extra reads as 0.
		assertTrue(TestServer.contacts(me).toString().contains("\"id\":" + main.getIntExtra("contactId", 0) + ","));
	}

	/** The location step ends once: a fix found late completes it without the failure alert; with none, the alert's retry ends in the second failure alone. */
	@Test
	public void locationStepEndsOnce() {
		// Provider and Wi-Fi on for both halves of the test.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		WizardLocationActivity found = Robolectric.buildActivity(WizardLocationActivity.class).setup().get();
		found.findViewById(R.id.button).performClick();
		// Posted on the main looper, so it fires only once looper time is idled past 16 s.
		new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(lm).simulateLocation(networkFix(20)), 16000); // found at the 20 s poll
		// 28 s cover the late fix and the step's end; no dialog may have been shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
		assertEquals(View.VISIBLE, found.findViewById(R.id.completeLabel).getVisibility());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		WizardLocationActivity lost = Robolectric.buildActivity(WizardLocationActivity.class).setup().get();
		// A 500 m fix is given before the press and does not complete the step.
		shadowOf(lm).simulateLocation(networkFix(500));
		lost.findViewById(R.id.button).performClick();
		// 26 s reach the first failure alert; its positive button retries, and another 26 s reach
		// the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
		// The first half showed no dialog, so both counted belong to this screen: the first alert
		// and the second-failure one, nothing more.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(lost.getString(R.string.wizard_location_alert_second_fail_message), "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.VISIBLE, lost.findViewById(R.id.failLabel).getVisibility());
	}
}
