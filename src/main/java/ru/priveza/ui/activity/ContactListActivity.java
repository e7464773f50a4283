/*
 * Shows the user's contacts from the app cache and refreshes them from the server when needed.
 * onCreate fills the adapter from the cache at once and starts UpdateContactListTask only when a
 * sync is pending or an action happened after the last contacts update. That task either syncs
 * phone contacts or just downloads the list, and its result replaces the list, the cache and the
 * adapter. The options menu opens the phone contact picker, whose result becomes an
 * AddContactTask, or other screens. A long press on a row offers rename and delete for that row's
 * ContactInfo.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import ru.priveza.utils.AndroidUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.contact.AddContactTask;
import ru.priveza.asynctask.contact.DeleteContactTask;
import ru.priveza.asynctask.contact.RenameContactTask;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.exception.ApiAuthException;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiNoConnectionException;
import ru.priveza.model.ContactInfo;
import ru.priveza.phone.PhoneDataMgr;
import ru.priveza.ui.adapter.ContactListAdapter;
import ru.priveza.ui.dialog.InviteDialogBuilder;

public class ContactListActivity extends Activity {

	public static final int PICK_CONTACT = 2;
	private static final int EDIT_USER_INFO = 3;
	/**
	 * Holds the row pressed last in onCreateContextMenu; onContextItemSelected reads its tag, so
	 * the menu must have been created first.
	 */
	private View contextMenuView = null;
	protected static Logger logger = LoggerFactory.getLogger("GS.ContactList");
	private ApiMgr apiMgr;
	private AppCache appCache;
	private PhoneDataMgr phoneDataMgr;
	private ContactListAdapter listAdapter;

	/**
	 * This is null when the cache is empty. The task then shows a blocking progress dialog and
	 * toasts connection errors.
	 */
	private List<ContactInfo> contacts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		setContentView(R.layout.contact_list);

		apiMgr = App.getApiMgr(this);
		appCache = App.getAppCache(this);
		phoneDataMgr = PhoneDataMgr.getInstance(this);

		contacts = appCache.getContacts();
		listAdapter = new ContactListAdapter(this, Settings.getInstance()
				.getLastContactId());

		// onPostExecute is posted to the UI thread, so it cannot run before onCreate finishes: the
		// cached list appears first and is replaced later.
		if (needUpdate()) {
			new UpdateContactListTask().execute();
		}
		if (contacts != null) {
			listAdapter.updateContacts(contacts);
		}
	}

	/**
	 * A pending sync wins. Otherwise the list is stale when the last action time is later than the
	 * cache's contacts time; for example, an action at 1500 against a cache at 1200 means an
	 * update.
	 */
	private boolean needUpdate() {
		boolean needUpdate = false;
		if (Settings.getInstance().isNeedContactsSync()) {
			logger.debug("isNeedContactsSync");
			needUpdate = true;
		} else if (Settings.getInstance().getLastActionTime() > appCache
				.getContactsUpdateTime()) {
			logger.debug("was new action");
			needUpdate = true;
		}
		return needUpdate;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null;
		switch (item.getItemId()) {
		case R.id.add_contact:
			i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(i, PICK_CONTACT);
			break;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.marks:
			i = new Intent(this, MarkListActivity.class);
			startActivity(i);
			break;
		case R.id.edit_user:
			i = new Intent(this, UserInfoActivity.class);
			startActivityForResult(i, EDIT_USER_INFO);
			break;
		case R.id.about:
			i = new Intent(this, AboutActivity.class);
			startActivity(i);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PICK_CONTACT:
			if (resultCode == RESULT_OK) {
				// When the picked URI does not resolve to a contact, an error toast shows instead
				// of an add; otherwise the MSISDN and name pair goes to AddContactTask.
				ContactInfo contact = PhoneDataMgr
						.getInstance(getApplicationContext())
						.getPhoneContactByUri(data.getData());
				if (contact == null) {
					Toast.makeText(this,
							getString(R.string.add_contact_error),
							Toast.LENGTH_LONG).show();
				} else {
					new AddContactTask(this).execute(new Pair<String, String>(
							contact.getMsisdn(), contact.getName()));
				}
			}
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		contextMenuView = v;
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_list_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The pressed row's tag holds its ContactInfo. Rename and delete each open a dialog
		// through a static helper on the matching task.
		ContactInfo contactInfo = (ContactInfo) contextMenuView.getTag();
		switch (item.getItemId()) {
		case R.id.contact_rename:
			RenameContactTask.showDialog(this, contactInfo.getId(),
					contactInfo.getName());
			return true;
		case R.id.contact_delete:
			DeleteContactTask.showDialog(this, contactInfo.getId());
			return true;
		case R.id.contact_cancel:
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	public void openInviteDialog(View v) {
		AlertDialog dialog = new InviteDialogBuilder(this).create();
		dialog.show();
	}

	public class UpdateContactListTask extends
			AsyncTask<Void, Void, Object> {

		/**
		 * The dialog is created only for an empty cache, so a cached list stays usable during a
		 * background refresh.
		 */
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			if (contacts == null) {
				logger.debug("not contacts in cache, update from server");
				progressDialog = ProgressDialog.show(ContactListActivity.this,
						"", getString(R.string.contacts_loading));
			}
		}

		@Override
		protected Object doInBackground(Void... v) {
			Object result = null;
			try {
				if (Settings.getInstance().isNeedContactsSync()) {
					result = apiMgr.getContactsAndSync(phoneDataMgr
							.getContacts());
					Settings.getInstance().setContactsSyncTime();
				} else {
					result = apiMgr.getContacts();
				}
			} catch (ApiException e) {
				logger.error("", e);
				result = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Nothing is shown once the activity is finishing or the task was cancelled.
			if (isFinishing() || isCancelled()) {
				return;
			}

			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				logger.error("", e);
			}

			// A successful result replaces the field, the cache and the adapter together.
			if (result instanceof List<?>) {
				contacts = (List<ContactInfo>) result;
				appCache.putContacts(contacts);
				logger.debug("loaded contacts, size " + contacts.size());
				listAdapter.updateContacts(contacts);
			} else if (result instanceof ApiException) {
				ApiException e = (ApiException) result;
				// An auth failure logs out, opens StartActivity and closes this screen. Network
				// failures show a toast only when there is no cached list to fall back on. Any
				// other API error goes to sendACRALog without a message to the user.
				if (e instanceof ApiAuthException) {
					Toast.makeText(ContactListActivity.this,
							R.string.error_auth, Toast.LENGTH_LONG).show();

					Settings.getInstance().logout();
					startActivityForResult(new Intent(getApplicationContext(),
							StartActivity.class), 0);
					ContactListActivity.this.finish();
				} else if (e instanceof ApiNoConnectionException
						|| e instanceof ApiIOException) {
					if (contacts == null) {
						Toast.makeText(ContactListActivity.this,
								R.string.error_no_internet, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					AndroidUtils.sendACRALog(e);
				}
			}
		}
	}

}
