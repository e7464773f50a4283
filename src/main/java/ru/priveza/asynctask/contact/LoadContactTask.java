/*
 * Loads one contact's details in the background and reports the ContactInfo to the listener. If
 * Settings holds no remembered contact, it first fetches the whole contact list, caches it and
 * remembers the first contact's id. A positive contactId passed in takes precedence over the
 * remembered one. onPostExecute dismisses the optional progress dialog and turns failures into
 * status-bar and listener errors, or reports cancel when the activity is gone.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.NotifyTask;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.element.StatusBar;

public class LoadContactTask extends NotifyTask<Void, Void, Object> {

	protected final static Logger logger = LoggerFactory.getLogger("GS.LoadContactTask");

	private final Activity activity;
	private final int contactId;
	private final StatusBar statusBar; 
	private final ProgressDialog progressDialog;

	/*
	 * Constructors
	 */

	public LoadContactTask(Activity activity, int contactId,
			StatusBar statusBar, ProgressDialog progressDialog,
			TaskResultListener listener) {
		super(listener);
		this.activity = activity;
		this.contactId = contactId;
		this.statusBar = statusBar;
		this.progressDialog = progressDialog;
	}

	/*
	 * AsyncTask
	 */

	@Override
	protected void onPreExecute() {
		statusBar.showProgress();
		logger.debug("start LoadContackTask (" + contactId + ")");
	}

	@Override
	protected Object doInBackground(Void... nothing) {
		Object result = null;
		try {
			int selectedContactId = Settings.getInstance().getLastContactId();
			// 0 means no contact is remembered yet. An empty list from getContacts makes
			// contacts.get(0) throw, and the catch returns that exception as the result.
			if (selectedContactId == 0) {
				logger.debug("prepare contact list");
				final List<ContactInfo> contacts = App.getApiMgr(activity).getContacts();
				App.getAppCache(activity).putContacts(contacts);
				Settings.getInstance().setLastContactId(selectedContactId = contacts.get(0).getId());
			}
			
        	// Example: with contactId 7 the request is for 7, while with contactId 0 and a
        	// remembered id of 3 it is for 3.
        	selectedContactId = contactId > 0 ? contactId : selectedContactId;
			result = App.getApiMgr(activity.getApplicationContext()).getContact(selectedContactId);
		} catch (Exception e) {
			// Every Exception is caught, not only API ones, so the final branch of onPostExecute
			// casts to Exception.
			result = e;
			logger.error("" + result);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object response) {
		if (activity != null && !activity.isFinishing()) {
			// Dismissal is guarded separately so a failure there still lets the listener be
			// notified below.
			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				logger.error("", e);
			}
			if (response instanceof ContactInfo) {
				notifySuccess(response);
			} else if (response instanceof ApiIOException) {
				String error = activity.getString(R.string.contact_statusbar_no_connection);
				statusBar.showText(error);
				notifyError(error);
			} else {
				String error = activity.getString(R.string.error_common);
				logger.error("", (Exception) response);
				notifyError(error);
			}
		} else {
			notifyCancel();
		}
	}
}
