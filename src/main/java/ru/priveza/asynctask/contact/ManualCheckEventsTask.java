/*
 * Runs CheckEventsTask's contact update on demand for one contact and shows progress in the status
 * bar. When updateContacts reports the contact as not valid, the task fetches it, stores its
 * history in the cache separately, and caches the contact with its history cleared. Success
 * reports null to the listener. A connection error shows a status-bar text and a toast.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;
import android.widget.Toast;

import ru.priveza.R;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.element.StatusBar;

public class ManualCheckEventsTask extends CheckEventsTask {

	private final Activity activity;
	private final int contactId;
	private final StatusBar statusBar;
	
	/*
	 * Constructors
	 */

	public ManualCheckEventsTask(Activity activity, int contactId,
			StatusBar statusBar, TaskResultListener listener) {
		super(activity, listener);
		this.activity = activity;
		this.contactId = contactId;
		this.statusBar = statusBar;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		statusBar.showProgress();
	}

	@Override
	protected Object doInBackground(Void... nothing) {
		// The result is the caught ApiException or null, and onPostExecute treats null as success.
		ApiException result = null;
		try {
			boolean contactValid = updateContacts();
			if (!contactValid) {
				// load contact
				final ContactInfo contact = apiMgr.getContact(contactId);
				appCache.putHistory(contact.getId(), contact.getHistory());
				// History is cleared before putContact so the cached contact does not also hold
				// the history just stored by putHistory.
				contact.setHistory(null);
				appCache.putContact(contact);
			}
		} catch (ApiException e) {
			result = e;
			logger.error(e.getMessage());
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object error) {
		if (!activity.isFinishing() && !isCancelled()) {
			if (error == null) {
				notifySuccess(null);
			} else {
				String errorText = null;
				// Only connection errors update the status bar and show a toast; other errors are
				// just logged and passed on as error_common.
				if (error instanceof ApiIOException) {
					errorText = activity.getString(R.string.contact_statusbar_no_connection);
					statusBar.showText(errorText);
					Toast.makeText(activity, R.string.error_io, Toast.LENGTH_LONG).show();
				} else {
					errorText = activity.getString(R.string.error_common);
					logger.error("", (ApiException) error);
				}
				notifyError(errorText);
			}
		} else {
			notifyCancel();
		}
	}
	
}
