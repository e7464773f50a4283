/*
 * Loads places near a coordinate in the background, using an API text search, a request that
 * excludes places already known, the cache or the API. It delivers the list to a listener only
 * while the activity is still alive.
 */
package ru.priveza.asynctask.place;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Place;
import ru.priveza.utils.Utils;

public class LoadNearPlacesTask extends AsyncTask<Void, Void, List<Place>> {

	protected static final Logger logger = LoggerFactory.getLogger("GS.LoadNearPlacesTask"); //$NON-NLS-1$

	private CompleteListener listener;
	private Coordinates location;
	private PlacesMgr placesMgr;
	private Activity context;
	private List<Place> exceptList;
	private String searchText;

	public LoadNearPlacesTask(Activity context, Coordinates location, CompleteListener listener) {
		this.listener = listener;
		this.location = location;
		this.context = context;
		this.placesMgr = ((App)context.getApplicationContext()).getPlacesMgr();
	}
	
	/**
	 * Both setters must run before execute; doInBackground reads these fields once.
	 */
	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public void setExceptList(List<Place> exceptList) {
		this.exceptList = exceptList;
	}
	
	@Override
	protected List<Place> doInBackground(Void... params) {		
		List<Place> near;
		try {
			// Source priority: non-empty search text wins, then an except list; a missing location
			// then yields an empty list; otherwise the cache is tried, then the API.
			if (!Utils.isEmpty(searchText)) {
				near = placesMgr.getNearPlacesFromApi(location, searchText);
			}
			else if (this.exceptList != null) {
				near = placesMgr.getNearPlacesMore(this.location, this.exceptList);
			} 
			else if (this.location == null) {
				near = new ArrayList<Place>();
			}
			else {
				// get and set from cache
				if (location.isAccuracy()) {
					near = placesMgr.getNearPlacesFromCache(location);
					if (near != null) {
						// just delay request from API
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						return near;
					}
				}

				// get and set from API
				near = placesMgr.getNearPlacesFromApi(location, null);
			}
		} catch (ApiException e) {
			// On API failure the listener receives null rather than an empty list.
			logger.error(e.getMessage());
			near = null;
		}
		return near;
	}
	
    @Override
    protected void onPostExecute(List<Place> near) {
		// Results are dropped if the activity is finishing or the task was cancelled, and in those
		// cases the listener is not called at all.
		if (context != null && !context.isFinishing() && !isCancelled()) {
			if (listener != null) {
				listener.onComplete(near);
			}
		}
    }

    public interface CompleteListener {
        public void onComplete(List<Place> places); 
    }
    
}
