/*
 * Shows and controls a call-notification feature: a switch turns it on or off on the server, a
 * number section opens or creates the phone contact for the notifying number, and a list shows
 * connected contacts with their remaining active time. onCreate builds every section from Settings
 * and the app cache, and onResume looks up the phone contact again and redraws the number section.
 * Three AsyncTasks do the network work off the UI thread: SwitchTask sets the server flag,
 * CallTask requests a test call, and UpdateSettingsTask reloads the user after a purchase returns.
 * Purchases go through BillingActivity with startActivityForResult, and the field
 * extentForContactId carries the chosen contact id from the pay dialog to the reload task.
 */
package ru.priveza.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.UserInfo;
import ru.priveza.phone.PhoneDataMgr;
import ru.priveza.ui.dialog.Tips;
import ru.priveza.utils.FormatUtils;
import ru.priveza.utils.GA;

public class CallNotificationActivity extends Activity {

	protected static final Logger logger = LoggerFactory.getLogger("GS");
	/**
	 * Phone-book contact found for the notifying number, or null when there is none; set in
	 * onResume and read at click time by the switch and number handlers.
	 */
	ContactInfo contact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_notification);
		GA.Main.sendView("Call Notify");
		setTitle(getString(R.string.call_notify));
		setupActionBar();
		initSwitchState();
		initTestCall();

		// contact is still null here, so the first draw shows the add-to-contacts text until
		// onResume fills the field and redraws.
		initContact();
		initActiveTo();
		initContactList();

		// Passing 0 makes the pay dialog use the general message and record no contact id.
		findViewById(R.id.subs).setOnClickListener(createPayClickListener(0));
		findViewById(R.id.locked).setOnClickListener(createPayClickListener(0));

		findViewById(R.id.callNotifySwitch).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// This is the requested new state, the inverse of the stored one; Settings
						// changes only after the server call succeeds, in
						// SwitchTask.onPostExecute.
						boolean enabled = !Settings.getInstance()
								.isCallNotifyEnabled();
						// Turning on is refused while the number is not in contacts; turning off
						// is always sent.
						if (contact == null && enabled) {
							Tips.showAlert(CallNotificationActivity.this,
									getString(R.string.call_notify_nocontact_title),
									getString(R.string.call_notify_nocontact_message));
						} else {
							new SwitchTask(enabled).execute();
						}
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Looked up on every resume, so a contact saved through openAddContactActivity shows up
		// when the user comes back.
		contact = PhoneDataMgr.getInstance(this).findContact(
				getString(R.string.call_number));
		logger.debug("robot contact: " + contact);
		initContact();
	}

	private void initContact() {

		((TextView) findViewById(R.id.numberLabel)).setText(FormatUtils
				.getFormattedPhoneNumber(getString(R.string.call_number)));

		((TextView) findViewById(R.id.numberDetail)).setText(contact != null ? getString(
				R.string.call_notify_in_contacts, contact.getName()) : getString(R.string.call_notify_add_to_contacts));
		// The listener reads the field when clicked, so it stays correct after onResume changes
		// contact; calling initContact again just replaces it.
		findViewById(R.id.number).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (contact != null) {
					logger.debug("contact exists: " + contact);
					openContact(contact.getId());
				} else {
					openAddContactActivity();
				}
			}
		});

	}

	/**
	 * Keeps cached entries that are active, not app and not robot, then swaps each for the
	 * detailed record from getContact, because only that record is checked for call-notify
	 * support; entries with no detail are dropped. Returns an empty list, not null, when the cache
	 * holds no contacts.
	 */
	private List<ContactInfo> getContactsWithFunction() {
		List<ContactInfo> contacts = App.getAppCache(this).getContacts();
		List<ContactInfo> result = new ArrayList<ContactInfo>();
		if (contacts != null) {
			for (ContactInfo c : contacts) {
				if (c.isActive() && !c.isApp() && !c.isRobot()) {
					ContactInfo detail = App.getAppCache(this).getContact(
							c.getId());
					if (detail != null && detail.isCallNotifySupported()) {
						result.add(detail);
					}
				}
			}
		}
		logger.debug("connected contacts: " + result.size());
		return result;
	}

	private void initContactList() {
		List<ContactInfo> contacts = getContactsWithFunction();
		findViewById(R.id.contactsSection).setVisibility(
				contacts.isEmpty() ? View.GONE : View.VISIBLE);

		if (!contacts.isEmpty()) {

			ViewGroup list = (ViewGroup)findViewById(R.id.contactList);
			// Clears earlier rows so that rebuilding after a contact purchase does not add
			// duplicates.
			list.removeAllViews();

			for (ContactInfo c : contacts) {
				View view = getLayoutInflater().inflate(
						R.layout.call_notify_contact_item, null);

				((TextView)view.findViewById(R.id.name)).setText(c.getName());
				ImageLoader.getInstance().displayImage(c.getPicture(),
						(ImageView)view.findViewById(R.id.userpic));

				((TextView)view.findViewById(R.id.info))
						.setText(getActiveIntervalText(c.getCallNotifyActiveTo()));

				// Five days in milliseconds is 432,000,000, which fits in an int. With 3 days left
				// the difference is 259,200,000, below that limit, so the extend button shows; an
				// end time already past gives a negative value and shows it too.
				boolean expired = (c.getCallNotifyActiveTo() - System.currentTimeMillis()) < 5 * 24 * 60 * 60 * 1000;
				view.findViewById(R.id.button).setVisibility(
						expired ? View.VISIBLE : View.GONE);
				if (c.isCallNotifyLocked()) {
					((TextView)view.findViewById(R.id.info))
							.setCompoundDrawablesWithIntrinsicBounds(
									null, null,
									getResources()
											.getDrawable(R.drawable.warning),
									null);
				}

				// Passing the contact's id selects the per-contact pay message and sends the id on
				// to billing.
				view.findViewById(R.id.item).setOnClickListener(createPayClickListener(c.getId()));

				list.addView(view);

			}

		}
	}

	private void initTestCall() {
		findViewById(R.id.test).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new CallTask().execute();
			}
		});
	}

	/**
	 * On confirm, the intent always carries SKU_3_MONTH; a contactId above 0 also selects the
	 * per-contact message and is sent as the string extra "value". The outcome returns to
	 * onActivityResult under PURCHASE_REQUEST.
	 */
	private View.OnClickListener createPayClickListener(final int contactId) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CallNotificationActivity.this);
				builder.setCancelable(true)
						.setTitle(getString(R.string.call_notify_paydialog_title))
						.setMessage(getString(contactId > 0 ? R.string.call_notify_paydialog_for_contact_message
								: R.string.call_notify_paydialog_message))
						.setCancelable(true)
						.setNegativeButton(
								R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								getString(R.string.call_notify_paydialog_ok_button),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();

										Intent intent = new Intent(
												CallNotificationActivity.this,
												BillingActivity.class);
										intent.putExtra("sku", SKU_3_MONTH);
										if (contactId > 0) {
											// Kept in a field because onActivityResult receives no
											// contact id; UpdateSettingsTask reads it.
											extentForContactId = contactId;
											intent.putExtra("value", ""
													+ contactId);
										}
										startActivityForResult(intent,
												PURCHASE_REQUEST);

									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
		};
	}

	public static final String SKU_3_MONTH = "ru.priveza.callnotify.subs.month.3";

	public static final int PURCHASE_REQUEST = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.debug(requestCode + "/" + requestCode + "/" + data);
		// Only a result code of 200 starts a reload; any other code leaves the screen as it is,
		// and the request code is not checked.
		if (resultCode == 200) {
			new UpdateSettingsTask().execute();
		}

	}

	public static final String SKU_12_MONTH = "ru.priveza.callnotify.subs.month.12";

	/**
	 * Contact whose extension is being bought; 0 means the purchase is for the user's own
	 * subscription. UpdateSettingsTask resets it to 0 after rebuilding the list.
	 */
	private int extentForContactId;

	/**
	 * Turns an end time in milliseconds into a label; the subscription section and each contact
	 * row both use it.
	 */
	private String getActiveIntervalText(long time) {
		// Whole days left, truncated; a date already passed gives zero. The checks below run in
		// order and each later one overrides the text. 45 days gives the "1.5 month" text (40
		// would round to 1 but also falls in 36..49), 20 days gives 20/7 rounded = 3 weeks, and under 5
		// days shows the locked text.
		int days = (int) ((time - System.currentTimeMillis()) / (24 * 3600 * 1000));
		if (days < 0) {
			days = 0;
		}
		String text = getString(R.string.call_notify_active_to_months, ""
				+ Math.round(days / 30d));

		if (days > 35 && days < 50) {
			text = getString(R.string.call_notify_active_to_months,
					getString(R.string.call_notify_1_5_month));
		}

		if (days < 28) {
			text = "" + getString(R.string.call_notify_active_to_weeks, Math.round(days / 7d));
		}

		if (days < 5) {
			text = getString(R.string.call_notify_locked);
		}

		return text;
	}

	private void initActiveTo() {

		// Enabled and not locked shows the subscription section and hides the testHidden view;
		// every other case does the reverse.
		boolean active = Settings.getInstance().isCallNotifyEnabled()
				&& !Settings.getInstance().isCallNotifyLocked();
		findViewById(R.id.subsSection).setVisibility(
				active ? View.VISIBLE : View.GONE);
		findViewById(R.id.testHidden).setVisibility(
				active ? View.GONE : View.VISIBLE);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.activeProgress);

		// Days are truncated and clamped at zero as in getActiveIntervalText, then capped at the
		// bar's maximum, so 120 days on a bar whose maximum is 90 draws 90.
		int days = (int) ((Settings.getInstance().getCallNotifyActiveTo() - System
				.currentTimeMillis()) / (24 * 3600 * 1000));
		if (days < 0) {
			days = 0;
		}
		progressBar
				.setProgress(days > progressBar.getMax() ? progressBar.getMax()
						: days);
		progressBar.setVisibility(View.VISIBLE);
		logger.debug("days active : " + days + "/ "
				+ new Date(Settings.getInstance().getCallNotifyActiveTo()));

		final TextView label = (TextView) findViewById(R.id.activeLabel);

		label.setText(getActiveIntervalText(Settings.getInstance()
				.getCallNotifyActiveTo()));

		// Enabled but locked shows the lock banner; initSwitchState shows the warning switch icon
		// for the same case.
		findViewById(R.id.locked).setVisibility(Settings.getInstance().isCallNotifyLocked()
				&& Settings.getInstance().isCallNotifyEnabled() ? View.VISIBLE : View.GONE);

	}

	private void openContact(int contactId) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The contact's URI is the contacts content URI with the id appended, opened with
		// ACTION_VIEW.
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
				String.valueOf(contactId));
		intent.setData(uri);
		this.startActivity(intent);
	}

	private void openAddContactActivity() {
		// Opens the system insert-contact screen prefilled with a name, the number with a leading
		// plus and the support email; once the user saves, onResume finds the contact.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME,
				getString(R.string.contact_name));
		intent.putExtra(ContactsContract.Intents.Insert.PHONE,
				"+" + getString(R.string.call_number));
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
				getString(R.string.support_email));
		this.startActivity(intent);
	}

	private void initSwitchState() {
		TextView switchLabel = (TextView) findViewById(R.id.switchLabel);
		boolean enabled = Settings.getInstance().isCallNotifyEnabled();
		switchLabel
				.setText(enabled ? getString(R.string.call_notify_on)
						: getString(R.string.call_notify_off));
		((ImageView) findViewById(R.id.callNotifySwitch)).setImageResource(
				enabled ? R.drawable.selector_on : R.drawable.selector_off);

		// Replaces the on image set above with its warning variant when the feature is both locked
		// and enabled.
		if (Settings.getInstance().isCallNotifyLocked()
				&& Settings.getInstance().isCallNotifyEnabled()) {
			((ImageView) findViewById(R.id.callNotifySwitch))
					.setImageResource(R.drawable.selector_on_warn);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
		// Up navigation is set only on API 14 and later; any exception, such as getActionBar
		// returning null, is swallowed so the screen still opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeButtonEnabled(true);
			} catch (Exception e) {
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home finishes the activity instead of starting a parent screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Sends the requested state to the server behind a modal progress dialog. The result is true
	 * when setCallNotify returns without an ApiException, even if it returns no user, and false on
	 * an ApiException or an interrupt.
	 */
	private class SwitchTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog dialog;
		boolean enabled;

		private SwitchTask(boolean enabled) {
			super();
			this.enabled = enabled;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(
					CallNotificationActivity.this,
					enabled? getString(R.string.call_notify_starting) :getString(R.string.call_notify_stopping),
					getString(R.string.call_notify_switch_progress));
		}

		@Override
		protected Boolean doInBackground(Void... v) {
			try {
				UserInfo userInfo = App.getApiMgr(CallNotificationActivity.this).setCallNotify(enabled);
				if (userInfo != null) {
					Settings.getInstance().setCurrentUser(userInfo);
				}
				// Delays the result by half a second after success, so the progress dialog stays
				// up that much longer.
				Thread.sleep(500);
				return true;
			} catch (ApiException e) {
				logger.error("", e);
			} catch (InterruptedException e) {
				//nothing
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// UI work is skipped when the activity is finishing or the task was cancelled; errors
			// from dismissing the dialog are ignored.
			if (!isFinishing() && !isCancelled()) {
				try {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				} catch (Exception ignored) {
					//nothing
				}
				if (result) {
					// The local flag is written only here, after the server accepted the change,
					// and both sections are then redrawn from it.
					Settings.getInstance().setCallNotifyEnabled(enabled);
					initSwitchState();
					initActiveTo();
				} else {
					// Every failure, including an interrupt, shows the same no-internet alert.
					Tips.showAlert(CallNotificationActivity.this,
							getString(R.string.error_no_internet),
							getString(R.string.error_io));
				}
			}
		}

	}

	/**
	 * Asks the server for a test call to the user's own number, which the dialog shows, then keeps
	 * the dialog up for 15 seconds; an ApiException is only logged, so the user sees no error.
	 */
	private class CallTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(
					CallNotificationActivity.this,
					getString(R.string.call_notify_testdialog_title),
					getString(R.string.call_notify_testdialog_message,
							FormatUtils.getFormattedPhoneNumber(Settings
									.getInstance().getMsisdn())));
		}

		@Override
		protected Void doInBackground(Void... v) {
			try {
				App.getApiMgr(CallNotificationActivity.this).testCall();
				Thread.sleep(15 * 1000);
			} catch (ApiException e) {
				logger.error("", e);
			} catch (InterruptedException e) {
				//nothing
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void ignored) {
			if (!isFinishing() && !isCancelled()) {
				try {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				} catch (Exception ignored2) {
					//nothing
				}
			}
		}

	}

	/**
	 * Returns either the UserInfo or the caught ApiException as an Object, so onPostExecute can
	 * branch on the type; on an error nothing is redrawn or shown.
	 */
	private class UpdateSettingsTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... v) {
			try {
				// For a contact purchase, fetches that contact again and stores it in the cache,
				// so initContactList reads its new active-to time.
				if (extentForContactId > 0) {
					App.getAppCache(CallNotificationActivity.this).putContact(
							App.getApiMgr(CallNotificationActivity.this)
									.getContact(extentForContactId));
				}
				return App.getApiMgr(CallNotificationActivity.this)
						.getCurrentUser();
			} catch (ApiException e) {
				logger.error(e.getMessage());
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!isFinishing() && !isCancelled()) {
				if (result instanceof UserInfo) {
					UserInfo userInfo = (UserInfo) result;
					Settings.getInstance().setCurrentUser(userInfo);

					initActiveTo();
					initSwitchState();

					// The list is rebuilt only after a contact purchase, and the id is cleared
					// first so a later own-subscription purchase does not refetch that contact.
					if(extentForContactId>0){
						extentForContactId = 0;
						initContactList();
					}

				}
			}
		}

	}

}
