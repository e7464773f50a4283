/*
 * Lets the user pick a location and return it to the calling screen. The map follows the device's
 * fix. The list shows the current position first, then saved marks, then nearby places from the
 * server. onCreate sets up the overlays and the first item and starts LoadMarksTask. When that
 * task finishes it appends the marks and, if a map center was stored, starts LoadPlacesTask, whose
 * result replaces the whole list. Each fix goes through positionChanged, which re-frames the map,
 * refreshes the first item and throttles place requests. Tapping an item hands its coordinates,
 * id, name and radius back through finish(...) with RESULT_OK.
 */
package ru.priveza.ui.activity;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ru.priveza.utils.AndroidUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.api.APIManager;
import ru.priveza.api.data.places.GetNearPlacesRequest;
import ru.priveza.api.data.places.GetNearPlacesResponse;
import ru.priveza.api.data.places.GetNearPlacesResponse.Place;
import ru.priveza.data.Mark;
import ru.priveza.data.MarkList;
import ru.priveza.data.manager.MarkManager;
import ru.priveza.ui.StatusBar;
import ru.priveza.ui.SwipeDetector;
import ru.priveza.ui.SwipeListener;
import ru.priveza.ui.SwipeableItemListener;

public class SendLocationActivity extends MapActivity
{
	protected static final Logger logger = LoggerFactory.getLogger("GS");

	/**
	 * Accuracy in metres below which a fix counts as precise: the first item shows its accuracy_ok
	 * marker, and the status text takes its precise form.
	 */
	public static final int DETAIL_ACCURACY = 70;
	/**
	 * Accuracy in metres assumed before any fix exists; fixes at or above it leave the status bar
	 * text unchanged.
	 */
	private static final int DEFAULT_DISTANCE = 5000;
    /**
     * Minimum milliseconds between two place requests started by startPlacesLoading.
     */
    private static final long PLACES_LOAD_INTERVAL = 3000;
    /**
     * Preference keys for the last map center in microdegrees; onPause writes them and
     * LoadMarksTask reads them to start an early place load.
     */
    private static final String SETTING_LAST_LAT_E6 = "lastLatE6";
    private static final String SETTING_LAST_LON_E6 = "lastLonE6";

	/**
	 * Keys of the result extras that finish(...) puts into the returned Intent.
	 */
	public static final String EXTRA_LAT = "lat";
	public static final String EXTRA_LON = "lon";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_RADIUS = "radius";

	/**
	 * Static, so the center and zoom outlive this activity instance; onResume restores them, and
	 * LoadMarksTask uses the center when there is no fix yet.
	 */
	private static GeoPoint lastMapCenter;
	private static int lastZoomLevel;

	private MapView mapView;
	private MapController mapController;
	private MyLocationOverlay myLocationOverlay = null;
	private ViewGroup placesRootView;
    /**
     * Zero lets the first fix pass the interval check at once; resetting it to 0 after a mark is
     * saved forces an immediate reload.
     */
    private long lastPlacesLoadTime = 0;
	private StatusBar statusBar;
	/**
	 * Kept so a newer request can cancel the running one; the task sets it back to null when it
	 * completes.
	 */
	private LoadPlacesTask loadPlacesTask;
	private LoadMarksTask loadMarksTask;
	private LocalSwipeListener swipeListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		setContentView(R.layout.send_location);
		placesRootView = (ViewGroup) findViewById(R.id.placesRootView);
		mapView = (MapView) findViewById(R.id.mapView);
		statusBar = new StatusBar(this);
		statusBar.showProgress();

		mapController = mapView.getController();
		// Routes every non-null fix, and every accuracy change once a last fix exists, into
		// positionChanged.
		myLocationOverlay = new MyLocationOverlay(this, mapView)
		{
			@Override
			public synchronized void onLocationChanged(Location loc)
			{
				super.onLocationChanged(loc);
				if(loc != null)
				{
					positionChanged(loc);
				}
			}

			@Override
			public void onAccuracyChanged(int newStatus, int newAccuracy)
			{
				super.onAccuracyChanged(newStatus, newAccuracy);
				Location loc = myLocationOverlay.getLastFix();
				if(loc != null)
				{
					positionChanged(loc);
				}
			}
		};

		mapView.getOverlays().add(myLocationOverlay);
		// On finger lift, steps the zoom out one level (see updateZoom) and reports the touch as
		// handled.
		mapView.getOverlays().add(new Overlay()
		{
			public boolean onTouchEvent(android.view.MotionEvent e, MapView p)
			{
				if(e.getAction() == MotionEvent.ACTION_UP)
				{
					updateZoom(false);
				}
				return true;
			};
		});

		((ImageButton) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendLocationActivity.this.finish();
			}
		});

		((ImageButton) findViewById(R.id.addMarkButton)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Final so the save listener below can reload places around the same fix.
				final Location location = myLocationOverlay.getLastFix();
				if(location != null)
				{
					App.showSaveMarkDialog(SendLocationActivity.this, null, location.getLatitude(), location.getLongitude(), new App.SaveMarkListener()
					{
						@Override
						public void markSaved(String markName)
						{
							// Refreshes marks and zeroes the load time, so startPlacesLoading
							// skips the interval check for this reload.
							MarkManager.getInstance(SendLocationActivity.this).fetchMarkList();
							lastPlacesLoadTime = 0;
							startPlacesLoading(location);
						}
					});
				}
			}
		});

		// The hint view stays visible only until finish(...) records a first check-in time.
		findViewById(R.id.checkinHand).setVisibility((App.getLastCheckinTime(this) > 0) ? View.GONE : View.VISIBLE);
		swipeListener = new LocalSwipeListener();
		final GestureDetector gestureDetector = new GestureDetector(this, new SwipeDetector(this, swipeListener));
		// Swipes on the scroller reach LocalSwipeListener through SwipeDetector; a right swipe
		// closes the screen.
		findViewById(R.id.scroller).setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		});
        // The task's constructor runs here on the UI thread and resets the list to the single
        // current-position item before the background load starts.
        loadMarksTask = new LoadMarksTask();
        loadMarksTask.execute((Void[])null);
	}

	protected void onResume()
	{
		// Setting the same layout params again asks for a fresh layout pass of the map.
		mapView.setLayoutParams(mapView.getLayoutParams());
        // Restores the stored view before location updates start; later fixes re-frame it through
        // adjustPanAndZoom.
        if (lastMapCenter != null)
        {
            mapController.setCenter(lastMapCenter);
            mapController.setZoom(lastZoomLevel);
        }
		super.onResume();
		myLocationOverlay.enableMyLocation();
		App.checkLocationIsOn(this);
	}

	protected void onPause()
	{
		// Plays the reverse of the opening transition set in onCreate.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		super.onPause();
		myLocationOverlay.disableMyLocation();
		// The center is kept both in the statics and in preferences. A new process only has the
		// preferences, which LoadMarksTask reads.
		lastMapCenter = mapView.getMapCenter();
		lastZoomLevel = mapView.getZoomLevel();
		if(lastMapCenter != null)
		{
			AndroidUtils.setPreferenceLong(this, SETTING_LAST_LAT_E6, lastMapCenter.getLatitudeE6());
			AndroidUtils.setPreferenceLong(this, SETTING_LAST_LON_E6, lastMapCenter.getLongitudeE6());
		}
	}

    private void positionChanged(Location location)
    {
		adjustPanAndZoom(location);

		// In both list builds, child 0 is the current-position item.
		View v = placesRootView.getChildAt(0);
		if (v != null && location != null)
		{
			updateMyLocationItem(v, (int) location.getAccuracy());
			// Below 5000 m the status bar updates. A suffix is added above 70 m, and the second
			// argument is true only below 70 m.
			if(location.getAccuracy() < DEFAULT_DISTANCE)
			{
				statusBar.showText("\u041f\u043e\u0437\u0438\u0446\u0438\u044f \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0430" + ((location.getAccuracy() > DETAIL_ACCURACY) ? " \u043f\u0440\u0438\u043c\u0435\u0440\u043d\u043e" : ""), location.getAccuracy() < DETAIL_ACCURACY);
			}
		}
		startPlacesLoading(location);
	}

    private void startPlacesLoading(Location location)
    {
	    long utime = System.currentTimeMillis();
	    // A fix 2000 ms after the last request is dropped and one 3001 ms after it passes. Dropped
	    // fixes are not queued, so the next request waits for a later update.
	    if (utime - lastPlacesLoadTime > PLACES_LOAD_INTERVAL)
	    {
		    if (loadPlacesTask != null)
		    {
			    // A cancelled AsyncTask skips onPostExecute, so only the newest request can fill
			    // the list.
			    loadPlacesTask.cancel(true);
		    }
		    loadPlacesTask = new LoadPlacesTask();
		    // Accuracy travels as the third value and becomes the integer radius of the request.
		    loadPlacesTask.execute(location.getLatitude(), location.getLongitude(), (double) location.getAccuracy());
		    lastPlacesLoadTime = utime;
	    }
    }

    /**
     * Converts the fix's accuracy into a degree span. It projects the fix to pixels, shifts that
     * point by the accuracy in equator pixels on both axes and projects it back. The degree
     * difference, doubled, covers the accuracy circle on both sides of the fix. zoomToSpan picks
     * the zoom for that span, and the result is capped at getMaxZoom.
     */
    private void adjustPanAndZoom(Location loc)
	{
		GeoPoint myLocation = myLocationOverlay.getMyLocation();
		if(loc != null && myLocation != null)
		{
			Projection proj = mapView.getProjection();
			Point coord = new Point();

			proj.toPixels(myLocation, coord);
			coord.offset((int)proj.metersToEquatorPixels(loc.getAccuracy()), (int)proj.metersToEquatorPixels(loc.getAccuracy()));

			GeoPoint pt2 = proj.fromPixels(coord.x, coord.y);

			int latSpanE6 = (myLocation.getLatitudeE6() - pt2.getLatitudeE6());
			int lonSpanE6 = (myLocation.getLongitudeE6() - pt2.getLongitudeE6());

			mapController.animateTo(myLocation);
			mapController.zoomToSpan(Math.abs(latSpanE6 * 2), Math.abs(lonSpanE6 * 2));

			if(mapView.getZoomLevel() > getMaxZoom())
			{
				mapController.setZoom(getMaxZoom());
			}
		}
	}

	/**
	 * Loads saved marks off the UI thread with distances from the best known point, then appends
	 * them below the current-position item.
	 */
	private class LoadMarksTask extends AsyncTask<Void, Void, MarkList>
	{
		private final View firstItem;

		public LoadMarksTask()
		{
			placesRootView.removeAllViews();
			firstItem = getLayoutInflater().inflate(R.layout.places_list_first_item, null);
			initMyLocationItem(firstItem, getString(R.string.current_position));
			// The separator line stays hidden until onPostExecute knows whether any marks follow.
			firstItem.findViewById(R.id.vertical_line).setVisibility(View.GONE);
			placesRootView.addView(firstItem);
		}

		@Override
		protected MarkList doInBackground(Void... nothing)
		{
			MarkList result = null;
			try
			{
				result = MarkManager.getInstance(SendLocationActivity.this).getMarkList();
				// Distances are measured from the live fix, else from the last map center; with
				// neither, they are not set.
				GeoPoint location = (myLocationOverlay.getMyLocation() != null) ? myLocationOverlay.getMyLocation() : SendLocationActivity.lastMapCenter;
				logger.debug("location:" + location);
				if (location != null)
				{
					result.setDistance(e6ToDec(location.getLatitudeE6()), e6ToDec(location.getLongitudeE6()));
				}
			}
			catch(Exception e)
			{
				// Any failure leaves a null result, which onPostExecute reports as a toast.
				logger.error(e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(MarkList result)
		{
			// Skips view updates once the activity is closing.
			if (!isFinishing())
			{
				if (result == null)
				{
					Toast.makeText(SendLocationActivity.this, R.string.error_near_places_loading, Toast.LENGTH_LONG).show();
				}
				else
				{
					firstItem.findViewById(R.id.vertical_line).setVisibility((result.size() > 0) ? View.VISIBLE : View.GONE);
					populateMarks(result);

					// Values are stored as long and cast back to int microdegrees; a zero in
					// either coordinate is taken to mean no stored center.
					int lastLatE6 = (int) AndroidUtils.getPreferenceLong(SendLocationActivity.this, SETTING_LAST_LAT_E6);
					int lastLonE6 = (int) AndroidUtils.getPreferenceLong(SendLocationActivity.this, SETTING_LAST_LON_E6);
					if (lastLatE6 != 0 && lastLonE6 != 0)
					{
						loadPlacesTask = new LoadPlacesTask();
						// Radius 0.0 stands in for accuracy, since this request comes from a
						// stored center rather than a fix.
						loadPlacesTask.execute(e6ToDec(lastLatE6), e6ToDec(lastLonE6), 0.0);
					}
				}
			}
		}
	}

	/**
	 * Microdegrees to degrees, e.g. 55750000 gives 55.75.
	 */
	public static double e6ToDec(int degreesE6)
	{
		return (double) degreesE6 / 1000000;
	}

	/**
	 * The int cast truncates toward zero, e.g. 55.7500009 gives 55750000.
	 */
	public static int decToE6(double degree)
	{
		return (int) (degree * 1000000);
	}

	/**
	 * With max set, jumps to 18. Otherwise it steps out one level and wraps to 18 once the level
	 * falls below 18/2 = 9: from 10 it goes to 9 and stays there, and from 9 it goes to 8 and
	 * wraps to 18.
	 */
	private void updateZoom(boolean max)
	{
	    int currentZoom = mapView.getZoomLevel();
	    int maxZoom = getMaxZoom();
	    
	    if (max)
	    {
	        currentZoom = maxZoom; 
	    }
	    else
	    {
	        currentZoom--;
            if (currentZoom < maxZoom / 2)
            {
                currentZoom = maxZoom; 
            }
	    }    
	    
		mapController.setZoom(currentZoom);
	}
	
	/**
	 * Fixed zoom ceiling used by adjustPanAndZoom and updateZoom.
	 */
	private int getMaxZoom()
	{
	    return 18;
	}

	/**
	 * MapActivity requires this; no route is drawn.
	 */
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	private class LoadPlacesTask extends AsyncTask<Double, Void, List<Place>>
    {
        @Override
        protected List<Place> doInBackground(Double... coords)
        {
        	List<Place> result = null;
            try
            {
				logger.info("Loading near places for coords " + coords[0] + "/" + coords[1]);
                GetNearPlacesResponse response = APIManager.sendGetNearPlacesRequest(new GetNearPlacesRequest(coords[0], coords[1], coords[2].intValue()));
				// An error response becomes an exception, so it shares the null-result path.
				if(response.isError())
				{
					throw new Exception(response.getErrorInfo());
				}
				result = response.getPlaces();
            }
            catch(Exception re)
            {
                logger.error(re.getMessage(), re);
            }
			return result;
        }

        @Override
        protected void onPostExecute(List<Place> result)
        {
			if (!isFinishing())
			{
				if (result == null)
				{
                    Toast.makeText(SendLocationActivity.this, R.string.error_near_places_loading, Toast.LENGTH_LONG).show();
                }
				else
				{
					// Cancelling a marks load that is still pending keeps its marks, and the place
					// request it would start, from landing after this list.
					if(loadMarksTask != null)
					{
						loadMarksTask.cancel(true);
					}
					populatePlaces(result);
				}
			}
			// Cleared even when the activity is finishing, so startPlacesLoading never cancels a
			// completed task.
			loadPlacesTask = null;
        }
    }

	/**
	 * Rebuilds the list from scratch. The first place fills a current-position item labelled with
	 * that place's name, and tapping it returns the device fix, not the place. An empty list
	 * leaves the view empty.
	 */
	private synchronized void populatePlaces(List<Place> places)
	{
		placesRootView.removeAllViews();
		int i = 0;
		for (Place place : places)
		{
			View item;
			if (i == 0)
			{
				item = getLayoutInflater().inflate(R.layout.places_list_first_item, null);
				initMyLocationItem(item, place.getName());
			}
			else
			{
				item = getLayoutInflater().inflate(R.layout.places_list_item, null);
				initPlaceItem(item, place);
			}
			placesRootView.addView(item);
			i++;
		}
	}

	/**
	 * Appends after whatever is already shown, which is the current-position item when called from
	 * LoadMarksTask.
	 */
	private synchronized void populateMarks(MarkList marks)
	{
		for (Mark mark : marks)
		{
			View item = getLayoutInflater().inflate(R.layout.places_list_item, null);
			initMarkItem(item, mark);
			placesRootView.addView(item);
		}
	}

	/**
	 * Puts every extra into the result, records the check-in time, then closes. Places and marks
	 * pass radius 0, while the current position passes id -1, no name and its accuracy.
	 */
	private void finish(double latitude, double longitude, long id, String name, int detailAccuracy)
	{
		Intent result = new Intent();
		result.putExtra(EXTRA_LAT, latitude);
		result.putExtra(EXTRA_LON, longitude);
		result.putExtra(EXTRA_ID, id);
		result.putExtra(EXTRA_NAME, name);
		result.putExtra(EXTRA_RADIUS, detailAccuracy);
		setResult(RESULT_OK, result);
		App.setLastCheckinTime(this);
		finish();
	}

	private void initPlaceItem(View item, final Place place)
	{
		((TextView) item.findViewById(R.id.name)).setText(place.getName());
		// Places with a positive id get the contact label style; others keep the layout's default.
		if(place.getId() > 0)
		{
			((TextView) item.findViewById(R.id.name)).setTextAppearance(this, R.style.ContactLabelStyle);
		}
		((TextView) item.findViewById(R.id.address)).setText(place.getAddress());
		TextView distanceView = ((TextView) item.findViewById(R.id.distance));
		// The distance text is set only when the inflated layout has that view.
		if(distanceView != null)
		{
			distanceView.setText(formatDistance(place.getDistance()));
		}
		// The same listener handles touch and click, and a tap returns this place.
		SwipeableItemListener listener = new SwipeableItemListener(this, item, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish(place.getLatitude(), place.getLongitude(), place.getId(), place.getName(), 0);
			}
		}, swipeListener);
		item.setOnTouchListener(listener);
		item.setOnClickListener(listener);
	}

	private void initMarkItem(View item, final Mark mark)
	{
		((TextView) item.findViewById(R.id.name)).setText(mark.getName());
		((TextView) item.findViewById(R.id.name)).setTextAppearance(this, R.style.ContactLabelStyle);
		((TextView) item.findViewById(R.id.address)).setText(mark.getAddress());
		((TextView) item.findViewById(R.id.distance)).setText(formatDistance(mark.getDistance()));
		SwipeableItemListener listener = new SwipeableItemListener(this, item, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish(mark.getLatitude(), mark.getLongitude(), mark.getId(), mark.getName(), 0);
			}
		}, swipeListener);
		item.setOnTouchListener(listener);
		item.setOnClickListener(listener);
	}

	/**
	 * With no fix, the 5000 m default makes updateMyLocationItem show its default text. A tap does
	 * nothing until a fix exists.
	 */
	private void initMyLocationItem(View item, String address)
	{
		((TextView) item.findViewById(R.id.name)).setText(address);
		int distance = DEFAULT_DISTANCE;
		Location location = myLocationOverlay.getLastFix();
		if (location != null)
		{
			distance = (int) location.getAccuracy();
		}
		updateMyLocationItem(item, distance);
		SwipeableItemListener listener = new SwipeableItemListener(this, item, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Location location = myLocationOverlay.getLastFix();
				if (location != null)
				{
					finish(location.getLatitude(), location.getLongitude(), -1, null, (int) location.getAccuracy());
				}
			}
		}, swipeListener);
		item.setOnTouchListener(listener);
		item.setOnClickListener(listener);
	}

	/**
	 * Uses three tiers. Below 70 m it shows the marker and the precise text, from 70 to 2999 m a
	 * text ending in the formatted accuracy, and from 3000 m up the default text. For example, 450
	 * is formatted as 400 m.
	 */
	private void updateMyLocationItem(View item, int accuracy)
	{
		item.findViewById(R.id.accuracy_ok).setVisibility((accuracy < DETAIL_ACCURACY) ? View.VISIBLE : View.GONE);
		String address = "\u041e\u043f\u0440\u0435\u0434\u0435\u043b\u044f\u0435\u0442\u0441\u044f...";
		if (accuracy < DETAIL_ACCURACY)
		{
			address = "\u0412\u044b\u0441\u043e\u043a\u0430\u044f \u0442\u043e\u0447\u043d\u043e\u0441\u0442\u044c";
		}
		else if (accuracy < 3000)
		{
			address = "\u0422\u043e\u0447\u043d\u043e\u0441\u0442\u044c \u043e\u043a\u043e\u043b\u043e " + formatDistance(accuracy);
		}
		((TextView) item.findViewById(R.id.address)).setText(address);
	}
	
	private String formatDistance(int distance)
	{
	    // Rounds down to 10 m, above 150 to 100 m, and anything under 10 shows as 5. Above 1000 m
	    // it shows whole kilometres, rounded: 1200 shows "1 km", 1900 "2 km". Exactly 1000 shows
	    // in metres.
	    distance = (distance/10)*10;
        if (distance > 150)
        {
            distance = (distance/100)*100;
        }
        if (distance < 10)
        {
            distance = 5;
        }
        // A value just above 1000 can round back to metres: 1050 becomes 1000 at the 100 m step
        // and is then shown in metres.
        return (distance > 1000) ? Math.round(distance / 1000f) + " " + getString(R.string.km) : distance + " " + getString(R.string.m);
	}

	/**
	 * A right swipe closes the screen without setting a result; a left swipe does nothing.
	 */
	private class LocalSwipeListener implements SwipeListener
	{
		public void onRightSwipe()
		{
			finish();
		}

		public void onLeftSwipe()
		{
		}
	}
}
