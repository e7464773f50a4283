/*
 * Fetches a page of a contact's message history in the background and hands the List to the
 * listener. Any failure gives the common error text, and a finishing activity gives a cancel.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.NotifyTask;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;

public class LoadHistoryTask extends NotifyTask<Void, Void, Object> {

	protected final static Logger logger = LoggerFactory.getLogger("GS.LoadHistoryTask");
	
	private final Activity activity;
	private final int contactId;
	private final int size;

	/*
	 * Constructors
	 */

	public LoadHistoryTask(Activity activity, int contactId, int size, TaskResultListener listener) {
		super(listener);
		this.activity = activity;
		this.contactId = contactId;
		this.size = size;
	}

	/*
	 * AsyncTask
	 */

	@Override
	protected Object doInBackground(Void... nothing) {
		Object result = null;
		try {
			// The literal 15 is the same for every call; only contactId and size vary per task.
			result = App.getApiMgr(activity.getApplicationContext()).getHistory(contactId, 15, size);
		} catch (ApiException e) {
			result = e;
			logger.error(e.getMessage());
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object response) {
		if (!activity.isFinishing()) {
			if (response instanceof List<?>) {
				notifySuccess(response);
			} else {
				// Only failures other than ApiIOException get a stack trace here. All failures
				// yield error_common, unlike the contact tasks, which show a no-connection text
				// for ApiIOException.
				if (!(response instanceof ApiIOException)) {
					logger.error("", (ApiException) response);
				}
				String error = activity.getString(R.string.error_common);
				notifyError(error);
			}
		} else {
			notifyCancel();
		}
	}
	
}
