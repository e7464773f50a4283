/*
 * Resets chosen categories of user data, named by the string constants passed to execute, both
 * locally and on the server. In the background it stops early without an internet connection, then
 * clears the local profile name and picture. It drops cached contacts or the whole cache as the
 * categories require, and finally calls the API reset with the same strings. The UI thread shows a
 * modal progress dialog meanwhile, then a completion alert or an error toast.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiNoConnectionException;
import ru.priveza.model.UserInfo;
import ru.priveza.ui.dialog.Tips;
import ru.priveza.utils.AndroidUtils;

public class ResetTask extends AsyncTask<String, Void, Object> {

	/**
	 * Category names accepted as execute arguments; they are passed unchanged to ApiMgr.reset.
	 */
	public static final String OUTCOMING = "outcoming";
	public static final String INCOMING = "incoming";
	public static final String CONTACTS = "contacts";
	public static final String PLACES = "places";
	public static final String PROFILE = "profile";

	protected static Logger logger = LoggerFactory.getLogger("GS");

	ProgressDialog progressDialog;
	Activity activity;
	
	/*
	 * Constructors
	 */

	public ResetTask(Activity activity) {
		this.activity = activity;
	}

	/*
	 * AsyncTask
	 */

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(
				activity,
				activity.getString(R.string.reset_deleting),
				activity.getString(R.string.reset_deleting));
	}

	@Override
	protected Object doInBackground(String... datas) {
		Object ret = null;
		try {
			if (!AndroidUtils.hasInternetConnection(activity)) {
				throw new ApiNoConnectionException();
			}
			Thread.sleep(500);
			
			List<String> list = Arrays.asList(datas);
			logger.debug("starting reset: " + list);

			if (list.contains(PROFILE)) {
				UserInfo user = Settings.getInstance().getCurrentUser();
				// Only the local Settings copy changes here; the server side is handled by the
				// reset call at the end.
				user.setName(user.getMsisdn());
				user.setPicture(null);
				Settings.getInstance().setCurrentUser(user);
			}

			if (list.contains(CONTACTS)) {
				// reload contact list
				App.getAppCache(activity).putContacts(null);
			}

			// Any one of these three categories clears the entire AppCache. Example:
			// execute(CONTACTS, PLACES) first nulls the cached contacts, then clears the whole
			// cache, then sends both names to reset.
			if (list.contains(OUTCOMING) || list.contains(INCOMING)
					|| list.contains(PLACES)) {
				App.getAppCache(activity).clear();
			}

			// Local changes above are already applied if this call throws; the exception is still
			// returned to onPostExecute.
			App.getApiMgr(activity).reset(datas);
		} catch (Exception e) {
			// InterruptedException from the sleep and the no-connection exception also land here
			// and become the result.
			ret = e;
			logger.error("", e);
		}

		return ret;
	}

	@Override
	protected void onPostExecute(Object res) {
		// When the activity is finishing or the task was cancelled, the dialog stays and nothing
		// is shown.
		if (!activity.isFinishing() && !isCancelled()) {
			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				logger.error("", e);
			}
			// Connection and IO errors get a toast. Other errors show nothing, and only a null
			// result shows the completion alert.
			if (res != null && res instanceof ApiException) {
				ApiException e = (ApiException) res;
				if (e instanceof ApiNoConnectionException) {
					String error = activity.getString(R.string.error_no_internet);
					Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
				} else if (e instanceof ApiIOException) {
					String error = activity.getString(R.string.error_io);
					Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
				}
			} else if (res == null) {
				Tips.showAlert(
						activity,
						activity.getString(R.string.settings_reset),
						activity.getString(R.string.reset_completed));
				logger.debug("success reset data…");
			}
		}
	}

}
