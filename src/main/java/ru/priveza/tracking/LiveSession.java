/*
 * Extends a Live with the checkin state of one contact's session: the last checked-in position and
 * time, an estimated arrival, and an in-progress mark. LiveHandler queries it for departure,
 * arrival, due-interval and expiry decisions, while AutoCheckinTask marks checkins as started and
 * completed.
 */
package ru.priveza.tracking;

import ru.priveza.model.Live;
import ru.priveza.model.Position;

public class LiveSession extends Live {

	public static final long MIN_INTERVAL = 1000 * 60 * 5;
	
	public static final int MIN_CHECKIN_DISTANCE = 199;
	
	Position lastCheckin;
	long lastCheckinTime;

	int contactId;
	
	long estimatedArrivalTime;
	 
	long checkinProcessStarted;

	public LiveSession(int contactId, Position startPosition) {
		super(startPosition.getLive());
		this.contactId = contactId;
		setStartPosition(startPosition);
		// Recording the start as the first checkin makes lastCheckin non-null, which the distance
		// checks rely on.
		onCheckinCompleted(startPosition);
	}
	
	public int getContactId() {
		return contactId;
	}
	
	public void setEstimatedArrivalTime(long estimatedArrivalTime) {
		this.estimatedArrivalTime = estimatedArrivalTime;
		if (estimatedArrivalTime > getEnd().getTime()) {
			this.estimatedArrivalTime = getEnd().getTime();
		}
		// This check runs after the clamp to end. An argument under ten minutes ahead becomes now
		// plus ten minutes, even when that is past end.
		if (estimatedArrivalTime - System.currentTimeMillis() < 10 * 60 * 1000) {
			this.estimatedArrivalTime = System.currentTimeMillis() + 10 * 60 * 1000;
		}
	}
	
	public boolean isHasJustBeenCheckin() {
		return System.currentTimeMillis() - lastCheckinTime < 1000 * 60;
	}
	
	public boolean isOnDeparture(Position p) {
		// This is true once the position is more than 80 m from the start while the last checkin
		// is still within 80 m of it, so it repeats until a checkin away from the start completes.
		return startPosition.distance(p) > 80 && lastCheckin.distance(startPosition) < 80;
	}

	public long getEstimatedArrivalTime() {
		return estimatedArrivalTime;
	}
	
	public boolean isTimeToCheckin(Position position) {
		return System.currentTimeMillis() - lastCheckinTime > getCheckinInterval();
	}
	
	public boolean isNewPosition(Position p) {
		return lastCheckin.distance(p) > 80 || isOnArrival(p) || (lastCheckin.getName() == null && p.getName() != null);
	}

	public boolean isDepartureCheckingInterval() {
		return System.currentTimeMillis() - getStart().getTime() < 15 * 60 * 1000;
	}
	
	public boolean isSoonExpired() {
		// Because of the absolute value, this holds from 7 minutes before to 7 minutes after the
		// estimated end.
		return Math.abs(getEstimatedEndTime() - System.currentTimeMillis()) < 7 * 60 * 1000;
	}

	private long getEstimatedEndTime() {
		return estimatedArrivalTime > 0 ? estimatedArrivalTime : getEnd().getTime();
	}
	
	public long getLastCheckinTime() {
		return lastCheckinTime;
	}
	
	@Override
	public boolean isExpired() {
		// Gives a one-minute grace past the live's end.
		return System.currentTimeMillis() > getEnd().getTime() + 60000 || isOnArrival(lastCheckin);
	}
	
	public boolean isOnArrival(Position position) {
		// After a checkin completes at the arrival, lastCheckin is within 80 m, so this fires once
		// per approach. It is also silent for the first 5 minutes of the live.
		return getArrival() != null && position != null && lastCheckin.distance(getArrival()) > 80 && position.distance(getArrival()) < 80 && System.currentTimeMillis() - getStart().getTime() > 5 * 60 * 1000;
	}

	public void onCheckinCompleted(Position p) {
		checkinProcessStarted = 0;
		if (p != null) {
			lastCheckinTime = System.currentTimeMillis();
			lastCheckin = p;
		}
	}
	
	public boolean isCheckinProcess() {
		// After onCheckinCompleted resets the start to 0, the difference is huge and this returns
		// false.
		return System.currentTimeMillis() - checkinProcessStarted < 1000 * 60 * 2;
	}
	
	public void onCheckinStarted() {
		checkinProcessStarted = System.currentTimeMillis();
	}
	
	public long getEstimatedDuration() {
		return getEstimatedEndTime() - getStart().getTime();
	}
	
	private long getCheckinInterval() {
		// The interval is a fifth of the estimated duration, with a floor of 5 minutes. A
		// 60-minute live gives 12 minutes, and a 20-minute live gives 4, which is raised to 5.
		long result = getEstimatedDuration() / 5;
		if (result < MIN_INTERVAL) {
			result = MIN_INTERVAL;
		}
		return result;
	}
}
