/*
 * Asks the server to send an SMS code to the candidate phone number, with a progress dialog shown
 * in the meantime. doInBackground checks connectivity and the number before calling sendCode. It
 * returns either the AuthResponse or the ApiException that stopped it. On success, onPostExecute
 * records the send time and replaces this activity with EnterCodeActivity. On failure it picks a
 * message by exception type and reports invalid-number, already-sent and unknown errors through
 * ACRA.
 */
package ru.priveza.asynctask.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiInvalidParamException;
import ru.priveza.dao.api.exception.ApiNoConnectionException;
import ru.priveza.model.AuthResponse;
import ru.priveza.ui.activity.EnterCodeActivity;

public class SendPhoneTask extends AsyncTask<Void, Void, Object> {
	protected static final Logger logger = LoggerFactory.getLogger("GS.SendPhoneTask");
	private ProgressDialog dialog;
	private Activity activity;

	public SendPhoneTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialog.show(activity, "", activity.getString(R.string.enter_phone_send_request));
	}

	@Override
	protected Object doInBackground(Void... args) {
		Object result = null;
		try {
			String msisdn = Utils.getValidMsisdn(Settings.getInstance().getCandidateMsisdn());
			logger.debug("request SMS with code for msisdn = " + msisdn);

			// Connectivity is checked before the number, so with no network an invalid number
			// still gets the no-internet message.
			if (!AndroidUtils.hasInternetConnection(activity))
				throw new ApiNoConnectionException();

			// A null from getValidMsisdn means the stored number did not validate, and the
			// resulting exception leads to the invalid-number dialog.
			if (msisdn == null)
				throw new ApiInvalidParamException("");

			result = App.getApiMgr(activity).sendCode(msisdn);
		} catch (ApiException ex) {
			logger.debug(ex.getMessage());
			result = ex;
		}
		return result;
	}

	private void showErrorDialog(int messageID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(messageID).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onPostExecute(Object response) {
		// If the activity is finishing, the progress dialog is not dismissed and nothing else
		// runs.
		if (activity.isFinishing())
			return;
		dialog.dismiss();
		if (isCancelled())
			return;
		if (response instanceof AuthResponse) {
			logger.debug("success send request, response " + response);

			Settings.getInstance().setRegistrationCodeSendTime();

			activity.startActivityForResult(new Intent(activity, EnterCodeActivity.class), 0);
			activity.finish();
		} else if (response instanceof ApiException) {
			ApiException ex = (ApiException) response;
			if (ex instanceof ApiNoConnectionException)
				showErrorDialog(R.string.enter_phone_error_no_internet);
			else if (ex instanceof ApiIOException)
				showErrorDialog(R.string.enter_phone_error_connection);
			else if (ex instanceof ApiInvalidParamException) {
				showErrorDialog(R.string.enter_phone_error_invalid_number);
				AndroidUtils.sendACRALog("msisdn=" + Settings.getInstance().getCandidateMsisdn(), ex);
			} else if (ex.getErrorCode() == ApiException.AUTH_CODE_ALREADY_SENT_ERROR_CODE) {
				showErrorDialog(R.string.enter_phone_error_already_sent);
				AndroidUtils.sendACRALog(ex);
			} else {
				showErrorDialog(R.string.enter_phone_error_unknown);
				AndroidUtils.sendACRALog(ex);
			}
		}
	}
}
