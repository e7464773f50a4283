package ru.priveza;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import ru.priveza.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.dao.Settings;

/**
 * Receives GCM callbacks. It records the device token and forwards push messages as an ordered
 * broadcast to this app's own receivers.
 */
public class GCMIntentService extends GCMBaseIntentService {

	protected static Logger logger = LoggerFactory.getLogger("GS.GCMService");

	public static final String PUSH_INTENT = "ru.priveza.intent.action.PUSH";

	public static final String EXTRA_PUSH_MESSAGE_EXTRAS = "messageExtras";

	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_COMMENT = "comment";
	public static final String EXTRA_TIME = "time";
	public static final String EXTRA_ADDRESS = "address";

	public GCMIntentService() {
		// The sender id is read from Settings when the service is constructed, so it must be set
		// before GCM starts this service.
		super(Settings.getInstance().getGCMId());
	}

	/**
	 * При первой регистрации (device токена ещё нет) в фоне уведомляет API менеджер,
	 * затем сохраняет новый device токен.
	 */
	@Override
	public void onRegistered(Context ctx, String registrationId) {

		logger.info("GCM onRegistered, registrationId=" + registrationId);

		// A null token marks the first registration. This check must run before setDeviceToken
		// below, which makes the token non-null.
		if (Settings.getInstance().getDeviceToken() == null) {
			// The API manager is notified on an AsyncTask, off the calling thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					App.getApiMgr(getApplicationContext()).onResult("push_registration");
					return null;
				}
			}.execute((Void[]) null);
		}
		Settings.getInstance().setDeviceToken(registrationId);
	}

	@Override
	protected void onUnregistered(Context ctx, String registrationId) {
		logger.info("GCM onUnregistered, registrationId=" + registrationId);
	}

	@Override
	public void onError(Context ctx, String errorId) {
		logger.error("GCM onError, errorId=" + errorId);
	}

	@Override
	protected void onMessage(final Context ctx, final Intent intent) {

		logger.info("GCM onMessage");

		Bundle extras = intent.getExtras();
		if (extras != null) {

			Intent i = new Intent();

			// Messages without a positive numeric userId are dropped. 0 is the fallback for a
			// missing or unparsable value.
			int contactId = Utils.toInt(intent.getStringExtra(USER_ID_EXTRA), 0);

			if (contactId > 0) {

				i.putExtra("contactId", contactId);

				i.putExtra(EXTRA_PUSH_MESSAGE_EXTRAS, intent.getExtras());

				i.setAction(PUSH_INTENT);
				// Only this app's receivers get the push, in turn, with the whole incoming extras
				// bundle nested under EXTRA_PUSH_MESSAGE_EXTRAS.
				i.setPackage(ctx.getPackageName());
				ctx.sendOrderedBroadcast(i, null);
			}
		}
	}

	private static final String USER_ID_EXTRA = "userId";
}
