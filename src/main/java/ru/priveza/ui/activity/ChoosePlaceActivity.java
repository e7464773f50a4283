/*
 * Lets the user pick a place and hands it back to the calling activity as a Gson-serialized
 * Position in the POSITION_EXTRA result extra. onCreate fills the list at once from local data
 * through updateNearPlaces, then runs LoadNearPlacesTask and rebuilds the list from the same
 * sources when it completes. A submitted search runs the same task with the query text and shows
 * its results in place of the list. onResume and onPause start and stop a LocationMgr observer
 * under the same source string, so the two strings must stay equal.
 */
package ru.priveza.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.place.LoadNearPlacesTask;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.tracking.LocationMgr;
import ru.priveza.ui.adapter.CheckinListAdapter;

public class ChoosePlaceActivity extends Activity {
	protected static final Logger logger = LoggerFactory.getLogger("GS.ChoosePlaceActivity");

	/**
	 * Key of the result extra, which holds the chosen Position as a JSON string; the caller must
	 * deserialize it back into a Position.
	 */
	public static final String POSITION_EXTRA = "position";
	public static final int REQUEST_CODE = 1;

	ListView listView;
	CheckinListAdapter listAdapter;

	App app;

	PullToRefreshListView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long startTime = System.currentTimeMillis();

		setContentView(R.layout.choose_place);
		setTitle("Выберите место");
		app = (App) getApplicationContext();

		// The adapter reports taps through OnItemClickListener, where a null Place means the
		// device's own location.
		listAdapter = new CheckinListAdapter(this, new OnItemClickListener());

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listAdapter);

		// Shows local data before the network task returns; while there is no location fix this
		// does nothing and the list stays empty.
		updateNearPlaces();

		// getLocation() may be null when there is no fix and is passed on as is. The completion
		// ignores the nearPlaces argument and rebuilds the whole merged list instead.
		new LoadNearPlacesTask(this, getLocation(), new LoadNearPlacesTask.CompleteListener() {

			@Override
			public void onComplete(List<Place> nearPlaces) {
				updateNearPlaces();
			}
		}).execute();

		logger.debug("onCreate " + (System.currentTimeMillis() - startTime) + "ms");
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.debug("onResume");
		// onChange ignores updates; this activity reads the last location on demand through
		// getLastAnyLocation, and getSource names the observer for stopObserver.
		LocationMgr.getInstance(this).startObserver(new LocationMgr.LocationListener() {

			@Override
			public void onChange(Location location) {
			}

			@Override
			public String getSource() {
				return "ChoosePlaceActivity";
			}
		});
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();

		// The observer is stopped 500 ms after pausing, by the same source string that getSource
		// returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				LocationMgr.getInstance(ChoosePlaceActivity.this).stopObserver("ChoosePlaceActivity");
			}
		}, 500);
	}

	/**
	 * Builds the list in a fixed order: own places within 30000 of the location, then the last
	 * history place if it has a name, then cached near places. Duplicates across the three sources
	 * are not removed.
	 */
	private void updateNearPlaces() {

		// Without any last location the method returns without touching the adapter, so it keeps
		// its previous contents.
		if (LocationMgr.getInstance(this).getLastAnyLocation() != null) {
			logger.debug("update newar places");
			Coordinates location = getLocation();
			List<Place> result = new ArrayList<Place>();

			result.addAll(app.getPlacesMgr().getMyPlacesByDistance(location, 30000));

			Place lastCheckin = app.getPlacesMgr().getHistoryPlace(location);
			if (lastCheckin != null && lastCheckin.getName() != null)
				result.add(lastCheckin);

			List<Place> places = app.getPlacesMgr().getNearPlacesFromCache(location);
			if (places != null) {
				result.addAll(places);
			}
			logger.debug("places " + result.size());
			listAdapter.update(result);
		}
	}

	private Coordinates getLocation() {
		Location location = LocationMgr.getInstance(this).getLastAnyLocation();
		// Returns null when there is no fix; callers must accept a null location.
		return location != null ? new Position(LocationMgr.getInstance(this).getLastAnyLocation()) : null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the handled home and search items; other items defer to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.search:
			onSearchRequested();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * SearchView in the action bar needs API 11 (Honeycomb), hence the target annotation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void addSearchView(Menu menu) {
		getMenuInflater().inflate(R.menu.countries_search_bar, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final SearchView searchView = (SearchView) menu.findItem(R.id.options_menu_main_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				logger.debug("submit " + query);
				// The dialog is dismissed only in the task's onComplete.
				final ProgressDialog progressDialog = ProgressDialog.show(ChoosePlaceActivity.this, getString(R.string.sending), getString(R.string.sending));

				LoadNearPlacesTask loadNearPlacesTask = new LoadNearPlacesTask(ChoosePlaceActivity.this, getLocation(), new LoadNearPlacesTask.CompleteListener() {

					@Override
					public void onComplete(List<Place> nearPlaces) {
						// Search results replace the list outright, unlike updateNearPlaces, which
						// merges three sources.
						listAdapter.update(nearPlaces);
						progressDialog.dismiss();
						searchView.clearFocus();
					}
				});

				loadNearPlacesTask.setSearchText(query);
				loadNearPlacesTask.execute();

				// Returning false lets SearchView also run its default handling, sending the
				// search intent to the searchable activity.
				return false;
			}
		};

		searchView.setOnQueryTextListener(queryTextListener);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addSearchView(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// When the activity was opened by a search intent, the first back press only clears that
		// action and stays; the next one leaves.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			logger.debug("search enabled");
			getIntent().setAction(null);
		} else {
			super.onBackPressed();
		}
	}

	class OnItemClickListener implements CheckinListAdapter.OnClickListener {

		@Override
		public void onClick(Place place) {

			Position position;
			// A null place stands for the device's own position and uses getLastLocation, not
			// getLastAnyLocation; with no location it logs and returns with no result set.
			if (place == null) {
				Location location = LocationMgr.getInstance(ChoosePlaceActivity.this).getLastLocation();
				if (location == null) {
					logger.error("no location for checkin");
					return;
				}
				position = new Position(location);
			} else {
				position = new Position(place);
				// A chosen place gets radius 0, while a device location keeps whatever radius
				// Position takes from the Location.
				position.setRadius(0);
			}

			Intent intent = new Intent();
			intent.putExtra(ChoosePlaceActivity.POSITION_EXTRA, new Gson().toJson(position));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
