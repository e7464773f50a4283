/*
 * Sends one automatic checkin for a live session off the main thread. It skips the work when there
 * is no network or when the session already has a checkin in flight, retries failed API calls, and
 * records the server's history reply in the app cache.
 */
package ru.priveza.tracking;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Position;
import ru.priveza.utils.AndroidUtils;

public class AutoCheckinTask extends AsyncTask<Void, Void, Void>{

	private static final Logger logger = LoggerFactory.getLogger("GS.AutoCheckin");
	
	LiveSession session;
	Position position;
	String checkinType;
	Context context;

	public AutoCheckinTask(Context context, LiveSession session, Position position, String checkinType) {
		this.session = session;
		this.position = position;
		this.checkinType = checkinType;
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (AndroidUtils.hasInternetConnection(context)) {
			// onCheckinStarted marks the session busy so that a task started by the next
			// LiveHandler round is skipped. If all retries fail, onCheckinCompleted is never
			// called, and the busy mark lasts two minutes from the start.
			if (!session.isCheckinProcess()) {
				session.onCheckinStarted();
				logger.debug("auto checkin (" + checkinType + ") for " + session.getContactId() + " > " + position);
				List<HistoryItem> result = null;
				// There are up to three attempts, with a 15 s pause after each ApiException. The
				// pause also follows the last failure, so a full failure holds this worker for at
				// least 45 s.
				for (int i = 0; i < 3; i++) {
					try {
						// On arrival, the live is cancelled on the server before the checkin, and
						// the comment tells the receiver why it ended.
						if (session.isOnArrival(position)) {
							position.setComment(context.getString(R.string.live_on_arrival));
							App.getApiMgr(context).cancelLive(session.getContactId());
						}
						result = App.getApiMgr(context).checkin(session.getContactId(), position, checkinType);
						break;
					} catch (ApiException e) {
						logger.error("cannot send message (" + i + " attemp): " + e + ", sleep 15s");
						try {
							Thread.sleep(15000);
						} catch (InterruptedException e1) {}
					}
				}
				// A non-null result means a checkin succeeded. Passing the position advances the
				// session's last checkin, which its distance and interval checks are based on.
				if (result != null) {
					App.getAppCache(context).putHistory(session.getContactId(), result);
					session.onCheckinCompleted(position);
				}
			} else {
				logger.debug("checkin is progress");
			}
		}
		return null;
	}
}
