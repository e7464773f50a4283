/*
 * Fetches app properties from the server in the background when Settings says an update is due,
 * and copies three of them into Settings. Only versionCode, apkLink and time are read; any other
 * key is ignored. I/O failures are only logged, while other API errors are also reported through
 * ACRA.
 */
package ru.priveza.asynctask.auth;

import android.content.Context;
import android.os.AsyncTask;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;

public class LoadServerSettingsTask extends AsyncTask<Void, Void, Void> {
	private static final Logger logger = LoggerFactory.getLogger("GS.LoadSettings");
	Context context;

	public LoadServerSettingsTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... args) {
		if (Settings.getInstance().isNeedServerSettingsUpdate()) {
			updateAppSettings(context);
		}
		return null;
	}

	private void updateAppSettings(Context context) {
		try {
			try {
				// Waits two seconds before the request; an interruption only cuts the wait short.
				Thread.sleep(2000L);
			} catch (InterruptedException ex) {
			}
			Properties properties = App.getApiMgr(context).getAppProperties();
			if (!properties.isEmpty()) {
				for (Object key : properties.keySet()) {

					String val = properties.getProperty(key.toString());
					if (val != null) {
						if (key.equals("versionCode")) {
							Settings.getInstance().setServerVersionCode(Utils.toInt(val, 0));
							logger.debug("update property: " + key.toString() + "='" + val + "'");
						}

						if (key.equals("apkLink")) {
							Settings.getInstance().setServerAppLink(val);
							logger.debug("update property: " + key.toString() + "='" + val + "'");
						}

						if (key.equals("time")) {
							Settings.getInstance().setServerTimeOffset(Utils.toLong(val, 0L));
							logger.debug("update property: " + key.toString() + "='" + val + "'");
						}
					}
				}
				// Reached only when the server returned at least one property. An empty set leaves
				// the update flag untouched, so a later run tries again.
				Settings.getInstance().setServerSettingsUpdated();
				logger.debug("server settings updated");
			}
		} catch (ApiIOException e) {
			logger.debug("Error loading app settings from server: " + e.getMessage());
		} catch (ApiException e) {
			logger.error("Error loading app settings from server", e);
			AndroidUtils.sendACRALog(e);
		}
	}
}
