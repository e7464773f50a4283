/*
 * Robolectric tests of the main screen's contact list and the older ContactListActivity, run
 * against the stub TestServer and a fake phone book. setUp resets the Settings singleton, starts
 * the server, sends AsyncTask work to a paused executor and registers PhoneBook under the contacts
 * authority. It then logs a user in with one contact. Tests open screens through openMain, which
 * goes through StartActivity as a real start would, and call settle to run background tasks and
 * their main-thread posts until none remain. Assertions read list rows by their ContactInfo tags,
 * the server's contact names, toasts, dialogs and started intents.
 */
package ru.priveza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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

import ru.priveza.dao.Settings;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.activity.AboutActivity;
import ru.priveza.ui.activity.ContactListActivity;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.ui.activity.MarkListActivity;
import ru.priveza.ui.activity.SettingsActivity;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.activity.UserInfoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's contact list (ContactListFragment) and the old ContactListActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** The phone book: rows of contact id, name, number; a picked row is .../phones/{id}. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Each row is contact id, display name and number. Row 3 uses a different number format,
		 * and row 4 has a short number that the add-contact test expects to be refused.
		 */
		static String[][] rows = {{"1", "Анна", "+7 916 000-00-01"}, {"2", "Борис", "+7 916 000-00-02"},
				{"3", "Гена", "8 (916) 000-00-03"}, {"4", "Коротыш", "12345"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has exactly the requested columns, so whatever projection the app asks
			// for gets a value in each.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows) {
				// A uri ending in digits selects the one row with that id, as a picked
				// .../phones/{id} result does; any other last segment, such as the whole phones
				// table, returns every row.
				if (uri.getLastPathSegment().equals(row[0]) || !uri.getLastPathSegment().matches("\\d+")) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						// NUMBER gets the number and DISPLAY_NAME the name; every other column,
						// the id column among them, gets the id string.
						values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[2]
								: projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? row[1] : row[0];
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		/**
		 * The provider holds no state and writes nothing: onCreate succeeds, and getType, insert,
		 * delete and update do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * AsyncTasks queue here and run only when settle calls runAll, so each test decides when the
	 * app's server calls happen.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private int me;
	private int anna;

	@Before
	public void setUp() throws Exception {
		// Settings is a process singleton: each test's app starts with its own preferences
		java.lang.reflect.Field instance = Settings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Settings.createInstance(RuntimeEnvironment.getApplication());
		TestServer.start();
		// This has to come before any screen is built, so that every AsyncTask the app starts
		// lands in tasks.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Registers PhoneBook as the contacts provider, so both picker results and phone-book sync
		// query it.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		// me is the signed-in user's id. The setUp contact is stored under its own contact name,
		// which the lists show instead of the other user's account name.
		me = TestServer.login("79161234567", "Иван");
		anna = TestServer.createUser("79160000001", "Анна").optInt("id");
		TestServer.addContact(me, anna, "Аня");
	}

	/** Runs the app's background tasks and what they post until nothing is left. */
	private void settle() {
		// A task may post to the main looper, and a main-looper callback may start another task,
		// so the two are drained in turn until runAll finds nothing; the final idle runs what the
		// last tasks posted.
		do {
			ShadowLooper.idleMainLooper();
		} while (tasks.runAll() > 0);
		ShadowLooper.idleMainLooper();
	}

	/** The app's start: StartActivity routes a signed-in user to the main screen. */
	private ActivityController<MainActivity> openMain() {
		// setup drives StartActivity through create, start and resume. For a signed-in user it
		// must have started MainActivity, and that same intent is handed on so MainActivity sees
		// its extras.
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	private static Fragment listFragment(MainActivity main) {
		// Looks the page fragment up by the tag FragmentPagerAdapter gives its pages,
		// android:switcher:<pager id>:<position>; position 0 is the contact list.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
	}

	private static ViewGroup list(MainActivity main) {
		return (ViewGroup) listFragment(main).getView().findViewById(R.id.listView);
	}

	/**
	 * Matches rows by the ContactInfo in their tag, so separator rows are skipped. It returns null
	 * when no row has that name, which tests use to check that a contact was deleted.
	 */
	private static View row(ViewGroup list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof ContactInfo && name.equals(((ContactInfo) tag).getName())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Reads the owner's contact names from the server, apart from what the app shows.
	 */
	private static List<String> serverNames(int owner) {
		List<String> names = new ArrayList<String>();
		JSONArray contacts = TestServer.contacts(owner);
		for (int i = 0; i < contacts.length(); i++) {
			names.add(contacts.optJSONObject(i).optString("name"));
		}
		return names;
	}

	private void pick(Activity activity, String phoneRow) {
		// The app must have asked for a result with ACTION_PICK on the phone content type; peek
		// leaves the request in place for the receive below.
		Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.getType());
		// Answers the request as the picker would, with the row's .../phones/{id} uri, which
		// PhoneBook.query resolves to one row. settle then runs the server call the app makes.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneRow)));
		settle();
	}

	@Test
	public void listShowsCacheThenServerInSectionsAndOpensTappedContact() {
		// Besides the setUp contact, this adds a registered user, a number with no account and a
		// request from the registered user.
		int boris = TestServer.createUser("79160000002", "Борис").optInt("id");
		TestServer.addContact(me, boris, "Борис");
		TestServer.addContact(me, "79160000009", "Вера");
		TestServer.request(boris, me);
		ContactInfo cached = new ContactInfo();
		cached.setId(anna);
		cached.setName("Аня из кэша");
		List<ContactInfo> cache = new ArrayList<ContactInfo>();
		cache.add(cached);
		// Caches a copy of the setUp contact under a different name, so the first render can be
		// told apart from the server's.
		App.getAppCache(RuntimeEnvironment.getApplication()).putContacts(cache);

		MainActivity main = openMain().get();
		// Before settle no server reply has been handled, so the list shows only the cached
		// contact under the invited separator.
		List<String> texts = Start.texts(list(main));
		assertEquals("[" + main.getString(R.string.contacts_separator_invited) + ", Аня из кэша]", texts.toString());

		// After settle the server's data replaces the cache. Registered contacts appear under the
		// active separator in the order shown, and the number without an account appears under
		// invited.
		settle();
		texts = Start.texts(list(main));
		assertEquals("[" + main.getString(R.string.contacts_separator_active) + ", Борис, Аня, "
				+ main.getString(R.string.contacts_separator_invited) + ", Вера]", texts.toString());
		// Only the contact that sent a request shows the unread icon.
		assertEquals(View.VISIBLE, row(list(main), "Борис").findViewById(R.id.unreadIcon).getVisibility());
		assertEquals(View.GONE, row(list(main), "Аня").findViewById(R.id.unreadIcon).getVisibility());

		// The contact's ContactInfo is kept so its id can be compared after the click.
		ContactInfo vera = (ContactInfo) row(list(main), "Вера").getTag();
		((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(MainActivity.CONTACT_LIST);
		// The tap must switch the pager to the contact page and record that contact both as the
		// last contact in Settings and as the intent's EXTRA_CONTACT_ID.
		row(list(main), "Вера").performClick();
		settle();
		assertEquals(MainActivity.CONTACT, ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
		assertEquals(vera.getId(), Settings.getInstance().getLastContactId());
		assertEquals(vera.getId(), main.getIntent().getIntExtra(MainActivity.EXTRA_CONTACT_ID, 0));
	}

	@Test
	public void listMenuOpensAbout() {
		MainActivity main = openMain().get();
		settle();
		main.toggleContactList();
		shadowOf(main).clickMenuItem(R.id.about);
		// AboutActivity must be the first activity the main screen starts.
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addFromPhoneBookOpensNewContactAndShowsServerRefusal() {
		MainActivity main = openMain().get();
		settle();
		listFragment(main).getView().findViewById(R.id.addContact).performClick();
		// Picking phone-book row 2 must add its name to the server's contacts and make it the last
		// contact, while the setUp contact stays listed.
		pick(main, "2");
		assertTrue(serverNames(me).toString(), serverNames(me).contains("Борис"));
		ContactInfo boris = (ContactInfo) row(list(main), "Борис").getTag();
		assertEquals(boris.getId(), Settings.getInstance().getLastContactId());
		assertNotNull(row(list(main), "Аня"));

		listFragment(main).getView().findViewById(R.id.addContact).performClick();
		// Row 4's short number is refused: the missing-number toast shows and the server still
		// holds the two contacts.
		pick(main, "4");
		assertEquals(main.getString(R.string.contacts_adding_missing_number), ShadowToast.getTextOfLatestToast());
		assertEquals(2, TestServer.contacts(me).length());
	}

	/**
	 * Long-press opens the row's context menu; the item is then delivered straight to
	 * onMenuItemSelected as a context-menu choice instead of tapping the menu.
	 */
	private void contextMenu(MainActivity main, String name, int item) {
		row(list(main), name).performLongClick();
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
	}

	@Test
	public void renameAndDeleteFromContextMenuKeepTheLastContact() {
		// A second contact lets one delete succeed, so the last delete can check that the only
		// remaining contact is kept.
		TestServer.addContact(me, "79160000002", "Борис");
		MainActivity main = openMain().get();
		settle();

		contextMenu(main, "Аня", R.id.contact_rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.contactName)).setText("");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(main.getString(R.string.contacts_renamed).equals(ShadowToast.getTextOfLatestToast()));

		contextMenu(main, "Аня", R.id.contact_rename);
		rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.contactName)).setText("Анна Петровна");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(main.getString(R.string.contacts_renamed), ShadowToast.getTextOfLatestToast());
		assertTrue(serverNames(me).toString(), serverNames(me).contains("Анна Петровна"));
		assertNotNull(row(list(main), "Анна Петровна"));
		// Renaming leaves the main screen open.
		assertFalse(main.isFinishing());

		contextMenu(main, "Борис", R.id.contact_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The deleted contact is gone both on the server and from the list.
		assertEquals("[Анна Петровна]", serverNames(me).toString());
		assertNull(row(list(main), "Борис"));

		contextMenu(main, "Анна Петровна", R.id.contact_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Deleting the only contact left is refused with a toast, and the contact stays on the
		// server and in the list.
		assertEquals(main.getString(R.string.contacts_cannot_delete_last), ShadowToast.getTextOfLatestToast());
		assertEquals("[Анна Петровна]", serverNames(me).toString());
		assertNotNull(row(list(main), "Анна Петровна"));
	}

	@Test
	public void invitesBySmsAndShareDialogAreReported() {
		// With telephony reported as present, the invite button is expected to start an smsto
		// intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// addContact returns a JSON array; the first element's id is the new contact that has no
		// account.
		int vera = TestServer.addContact(me, "79160000009", "Вера").optJSONObject(0).optInt("id");
		// Setting it as the last contact opens the main screen on that contact.
		Settings.getInstance().setLastContactId(vera);
		ActivityController<MainActivity> controller = openMain();
		MainActivity main = controller.get();
		settle();
		main.findViewById(R.id.inviteButton).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		// The number gets a leading + in the SMS uri.
		assertEquals("smsto:+79160000009", sms.getDataString());
		// Pausing and resuming stands in for coming back from the SMS screen; only after that is
		// sms_invite expected on the server.
		controller.pause().resume();
		settle();
		assertTrue(TestServer.results().toString(), TestServer.results().toString().contains("sms_invite"));

		// A single resolver entry for a text/plain ACTION_SEND, so the share dialog lists exactly
		// one target.
		ResolveInfo whatsApp = new ResolveInfo();
		whatsApp.activityInfo = new ActivityInfo();
		whatsApp.activityInfo.name = "com.whatsapp.ContactPicker";
		whatsApp.activityInfo.packageName = "com.whatsapp";
		whatsApp.activityInfo.applicationInfo = new ApplicationInfo();
		whatsApp.activityInfo.applicationInfo.packageName = "com.whatsapp";
		whatsApp.nonLocalizedLabel = "WhatsApp";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsApp);
		ContactListActivity old = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		// Called with a null argument, this opens the dialog listing the package manager's share
		// targets.
		old.openInviteDialog(null);
		ViewGroup apps = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
		assertEquals("[WhatsApp]", Start.texts(apps).toString());
		// Tapping the only entry must start a share aimed at that package with the public invite
		// text, and report intent_invite_via_ plus the package name to the server.
		apps.getChildAt(0).performClick();
		Intent share = shadowOf(old).getNextStartedActivity();
		assertEquals("com.whatsapp", share.getComponent().getPackageName());
		assertEquals(old.getString(R.string.invite_message_text_public), share.getStringExtra(Intent.EXTRA_TEXT));
		settle();
		assertTrue(TestServer.results().toString(), TestServer.results().toString().contains("intent_invite_via_com.whatsapp"));
	}

	@Test
	public void phoneBookIsSyncedOnceContactsAccessIsGiven() {
		// This user exists on the server but is not a contact yet, so only the phone-book sync can
		// add it.
		TestServer.createUser("79160000002", "Борис");
		MainActivity main = openMain().get();
		settle();
		// On first open the app asks for contacts access, and until the positive answer no
		// phone-book names reach the server.
		AlertDialog access = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.contacts_access_message), shadowOf(access).getMessage().toString());
		assertEquals("[Аня]", serverNames(me).toString());
		access.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(Settings.getInstance().isHasContactsAccess());

		// The sync is checked on a second open after access was given. The server then holds
		// phone-book names beside the original contact, the list shows them and the sync flag is
		// cleared.
		MainActivity again = openMain().get();
		settle();
		List<String> names = serverNames(me);
		assertTrue(names.toString(), names.contains("Борис") && names.contains("Гена") && names.contains("Аня"));
		assertNotNull(row(list(again), "Гена"));
		assertFalse(Settings.getInstance().isNeedContactsSync());
	}

	@Test
	public void expiredSessionLogsOutToStart() {
		// After TestServer.reset the stored session is expected to fail with error_auth, which
		// logs the user out.
		TestServer.reset();
		MainActivity main = openMain().get();
		settle();
		assertEquals(main.getString(R.string.error_auth), ShadowToast.getTextOfLatestToast());
		assertFalse(Settings.getInstance().isAuthenticated());
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		// Other intents may have been started before the logout, so the started list is drained
		// until StartActivity appears; null means it never did.
		while (next != null && !StartActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(main).getNextStartedActivity();
		}
		assertNotNull(next);
	}

	@Test
	public void oldContactListMenuAndAddOpenTheirScreens() {
		// The old screen loads the same contacts, so after settle the setUp contact must be in its
		// listView.
		ContactListActivity old = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		settle();
		assertNotNull(row((ViewGroup) old.findViewById(R.id.listView), "Аня"));
		// screens and items are paired by index: each menu item must start the screen at the same
		// position.
		Class<?>[] screens = {SettingsActivity.class, MarkListActivity.class, UserInfoActivity.class, AboutActivity.class};
		int[] items = {R.id.settings, R.id.marks, R.id.edit_user, R.id.about};
		for (int i = 0; i < items.length; i++) {
			shadowOf(old).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
		}

		// Adding from the old screen must open MainActivity with contactId set to the new
		// contact's server id, and finish the old screen.
		shadowOf(old).clickMenuItem(R.id.add_contact);
		pick(old, "2");
		Intent opened = shadowOf(old).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		JSONArray contacts = TestServer.contacts(me);
		// Finds the picked contact by name among the server's contacts to compare its id with the
		// extra.
		for (int i = 0; i < contacts.length(); i++) {
			if ("Борис".equals(contacts.optJSONObject(i).optString("name"))) {
				assertEquals(contacts.optJSONObject(i).optInt("id"), opened.getIntExtra("contactId", 0));
			}
		}
		assertTrue(serverNames(me).contains("Борис"));
		assertTrue(old.isFinishing());
	}
}
