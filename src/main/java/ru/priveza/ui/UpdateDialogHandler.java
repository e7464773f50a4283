/*
 * Carries update-download UI requests onto the handler's thread as integer message codes, and
 * turns them into a confirm dialog, a horizontal progress dialog or toasts for the current
 * activity. showProgressDialog and incrementProgressBy wrap their argument in a message instead of
 * touching views, so the download side can call them from any thread. setParent must run before
 * the confirm OK button or a progress cancel is used, because both call back into the parent.
 * setContext lets the handler follow a new activity.
 */
package ru.priveza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.AppUpdateHelper;
import ru.priveza.R;

public class UpdateDialogHandler extends Handler {

	protected static final Logger logger = LoggerFactory.getLogger("GS");

	/**
	 * These are values for msg.what; handleMessage ignores any other code.
	 */
	public final static int SHOW_CONFIRM_DIALOG = 1;
	public final static int SHOW_PROGRESS_DIALOG = 2;
	public final static int UPDATE_PROGRESS_BAR = 3;
	public final static int SHOW_DOWNLOAD_START = 4;
	public final static int SHOW_DOWNLOAD_ERROR = 5;
	public final static int SHOW_ALREADY_STARTED = 6;
	public final static int SHOW_NO_CONNECTION = 7;
	public final static int SHOW_NO_SD_CARD = 8;
	public final static int CLOSE_PROGRESS_DIALOG = 10;

	Activity context;
	/**
	 * This is null until a SHOW_PROGRESS_DIALOG arrives while the activity is live, and null again
	 * after CLOSE_PROGRESS_DIALOG.
	 */
	ProgressDialog progressDialog;
	AlertDialog updateDialog;
	AppUpdateHelper parent;

	public UpdateDialogHandler(Activity context) {
		this.context = context;
	}

	public void setParent(AppUpdateHelper parent) {
		this.parent = parent;
	}

	public void setContext(Activity context) {
		// A confirm dialog built for another activity belongs to that one's window.
		if (this.context != context) {
			updateDialog = null;
		}
		this.context = context;
	}

	/**
	 * The max is the content length, so adding each chunk size fills the bar exactly when the
	 * whole body has arrived; for example, max 1000 is reached after chunks of 400, 400 and 200.
	 * The dialog can be cancelled but not by an outside touch, and cancelling tells the parent to
	 * cancel.
	 */
	private void createProgressBar(int contentLength) {
		if (context.isFinishing()) {
			return;
		}
		logger.debug("show Progress dialog");
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getResources().getString(
				R.string.download));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMax(contentLength);
		progressDialog.show();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				logger.debug("OnCancelListener");
				parent.cancel();
			}
		});
	}

	private void showConfirmDialog() {
		if (context != null && context.isFinishing()) {
			logger.debug("isFinishing, return");
			return;
		}
		// Built once and reused until OK or another activity (setContext) clears it, so the next
		// request builds a fresh one. It is not cancelable, so OK is the only way out.
		if (updateDialog == null) {
			updateDialog = new AlertDialog.Builder(context)
					.setMessage(R.string.update_found).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									updateDialog = null;
									dialog.cancel();
									parent.downloadUpdate();
								}
							}).create();

		}
		updateDialog.show();
	}

	/**
	 * This posts a message instead of building the dialog, so the dialog is created on the
	 * handler's thread whatever thread calls here.
	 */
	public void showProgressDialog(int contentLength) {
		Message msg = new Message();
		msg.what = SHOW_PROGRESS_DIALOG;
		msg.arg1 = contentLength;
		sendMessage(msg);
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void incrementProgressBy(int size) {
		Message msg = new Message();
		msg.what = UPDATE_PROGRESS_BAR;
		msg.arg1 = size;
		sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SHOW_PROGRESS_DIALOG:
			createProgressBar(msg.arg1);
			break;
		case UPDATE_PROGRESS_BAR:
			// the dialog is not created while the activity is finishing
			if (progressDialog != null) {
				progressDialog.incrementProgressBy(msg.arg1);
			}
			break;
		// Toasts use whichever activity setContext supplied last.
		case SHOW_DOWNLOAD_START:
			Toast.makeText(context, R.string.download_started,
					Toast.LENGTH_SHORT).show();
			break;
		case SHOW_DOWNLOAD_ERROR:
			Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT)
					.show();
			break;
		case SHOW_ALREADY_STARTED:
			Toast.makeText(context, R.string.already_downloading,
					Toast.LENGTH_LONG).show();
			break;
		case SHOW_NO_CONNECTION:
			Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG)
					.show();
			break;
		case SHOW_NO_SD_CARD:
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_LONG)
					.show();
			break;
		case SHOW_CONFIRM_DIALOG:
			showConfirmDialog();
			break;
		// Clearing the field also keeps later UPDATE_PROGRESS_BAR messages away from the dismissed
		// dialog.
		case CLOSE_PROGRESS_DIALOG:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			break;
		default:
			break;
		}
	}

}
