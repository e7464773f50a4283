/*
 * Runs the tracking side of live sessions, in which this device shares its position with a contact
 * until an end time or arrival. startLive registers a LiveSession and opens a TrackingChannel over
 * the shared WebSocket. It also starts this thread, which every 10 s drops expired sessions, pings
 * the channels, resolves the current position, and launches an AutoCheckinTask for each session
 * that is due. A location listener and a delayed handler also push positions through the channels,
 * and the accelerometer supplies the moving flag. When no channel has a watcher, the location
 * observer and the accelerometer are switched off.
 */
package ru.priveza.tracking;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.asynctask.place.FullAccuracyLocationRequestTask;
import ru.priveza.asynctask.place.LoadDirectionTask;
import ru.priveza.asynctask.place.QuickAccuracyLocationRequestTask;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Direction;
import ru.priveza.model.Live;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.phone.NotificationMgr;
import ru.priveza.utils.Accelerometer;
import ru.priveza.utils.AndroidUtils;

public class LiveHandler extends Thread {
    
    private static final Logger logger = LoggerFactory.getLogger("GS.LiveHandler");
    
    public final static long MIN_GPS_SEARCH_INTERVAL = 60000 * 4;
    
    Context context;
    
    ApiMgr apiMgr;
    
    AppCache appCache;
    
    PlacesMgr placesMgr;
    
    LocationMgr locationMgr;
    
    WebSocket webSocket;
    
    /**
     * Live sessions are keyed by contact id and read from this thread, from UI callbacks and from
     * the location listener. A ConcurrentHashMap allows removal while another thread iterates.
     */
    Map<Integer, LiveSession> lives = new ConcurrentHashMap<Integer, LiveSession>(); 
    
    Map<Integer, TrackingChannel> channels = new ConcurrentHashMap<Integer, TrackingChannel>();
    
    LocationMgr.LocationListener trackingLocationListener;
    
    /**
     * These timestamps of the last quick and full location requests throttle each other in
     * checkCurrentLocation and needGPSLocationSearch.
     */
    long lastWifiLocationSearch = 0;
    
    long lastGPSLocationSearch = 0;
    
	/**
	 * This is the time of the last channel broadcast. A broadcast that comes within 500 ms of it
	 * is dropped, not deferred.
	 */
	private long lastChannelMessageTime;

	boolean running;
	
	NotificationMgr notificationMgr;
	
	Accelerometer accelerometer;
	
	long lastMoveTime;
	
	/**
	 * This keeps the watcher state from the previous broadcast, so the "watching finished"
	 * notification fires only on a change from watched to unwatched.
	 */
	private boolean currentlyHasWatchers;
	
	private LocationMgr getLocationMgr() {
		if (locationMgr == null) {
			locationMgr = LocationMgr.getInstance(context);
		}
		return locationMgr;
	}
	
	/**
	 * The result is true while the accelerometer reported a move within the last 30 s. It is false
	 * before any move has been seen.
	 */
	public boolean isMoving() {
		return lastMoveTime > 0 && System.currentTimeMillis() - lastMoveTime < 30000;
	}
	
	/**
	 * notificationMgr comes from casting the passed context itself, not its application context,
	 * so callers must pass the App instance.
	 */
	public LiveHandler(Context context, WebSocket webSocket) {
		this.context = context.getApplicationContext();
		apiMgr = App.getApiMgr(context);
		appCache = App.getAppCache(context);
		placesMgr = ((App) this.context).getPlacesMgr();
		this.webSocket = webSocket;
		notificationMgr = ((App) context).getNotificationMgr();
		trackingLocationListener = new LocationMgr.LocationListener() {
			
			public void onChange(Location location) {
				postMessageToTrackingChannels(location);
			}

			@Override
			public String getSource() {
				return "TRACKING";
			}
		};
		accelerometer = new Accelerometer(context, new Accelerometer.MoveDetectListener() {
			
			@Override
			public void onMove() {
				lastMoveTime = System.currentTimeMillis();
			}
			
			@Override
			public void onChanged(int x, int y, int z) {}
		});
	}
	
	public void watch(int receiverId) {
		getTrackingChannel(receiverId).sendWatch();
	}
	
	/**
	 * Channels are created on demand and cached per receiver. A lookup for an unknown id therefore
	 * opens a new channel as a side effect.
	 */
	public TrackingChannel getTrackingChannel(int receiverId) {
		TrackingChannel channel = channels.get(receiverId);
		if (channel == null) {
			logger.debug("open new TrackingChannel for receiverId=" + receiverId);
			channel = new TrackingChannel(webSocket, receiverId);
		}
		channels.put(receiverId, channel);
		return channel;
	}
	
	/**
	 * This must run on a thread with a Looper, because new Handler() binds to the calling thread's
	 * looper.
	 */
	public void startLive(final int senderId, Position position) {
		if (!position.isLive()) {
			logger.error("is no live position: " + position);
		} else {
			logger.debug("start Live for " + senderId);
			final LiveSession liveSession = new LiveSession(senderId, position);
			// With an arrival target and a precise fix, the route duration times 1.5 is added to
			// now. setEstimatedArrivalTime then clamps the result.
			if (position.getLive().getArrival() != null) {
				Location location = getLocationMgr().getActualAccuracyLocation();
				if (location != null) {
					logger.debug("search direction to arrival " + position.getLive().getArrival() + " from " + location);
					new LoadDirectionTask(context, new LoadDirectionTask.CompleteListener() {
						
						@Override
						public void onComplete(Direction direction) {
							if (direction != null) {
								logger.debug("direction:  " + direction);
								liveSession.setEstimatedArrivalTime(System.currentTimeMillis() + (long) (direction.getDuration() * 1.5));
								logger.debug("estimated arrival Time: " + new Date(liveSession.getEstimatedArrivalTime()));
							}
						}
					}).execute(new Coordinates(location), position.getLive().getArrival());
				}
			}
			lives.put(senderId, liveSession);
			logger.debug("start Live for " + senderId + ", duration:  " + (liveSession.getDuration() / 60000) + "/mins");
			// Thread.start may be called only once per thread, so the running flag keeps later
			// lives from starting it again.
			if (!running) {
				running = true;
				start();
			}
			webSocket.reconnect();
			// After 5 s, the current fix is pushed to the channels, which gives watchers a first
			// position soon after the socket reconnects.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					postMessageToTrackingChannels(getLocationMgr().getActualAccuracyLocation());
				}
			}, 5000);
			accelerometer.register();
			getTrackingChannel(senderId).addListener(new TrackingChannel.MessageListener() {
				
				@Override
				public void onPosition(Position position) {
				}
				
				@Override
				public void onWatch(boolean started) {
					if (started) {
						logger.debug("contact " + senderId + " start watching");
						accelerometer.register();
					}
					// Watching only turns on the tracking observer while this contact's live is
					// still active, so each new fix reaches the channels through
					// trackingLocationListener.
					if (isLive(senderId)) {
						notificationMgr.notifyAboutWatcher(senderId, started);
						getLocationMgr().startObserver(trackingLocationListener);
						ContactInfo contact = appCache.getContact(senderId);
						if (contact != null) {
							contact.setWatcher(true);
						}
					}
				}
				
				@Override
				public String getSourceName() {
					return trackingLocationListener.getSource();
				}
			});
		}
	}
	
	/**
	 * The session is removed locally before the server call, so it is gone even when cancelLive
	 * throws. The trailing ping may be skipped by the 500 ms throttle.
	 */
	public void stopLive(int contactId) throws ApiException  {
		logger.debug("stopLive " + contactId);
		lives.remove(contactId);
		apiMgr.cancelLive(contactId);
		postMessageToTrackingChannels(null);
	}
	
	/**
	 * Expired sessions stay in the map until clearExpired runs but are reported here as absent.
	 */
	public Live getLive(int receiverId) {
		LiveSession session = lives.get(receiverId);
		if (session!= null && session.isExpired()) {
			session = null;
		}
		return session;
	}
	
	public boolean isLive(int receiverId) {
		return lives.get(receiverId) != null && !lives.get(receiverId).isExpired();
	}
	
	public boolean isWatcher(int receiverId) {
		return getTrackingChannel(receiverId).isWatcher();
	}
	
	/**
	 * When the last session is removed, the tracking location observer is stopped. An already
	 * empty map leaves the observer as it is.
	 */
	private synchronized void clearExpired() {
		if (!lives.isEmpty()) {
			for (LiveSession session: lives.values()) {
				if (session.isExpired()) {
					lives.remove(session.getContactId());
				}
			}
			if (lives.isEmpty()) {
				getLocationMgr().stopObserver(trackingLocationListener.getSource());
			}
		}
	}
	
	private boolean hasRequests() {
		for (LiveSession session : lives.values()) {
			if (needResponse(session)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A checkin is owed when the contact asked for one within the last 3 minutes and this
	 * session's last checkin is over a minute old.
	 */
	private boolean needResponse(LiveSession session) {
		ContactInfo contact = appCache.getContact(session.getContactId());
		return contact != null && contact.isHasRequest() && System.currentTimeMillis() - contact.getRequestTime().getTime() < 3 * 60 * 1000 && System.currentTimeMillis() - session.getLastCheckinTime() > 60000;
	}

	@Override
	public void run() {
		logger.debug("start tracking Handler");
		running = true;
		while(running) {
			try {
				// The 10 s sleep comes first, so the first round runs 10 s after start. An
				// interrupt is caught below and does not end the loop.
				sleep(10000);
				clearExpired();
				if (AndroidUtils.hasInternetConnection(context)) {
					// A null location sends pings and refreshes each contact's watcher flag
					// instead of sending a position.
					postMessageToTrackingChannels(null);
					Position position = checkCurrentLocation();
					if (position != null) {
						for (LiveSession session : lives.values()) {
							if (session.isTimeToCheckin(position) || needResponse(session) || session.isOnDeparture(position) || session.isOnArrival(position)) {
								logger.debug("time to checkin for " + session.getContactId());
								if (session.isOnDeparture(position)) {
									logger.debug("On Departure " + position);
								}
								if (session.isOnArrival(position)) {
									logger.debug("On Arrival " + position);
									// The live is stopped before the checkin, but this session
									// object is still used for the arrival checkin below, which
									// cancels the live on the server again if this call fails.
									try {
										stopLive(session.getContactId());
									} catch (ApiException e) {
										logger.error("", e);
									}
								}
								if (session.isHasJustBeenCheckin()) {
									logger.debug("is has just been checkin , skip");
								} else {
									// The checkin type comes from two flags: notify gives
									// "default"; otherwise addHistory gives "noalert"; otherwise
									// "nohistory". For example, an interval checkin at an
									// unchanged spot that is not near its end sends "nohistory".
									boolean notify = session.isOnDeparture(position) || needResponse(session) || ((position.getName() != null && session.isNewPosition(position)) || session.isOnArrival(position));
									boolean addHistory = notify || (session.isNewPosition(position) && session.isSoonExpired());
									new AutoCheckinTask(context, session, position, notify ? "default" : !addHistory ? "nohistory" : "noalert").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}

	/**
	 * Returns null when no usable fix exists yet. A search started here only helps a later round.
	 */
	private Position checkCurrentLocation() {
		Location location;
		Position result = null;
		location = getLocationMgr().getActualAccuracyLocation();
		// A precise fix takes the name and id of the user's own saved place within 80 m, if there
		// is one.
		if (location != null) {
			result = new Position(location);
			Place place = placesMgr.getMyPlaceInRadius(result, 80);
			if (place != null) {
				result.setName(place.getName());
				result.setId(place.getId());
			}
		} else if (needGPSLocationSearch()) {
			lastGPSLocationSearch = System.currentTimeMillis();
			new FullAccuracyLocationRequestTask(context, null).execute();
		} else {
			// A quick search is issued only if neither kind of search ran in the last 5 minutes.
			if (System.currentTimeMillis() - lastGPSLocationSearch > 300000 && System.currentTimeMillis() - lastWifiLocationSearch > 300000) {
				lastWifiLocationSearch = System.currentTimeMillis();
				if (context != null) {
					new QuickAccuracyLocationRequestTask(context, null).execute();					
				}
			}
			location = getLocationMgr().getLastLocation();
			// The fallback accepts the last known fix only if it is better than 110 m and under 5
			// minutes old.
			if (location != null && location.getAccuracy() < 110 && System.currentTimeMillis() - location.getTime() < 300000) {
				result = new Position(location);
			}
		}
		return result;
	}

	private boolean isDepartureCheckingInterval() {
		for (LiveSession session : lives.values()) {
			if (session.isDepartureCheckingInterval()) {
				return true;
			}
		}
		return false;
	}
	
	private boolean needGPSLocationSearch() { 
		// A full search runs at most every 2 minutes during any session's departure window, and
		// otherwise every 4 minutes. It also waits at least a minute after a quick search.
		if (System.currentTimeMillis() - lastGPSLocationSearch < (isDepartureCheckingInterval() ? 1000 * 60 * 2 : MIN_GPS_SEARCH_INTERVAL)) return false;
		if (System.currentTimeMillis() - lastWifiLocationSearch < 1000 * 60) return false;
		if (hasRequests()) {
			logger.debug("start GPS (reason: has requests)");
			return true;
		} else if (isDepartureCheckingInterval()) {
			logger.debug("start GPS (reason: departure time)");
			return true;
		} else {
			for (LiveSession session : lives.values()) {
				if (session.isSoonExpired()) {
					logger.debug("start GPS (reason: soon expired time)");
					return true;
				}
			}
			// With no pending reason, a full search still runs once more than 30 minutes have
			// passed since the last one.
			return System.currentTimeMillis() - lastGPSLocationSearch > 30 * 1000 * 60;
		}
	}
	
	private void postMessageToTrackingChannels(Location location) {
		if (System.currentTimeMillis() - lastChannelMessageTime < 500) return;
		lastChannelMessageTime = System.currentTimeMillis();
		boolean hasWatchers = false;
		for (LiveSession session : lives.values()) {
			if (!session.isExpired()) {
				TrackingChannel channel = getTrackingChannel(session.getContactId());
				if (channel.isWatcher()) {
					hasWatchers = true;
				}
				if (location != null) {
					Position pos = new Position(location);
					pos.setMoving(isMoving());
					channel.sendPosition(pos);
				} else {
					channel.sendPing();
					ContactInfo contact = appCache.getContact(session.getContactId());
					if (contact != null) {
						contact.setWatcher(channel.isWatcher());
					}
				}
			}
		}
		// Tracking stops only while a location search is in progress, which keeps each later
		// broadcast from stopping it again.
		if (!hasWatchers && getLocationMgr().isSearchProcess()) {
			logger.debug("no watchers…");
			getLocationMgr().stopObserver(trackingLocationListener.getSource());
			accelerometer.unregister();
			if (currentlyHasWatchers) {
				notificationMgr.notifyWatchingFinish();
			}
		}
		currentlyHasWatchers = hasWatchers;
	}
	
}
