/*
 * Runs one contact update in the background with no listener; an ApiException is only logged, and
 * the task always returns null.
 */
package ru.priveza.asynctask.contact;

import android.content.Context;

import ru.priveza.dao.api.exception.ApiException;

public class SingleCheckEventsTask extends CheckEventsTask {

	public SingleCheckEventsTask(final Context context) {
		super(context, null);
		logger.debug("start SingleCheckEventsTask \u2026");
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			updateContacts();
		} catch (ApiException e) {
			logger.error("", e);
		}
		return null;
	}

}
