/*
 * Saves a named point through the API in the background, then refreshes the cached list of the
 * user's places from the API. On success the listener gets the name with SAVED and an event is
 * sent that classifies the place; on API failure a long error toast is shown instead. Nothing is
 * shown or reported when the activity is already finishing.
 */
package ru.priveza.asynctask.place;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.listener.SavePlaceListener;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.Place;
import ru.priveza.utils.GA;

public class SavePlacemarkTask extends AsyncTask<Void, Void, String> {

	private static final Logger logger = LoggerFactory.getLogger("GS.SavePlacemark"); //$NON-NLS-1$

	private final SavePlaceListener savePlaceListener;
	private String markName;
	private Activity activity;
	private final double markLat;
	private final double markLon;
	
	public SavePlacemarkTask(Activity activity, String markName, double markLat, double markLon, SavePlaceListener savePlaceListener) {
		this.activity = activity;
		this.markName = markName;
		this.markLat = markLat;
		this.markLon = markLon;
		this.savePlaceListener = savePlaceListener;
	}
	
	@Override
	protected String doInBackground(Void... params)
	{
		// The returned title doubles as the success flag. It holds the mark name on success and
		// null after any ApiException, including one from the cache refresh after the save itself
		// succeeded.
		String title = markName;
		try {			
			App.getApiMgr(activity).putPlace(markName, markLat, markLon);
			App.getAppCache(activity).putMyPlaces(App.getApiMgr(activity).getMyPlaces());
		}
		catch (ApiException e)
		{
			title = null;
			logger.error("", e); //$NON-NLS-1$
		}
		
		return title;
	}
	
    @Override
    protected void onPostExecute(String title)
    {
		if (!activity.isFinishing()) {
	    	if (title == null) {
				Toast.makeText(activity, R.string.error_io, Toast.LENGTH_LONG).show();
			}
	    	else if (savePlaceListener != null) {
	    		savePlaceListener.complete(title, SavePlaceListener.SAVED);    			
	    		Place myPlace = new Place();
	    		myPlace.setName(markName);
	    		// A throwaway Place that carries only the name decides home, work or other; the
	    		// event is sent only when a listener is set.
	    		GA.Main.sendEvent("settings", "save_place", myPlace.isHome(activity) ? "home" : (myPlace.isWork(activity) ? "work" : "other"));
	    	}
		} 
	}
}
