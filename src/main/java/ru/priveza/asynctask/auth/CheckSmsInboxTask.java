/*
 * Polls the SMS inbox in the background for a registration message. Once a message yields an auth
 * code, the task passes the code to the app through a local broadcast with the AUTH_SMS action.
 * The inbox is checked about once a second, and polling stops after five minutes, when the
 * activity finishes, or when the task is cancelled. Devices without telephony skip polling
 * entirely.
 */
package ru.priveza.asynctask.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.dao.Settings;
import ru.priveza.phone.PhoneDataMgr;

public class CheckSmsInboxTask extends AsyncTask<Void, Void, Void> {
	protected static Logger logger = LoggerFactory.getLogger("GS.CheckSmsInbox");
	private Activity activity;
	private long startTime;

	public CheckSmsInboxTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		this.startTime = System.currentTimeMillis();

		PackageManager manager = activity.getApplicationContext().getPackageManager();
		if (!manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			logger.debug("no SMS feature");
		} else {
			logger.debug("Start CheckSmsInboxTask...");
			while (!activity.isFinishing() && !isCancelled()) {

				// 5 * 60 * 1000 = 300000 ms, so polling gives up five minutes after doInBackground
				// began.
				if (System.currentTimeMillis() - startTime >= 5 * 60 * 1000)
					break;

				PhoneDataMgr phoneMgr = PhoneDataMgr.getInstance(activity.getApplicationContext());
				// Only messages from the last 60 seconds are considered.
				String lastMsg = phoneMgr.getLastRegistrationMessage(new Date(System.currentTimeMillis() - 60 * 1000));
				if (!Utils.isEmpty(lastMsg)) {
					String code = Settings.getInstance().getAuthCodeFromSMS(lastMsg);
					logger.debug("found registration message in inbox, code found:" + (code != null));
					if (code != null) {
						Intent intent = new Intent();
						intent.putExtra("code", code);
						intent.setAction("ru.priveza.intent.action.AUTH_SMS");
						intent.setPackage(activity.getPackageName());
						LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
						break;
					} else {
						// A registration message with no extractable code is logged and reported,
						// and polling goes on. The same message can therefore be reported again
						// each second while it stays inside the one-minute window.
						String msg = "Unknown SMS format with registration code: '" + lastMsg + "'";
						logger.error(msg);
						AndroidUtils.sendACRALog(msg);
					}
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException ex) {
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void response) {
		logger.debug("onPostExecute, activity.isFinished:" + activity.isFinishing() + ", isCanceled:" + isCancelled());
	}
}
