/*
 * Deletes one message on the server in the background, then reloads the contact so the listener
 * receives a refreshed ContactInfo. A connection failure shows a no-connection text in the status
 * bar and passes it to the listener. Any other failure passes the common error text. If the
 * activity is finishing, the listener gets a cancel instead.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.NotifyTask;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.element.StatusBar;

public class DeleteHistoryItemTask extends NotifyTask<Integer, Void, Object> {

	protected static Logger logger = LoggerFactory.getLogger("GS");
	
	Activity activity;
	StatusBar statusBar;

	/*
	 * Constructors
	 */

	public DeleteHistoryItemTask(Activity activity, StatusBar statusBar, TaskResultListener listener) {
		super(listener);
		this.activity = activity;
		this.statusBar = statusBar;
	}

	/*
	 * AsyncTask
	 */

	@Override
	protected void onPreExecute() {
		statusBar.showProgress();
		logger.debug("start DeleteHistoryItemTask");
	}

	/**
	 * Needs at least two params. params[0] is both the first deleteMessage argument and the id
	 * reloaded with getContact, and params[1] goes only to deleteMessage. With fewer than two, the
	 * array access throws an exception that the ApiException catch does not handle.
	 */
	@Override
	protected Object doInBackground(Integer... params) {
		Object result = null;
		try {
			App.getApiMgr(activity).deleteMessage(params[0], params[1]);
			result = App.getApiMgr(activity.getApplicationContext()).getContact(params[0]);
		} catch (ApiException e) {
			// The exception is returned as the result so onPostExecute, on the UI thread, can
			// branch on its type.
			result = e;
			logger.error("", e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object response) {
		if (!activity.isFinishing()) {
			if (response instanceof ContactInfo) {
				notifySuccess(response);
			} else if (response instanceof ApiIOException) {
				String error = activity.getString(R.string.contact_statusbar_no_connection);
				statusBar.showText(error);
				notifyError(error);
			} else {
				String error = activity.getString(R.string.error_common);
				logger.error("", (ApiException) response);
				notifyError(error);
			}
		} else {
			notifyCancel();
		}
	}
	
}
