/*
 * Manages the user's saved places, checkin history, nearby-place searches and directions, using
 * two caches in front of remote APIs. Nearby searches without a query and directions are cached
 * under keys built from coordinates snapped to a grid, so that nearby points share one entry. Each
 * accurate checkin goes to the front of a capped most-recent-first list, stamps the matching saved
 * place with the current time, and may record a pattern index for the contact and the current
 * two-hour slot. lastAccuracyLocation is set only by getNearPlacesFromCache, and isWrongLocation
 * reads it, so isWrongLocation's answer depends on earlier calls.
 */
package ru.priveza.dao.impl;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.TimeConstants;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.DataCache;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.DirectionsApi;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.impl.GoogleDirectionsApi;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Direction;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Live;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.utils.Utils;

public class PlacesMgrImpl implements PlacesMgr {

	/**
	 * Distance threshold, in the units Place.distance returns, for calling a place "around" a
	 * location; isWrongLocation multiplies it by 7, giving 10500.
	 */
	public static final int AROUND_RADIUS = 1500;
	/**
	 * saveCheckin adds one entry and then trims at most one, so the stored list never grows past
	 * this size once it is within it.
	 */
	public static final int CHECKIN_HISTORY_LIMIT = 300;
	protected final static Logger logger = LoggerFactory.getLogger("GS.PlacesMgr");
	
	/**
	 * Most recent accurate location seen by getNearPlacesFromCache; null until then.
	 */
	Coordinates lastAccuracyLocation;		
	
	Context context;
	DataCache searchCache;
	ApiMgr apiMgr;	
	AppCache appCache;
	DirectionsApi directionsApi;
	
	public PlacesMgrImpl(Context context) {
		this.context = context;
		searchCache = new SharedPreferencesDataCacheImpl(context, "searchCache");
		apiMgr = App.getApiMgr(context);
		appCache = App.getAppCache(context);
		directionsApi = new GoogleDirectionsApi(context);
	}
	

	/**
	 * The list is sorted nearest first, so only the first element needs the strict radius check.
	 */
	public Place getMyPlaceInRadius(Coordinates location, int radius) {
		List<Place> places = getMyPlacesByDistance(location);
		return !places.isEmpty() && places.get(0).distance(location) < radius ? places.get(0) : null;
	}
	
	/**
	 * Starts from the most recent checkin within AROUND_RADIUS of location. The latest checkin
	 * overrides that choice if it is under 10 minutes old, and is also used when nothing is nearby
	 * and it is under 12 hours old. For example, a checkin 5 minutes ago 3000 away wins over an
	 * older one 100 away.
	 */
	public Place getHistoryPlace(Coordinates location) {
		List<Place> lastCheckins = getLastCheckins();		
		Place offered = null;
		
		if (!lastCheckins.isEmpty()) {
			
			for (Place p : lastCheckins) {
				if (p.distance(location) < AROUND_RADIUS) {
					offered = p;
					break;
				}
			}			
			
			Place last = lastCheckins.get(0);
			
			if (last.getTime() != null) {
				boolean justCheckin = System.currentTimeMillis() - last.getTime().getTime() < 600000L; // 10 min
				boolean withinHalfDay = System.currentTimeMillis() - last.getTime().getTime() < TimeConstants.MILLIS_PER_HOUR * 12L; // 12 hours
				
				if (justCheckin || offered == null && withinHalfDay) {
					offered = last;
				}
			}			
		}
		
		if (offered != null) {
			// The radius field carries the current distance to location, and places with no name
			// fall back to their address.
			offered.setRadius(offered.distance(location));
			if (offered.getName() == null) {
				offered.setName(offered.getAddress());
			}
		}
		
		return offered;
	}
	
	public List<Place> getMyPlacesByDistance(Coordinates location) {
		return getMyPlacesByDistance(location, 0);
	}
	
	/**
	 * A maxRadius of 0 means no limit. The list from getMyPlaces is sorted in place before it is
	 * filtered.
	 */
	public List<Place> getMyPlacesByDistance(final Coordinates location, int maxRadius) {
		
		List<Place> my = getMyPlaces();
		Collections.sort(my, createDistanceComparator(location));
		
		List<Place> result = new ArrayList<Place>();
		for (Place p : my) {
			if (maxRadius == 0 || p.distance(location) < maxRadius) {
				result.add(p);
			}
		}
		
		return result;
	}
	
	public List<Place> getMyPlaces() {
		List<Place> my = appCache.getMyPlaces();
		// An empty result is a new list, so callers can sort it or add to it.
		if (my == null || my.isEmpty()) {
			return new ArrayList<Place>();
		}
		else {
			return appCache.getMyPlaces();
		}
	}
	
	private Comparator<Place> createDistanceComparator(final Coordinates location) {
		return new Comparator<Place>() {

			public int compare(Place p1, Place p2) {
				return Integer.valueOf(p1.distance(location))
						.compareTo(p2.distance(location));
			}
		};
	}
	
	private Comparator<Place> createTimeComparator() {
		return new Comparator<Place>() {

			// A missing time counts as 0, so the comparator sorts such places first and the rest
			// oldest to newest.
			public int compare(Place p1, Place p2) {
				return Long.valueOf(p1.getTime() != null ? p1.getTime().getTime() : 0)
						.compareTo(p2.getTime() != null ? p2.getTime().getTime() : 0);
			}
		};
	}
	
	/**
	 * Returns null, not an empty list, when the location is missing, incorrect or inaccurate, or
	 * when the key is not cached; the entry is written by getNearPlacesFromApi.
	 */
	public List<Place> getNearPlacesFromCache(Coordinates location) {
		
		if (location != null && location.isCorrect() && location.isAccuracy()) {
			lastAccuracyLocation = location;
			
			int lat = roundToKey(location.getLat());
			int lng = roundToKey(location.getLng());
			
			List<Place> result = searchCache.get("search." + lat + "." + lng, new TypeToken<List<Place>>(){}.getType());
			
			if (result != null) {
				logger.debug("found search result (" + result.size() + ") in cache, cache key: " + lat + "." + lng);
				setDistance(location, result);
				return result;
			}
		}
		
		return null;
	}
	
	/**
	 * Worked example: 55.75583 gives base 557558, tens 557550 and rest 8, which snaps to 6, so the
	 * key is 557556. Rests 0..9 map to 0,0,0,3,3,3,6,6,6,9. Negative values truncate toward zero,
	 * so they snap symmetrically.
	 */
	private int roundToKey(double coord) {
		// scale to 4 decimals and snap the last digit down to a multiple of 3
		int base = (int) Math.round(coord * 10000);
		int tens = (int) (base / 10.0) * 10;
		int rest = base - tens;
		return (int) (rest / 3.0) * 3 + tens;
	}

	private void setDistance(Coordinates location, List<Place> result) {
		if (location != null && result != null) {
			for (Place p : result) {
				p.setRadius(p.distance(location));
			}
		}
	}
	
	/**
	 * skip is matched with Place.equals. setDistance runs over all, and result holds the same
	 * objects, so the returned places also carry their radii.
	 */
	public List<Place> getNearPlacesMore(Coordinates location, List<Place> skip) throws ApiException {
		
		List<Place> all = apiMgr.getNearPlaces(location, null, true);
		List<Place> result = new ArrayList<Place>();
		
		for (Place p : all) {
			if (!skip.contains(p)) {
				result.add(p);
			}
		}
		
		setDistance(location, all);		
		return result;
	}

	public List<Place> getNearPlacesFromApi(Coordinates location, String queryString) throws ApiException {

		List<Place> result = apiMgr.getNearPlaces(location, queryString, false);
		
		// Only query-less, non-empty searches with a correct location whose radius is under 3500
		// are cached, for five days, under the same key getNearPlacesFromCache reads.
		if (Utils.isEmpty(queryString) && !result.isEmpty() && location.isCorrect() && location.getRadius() < 3500) {
			int lat = roundToKey(location.getLat());
			int lng = roundToKey(location.getLng());
			searchCache.put("search." + lat + "." + lng, result, 1000L * 3600 * 24 * 5);
		}
		
		setDistance(location, result);
		return result;
	}
	
	/**
	 * After the time is set, sorting by time moves the checked-in place to the end, behind places
	 * with no time.
	 */
	private void onMyPlaceCheckin(int placeId) {
		List<Place> mPlaces = getMyPlaces();
		for (Place p : mPlaces) {
			if (p.getId() == placeId) {
				p.setTime(new Date());
			}
		}
		Collections.sort(mPlaces, createTimeComparator());		
		appCache.putMyPlaces(mPlaces);
	}
	
	public void saveCheckin(int contactId, Position place) {
	
		// Inaccurate positions are ignored entirely, so nothing is stored and no pattern is saved.
		if (place.isAccuracy()) {
			
			LinkedList<Place> last = getLastCheckins();
			
			// Removing an equal entry first moves a repeated place to the front instead of keeping
			// a duplicate.
			last.remove(place);
			last.addFirst(place);

			if (last.size() > CHECKIN_HISTORY_LIMIT) {
				last.removeLast();
			}

			searchCache.put("checkins", last);
			onMyPlaceCheckin(place.getId());
			logger.debug("checkin history size: " + last.size());
			
			savePatternCheckin(contactId, place);
		}
	}
	
	/**
	 * Reads the index saved for this contact in the current two-hour slot; a missing or 0 index
	 * returns null. A live duration of 30 minutes becomes 1,800,000 ms.
	 */
	public Position getPatternCheckin(int contactId) {
		
		Object val = searchCache.get(buildPatternStoreKey(contactId));
		int index = val != null ? (Integer) val : 0;
		Position pattern = null;
		
		if (index > 0) {
			pattern = new Position();
			
			String comment = Settings.getInstance().getPatternComment(index);
			pattern.setComment(comment);
			
			int patternIndex = Settings.getInstance().getPatternIndex(comment);
			if (Settings.getInstance().getLiveEnabled(patternIndex)) {
				Live live = new Live(Settings.getInstance().getLiveDuration(patternIndex) * 60 * 1000L);
				pattern.setLive(live);
			}			
		}
		
		return pattern;
	}

	private String buildPatternStoreKey(int contactId) {
		// Hours 0..23 map to slots 0..11, so 15:xx is slot 7; a checkin at 13:59 and a read at
		// 14:00 use different keys.
		int timeInterval = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)/2;
		return "pattern_checkin_" + contactId + "_" + timeInterval;
	}
	
	private void savePatternCheckin(int contactId, Position place) {
		
		int patternIndex = Settings.getInstance().getPatternIndex(place.getComment());
		
		// Only comments that Settings maps to a positive pattern index are remembered, for three
		// days.
		if (patternIndex > 0) {
			logger.debug("save pattern checkin to " + buildPatternStoreKey(contactId));
			searchCache.put(buildPatternStoreKey(contactId), patternIndex, 3*24*3600*1000L);
		}						
	}
	
	/**
	 * Collects up to 5 places. Nearby recent checkins come first, then nearby saved places nearest
	 * first, then any remaining recent checkins whatever their distance. The result is sorted by
	 * distance at the end.
	 */
	public List<Place> getLastCheckinsNear(Coordinates location) {
		
		List<Place> result = new ArrayList<Place>();
		List<Place> mine = getMyPlacesByDistance(location);

		int i = 0;
		int max = 5;
		
		List<Place> last = getLastCheckins();
		for (Place p : last) {
			if (p.distance(location) < PlacesMgrImpl.AROUND_RADIUS && !result.contains(p) && i < max) {
				result.add(p);
				i++;
			}
		}
		
		for (Place p : mine) {
			if (p.distance(location) < PlacesMgrImpl.AROUND_RADIUS && !result.contains(p) && i < max) {
				result.add(p);
				i++;
			}
		}
		
		// In the first two loops i always equals result.size(), so this fill step can count by
		// size.
		if (result.size() < max) {
			for (Place p : last) {
				if (!result.contains(p) && result.size() < max) {
					result.add(p);
				}
			}
		}
		
		Collections.sort(result, createDistanceComparator(location));
		setDistance(location, result);
		return result;
	}
	
	
	/**
	 * A null or incorrect location is wrong and an accurate one is right. Otherwise, with a known
	 * accurate fix, it is wrong only when more than 10500 from that fix. With no fix, it is wrong
	 * only when more than 10500 from the latest checkin, so an empty history means not wrong.
	 */
	public boolean isWrongLocation(Coordinates location) {
		
		boolean isWrong = true;
		
		if (location != null && location.isCorrect()) {
		
			if (location.isAccuracy()) {
				isWrong = false;
			}
			else if (lastAccuracyLocation != null && location.distance(lastAccuracyLocation) > 7 * AROUND_RADIUS) {
					isWrong = true;
			}
			else {
				LinkedList<Place> checkins = getLastCheckins();
				isWrong = lastAccuracyLocation == null && !checkins.isEmpty() && location.distance(checkins.get(0)) > 7 * AROUND_RADIUS;
			}
		}
		
		return isWrong;
	}
	
	public LinkedList<Place> getLastCheckins() {
		LinkedList<Place> last = searchCache.get("checkins", new TypeToken<LinkedList<Place>>(){}.getType());
		return last != null ? last : new LinkedList<Place>();
	}

	public int getCheckinsCountIn(Coordinates location) {
		
		List<Place> checkins = getLastCheckins();
		int count = 0;
		
		for (Place p : checkins) {
			// Uses Place.PLACE_RADIUS, not AROUND_RADIUS.
			if (p.distance(location) < Place.PLACE_RADIUS) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * The contact's place is its latest incoming history position with a positive id, named with
	 * the contact's name as a prefix. Failing that, it is any history position from the last hour.
	 * It is put first unless it lies within PLACE_RADIUS of a saved place, which are listed oldest
	 * checkin first.
	 */
	public List<Place> getArrivalOfferedPlaces(int contactId) {
		
		LinkedList<Place> result = new LinkedList<Place>();
		Place contactPlace = null;
		
		List<HistoryItem> historyItems = appCache.getHistory(contactId);
		if (historyItems == null) {
			historyItems = new ArrayList<HistoryItem>();
		}
		for (HistoryItem item : historyItems) {
			if (item.isIncoming()) {
				if (item.getPosition() != null && item.getPosition().getId() > 0) {
					contactPlace = new Position(item.getPosition());
					ContactInfo contact = appCache.getContact(contactId);
					contactPlace.setName(contact.getName() + contactPlace.getName());
					contactPlace.setTime(item.getTime());
					break;
				}
			}
		}
		
		if (contactPlace == null) {
			for (HistoryItem item : historyItems) {
				if (item.getPosition() != null && 
						System.currentTimeMillis() - item.getTime().getTime() < TimeConstants.MILLIS_PER_HOUR) {
					contactPlace = new Position(item.getPosition());
					contactPlace.setTime(item.getTime());
					break;
				}
			}	
		}
		
		List<Place> mine = getMyPlaces();
		Collections.sort(mine, createTimeComparator());

		for (Place p : mine) {
			result.add(p);
			
			if (contactPlace != null && contactPlace.distance(p) < Place.PLACE_RADIUS) {
				contactPlace = null;
			}
		}
		
		if (contactPlace != null) {
			result.addFirst(contactPlace);
		}

		return result;
	}
	
	public Place getArrivalPlace(int patternIndex) {
		return appCache.get("live.arrival.place" + patternIndex);
	}

	/**
	 * Entries are kept per pattern index; passing null deletes the entry instead of storing it.
	 */
	public void setArrivalPlace(int patternIndex, Place place) {
		if (place == null) {
			appCache.remove("live.arrival.place" + patternIndex);
		}
		else {
			appCache.put("live.arrival.place" + patternIndex, place);
		}
	}
	
	public Place getHome(Context context) {
		
		List<Place> mPlaces = getMyPlaces();
		for (Place p : mPlaces) {
			if (p.isHome(context)) {
				return p;
			}
		}		
		
		return null;
	}
	
	public Direction getDirection(Coordinates from, Coordinates to) {
	
		int lat1 = roundToKey(from.getLat());
		int lng1 = roundToKey(from.getLng());
		int lat2 = roundToKey(to.getLat());
		int lng2 = roundToKey(to.getLng());
		
		String cacheKey = "directions." + lat1 + "_" + lng1 + ".to." + lat2 + "_" + lng2;		
		
		// A cached entry without an encoded track is treated as a miss and fetched again.
		Direction direction = searchCache.get(cacheKey);		
		
		if (direction != null && direction.getEncodedTrack() != null) {
			direction.setTrack(GoogleDirectionsApi.decodePoly(direction.getEncodedTrack()));
			logger.debug("found direction in cache: " + direction);
		}
		else {
			direction = directionsApi.getDirection(from, to);
			if (direction != null) {			
				// The decoded track is cleared while the entry is written and rebuilt afterwards,
				// so the cache keeps only the encoded form, which the hit branch decodes.
				direction.setTrack(null);
				searchCache.put(cacheKey, direction, 432000000L); // 5 d
				direction.setTrack(GoogleDirectionsApi.decodePoly(direction.getEncodedTrack()));
			}
		}
		
		return direction;
	}
}
