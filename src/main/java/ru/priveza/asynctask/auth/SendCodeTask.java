/*
 * Sends the verification code the user entered to the server and applies the result on the UI
 * thread. The code field is disabled while the request runs. doInBackground tries up to
 * CONNECTION_ATTEMPTS times and returns either an AuthResponse or the ApiException that ended it.
 * onPostExecute then logs the user in, asks for the code again, or shows an error dialog that
 * sends the user back to phone entry.
 */
package ru.priveza.asynctask.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Toast;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.model.AuthResponse;
import ru.priveza.ui.activity.EnterPhoneActivity;

public class SendCodeTask extends AsyncTask<String, Void, Object> {
	protected static final Logger logger = LoggerFactory.getLogger("GS.SendCodeTask");

	private Activity activity;
	private EditText codeEdit;

	/**
	 * Number of tries on ApiIOException; any other ApiException ends the loop at once.
	 */
	public static final int CONNECTION_ATTEMPTS = 3;

	public SendCodeTask(Activity activity, EditText codeEdit) {
		this.activity = activity;
		this.codeEdit = codeEdit;
	}

	@Override
	protected void onPreExecute() {
		codeEdit.setEnabled(false);
	}

	@Override
	protected Object doInBackground(String... codes) {
		Object result = null;
		try {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
			String msisdn = Utils.getValidMsisdn(Settings.getInstance().getCandidateMsisdn());
			// Only the first string passed to execute is used as the code.
			String code = codes[0];

			for (int i = 1; i <= CONNECTION_ATTEMPTS; i++) {
				try {
					logger.debug("Attempt: " + i + ", send verification code for msisdn = " + msisdn);
					result = App.getApiMgr(activity).verify(msisdn, code);
					return result;
				} catch (ApiIOException ex) {
					// On the last failed attempt the I/O error propagates to the outer catch and
					// becomes the result. Before that, the user gets a toast and a three-second
					// pause.
					if (i == CONNECTION_ATTEMPTS)
						throw ex;

					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, R.string.enter_code_error_attempt, Toast.LENGTH_LONG).show();
						}
					});

					try {
						Thread.sleep(3000);
					} catch (InterruptedException ex2) {
					}
				}
			}
			// Reached only if CONNECTION_ATTEMPTS is below 1, because every loop pass either
			// returns or, on its last try, throws.
			throw new ApiIOException("");
		} catch (ApiException ex) {
			logger.debug(ex.getMessage());
			result = ex;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object response) {
		if (activity.isFinishing())
			return;
		// A cancelled task still re-enables the field, but a finishing activity is left alone.
		codeEdit.setEnabled(true);
		if (isCancelled())
			return;
		if (response instanceof AuthResponse) {
			String accessToken = ((AuthResponse) response).getAccessToken();
			if (!Utils.isEmpty(accessToken)) {
				logger.debug("code verified");
				Settings.getInstance().login((AuthResponse) response);
			} else {
				// An AuthResponse without an access token means the code was wrong. attempts is
				// formatted into the message, and the field is cleared for another try.
				int attempts = ((AuthResponse) response).getAttempts();
				logger.debug("wrong code, attempts: " + attempts);
				Toast.makeText(activity, activity.getString(R.string.enter_code_error_wrong_code, attempts), Toast.LENGTH_LONG).show();
				codeEdit.setText("");
			}
		} else if (response instanceof ApiException) {
			ApiException ex = (ApiException) response;
			if (ex.getErrorCode() == ApiException.AUTH_CODE_EXPIRED_ERROR_CODE)
				showErrorDialog(R.string.enter_code_error_expired);
			else if (ex instanceof ApiIOException)
				showErrorDialog(R.string.enter_code_error_io);
			else {
				showErrorDialog(R.string.enter_phone_error_unknown);
				logger.error("", ex);
				AndroidUtils.sendACRALog(ex);
			}
		}
	}

	private void showErrorDialog(int messageID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(messageID).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				activity.startActivityForResult(new Intent(activity, EnterPhoneActivity.class), 0);
				activity.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
