/*
 * Sends one MessagePackage off the UI thread through its retrying send. On success it vibrates
 * briefly and reports true; on failure it reports a null error text.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.TimeConstants;
import ru.priveza.asynctask.NotifyTask;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.utils.AndroidUtils;

public class SendMessageBackgroundTask extends NotifyTask<MessagePackage, Void, Boolean> {

	protected static Logger logger = LoggerFactory.getLogger("GS.SendMessage");
	
	Activity context;

	/*
	 * Constructors
	 */

	public SendMessageBackgroundTask(Activity context, TaskResultListener listener) {
		super(listener);
		this.context = context;
	}

	/*
	 * AsyncTask
	 */

	@Override
	protected Boolean doInBackground(MessagePackage... params) {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {}

		// Only the first package is sent; any further arguments are ignored.
		return params[0].send(context);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (!isCancelled()) {
			// send returns a primitive boolean, so the unboxing here never meets null.
			if (success) {
				if (context != null) {
					AndroidUtils.vibrate(context, TimeConstants.SUCCESS_MESSAGE_SEND_VIBRO_DURATION);
				}
				notifySuccess(true);
			} else {
				notifyError(null);
			}
		} else {
			notifyCancel();
		}
	}
	
}
