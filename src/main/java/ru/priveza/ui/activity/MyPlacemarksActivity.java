/*
 * Shows the user's saved places in a list, first from the cache and then from the server each time
 * the activity resumes. A tap asks for confirmation and then opens the place on the native map.
 * Long-pressing a row and choosing delete removes the place on the server and then reloads the
 * list. Each row keeps its Place as the view tag, which both the click handler and the delete
 * action read. Background tasks return their results to the UI thread, and they touch it only
 * while the activity is not finishing.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.Place;

public class MyPlacemarksActivity extends Activity {

	protected static Logger logger = LoggerFactory.getLogger("GS.MyPlacemarks");

	private ListView listView;

	private ApiMgr apiMgr;

	private AppCache appCache;

	private List<Place> places;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mark_list);

		listView = (ListView) findViewById(R.id.markListView);
		registerForContextMenu(listView);

		apiMgr = App.getApiMgr(this);

		appCache = App.getAppCache(this);
		// May be null when nothing is cached yet; populateMarks then leaves the list empty and
		// LoadPlacesTask shows a spinner.
		places = appCache.getMyPlaces();

		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateMarks();
		// The list is fetched again on every resume, so changes made elsewhere appear when the
		// user returns.
		new LoadPlacesTask().execute((Void[]) null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mark_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isOk;
		switch (item.getItemId()) {
		case R.id.mark_delete:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			View view = info.targetView;
			// The row's Place comes from the tag getView set, not from the adapter position.
			Place place = (Place) view.getTag();
			new DeletePlaceTask().execute(place.getId());
			isOk = true;
			break;
		case R.id.mark_cancel:
			isOk = true;
			break;
		default:
			isOk = super.onContextItemSelected(item);
			break;
		}
		return isOk;
	}

	private void openUserLocationActivity(Place place) {
		App.startNativeMapActivity(this, place.getLatitude(), place.getLongitude(), place.getName());
	}

	/**
	 * A new adapter is built on each call, so the list shows whatever the places field holds at
	 * that moment.
	 */
	private void populateMarks() {
		if (places != null) {
			ListAdapter adapter = new MarksAdapter(places);
			listView.setAdapter(adapter);
		}
	}

	private class MarksAdapter extends BaseAdapter implements View.OnCreateContextMenuListener {

		private List<Place> places;

		private MarksAdapter(List<Place> places) {
			this.places = places;
		}

		@Override
		public int getCount() {
			return places.size();
		}

		@Override
		public Place getItem(int i) {
			return places.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Row ids are the place ids, so each row's id matches the id a delete would send.
			return places.get(i).getId();
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup parent) {
			View view = convertView;
			// Listeners are attached only when a row is first inflated; recycled rows keep them,
			// and because the click reads the tag at click time it always follows the row's
			// current place.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.mark_list_item, null);
				view.setOnCreateContextMenuListener(this);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						final View view = v;
						
						AlertDialog.Builder builder = new AlertDialog.Builder(MyPlacemarksActivity.this);
						builder.setMessage(R.string.placemark_confirm_open_map)
								.setCancelable(true)
								.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The tag is read when OK is tapped, so the map opens the
										// place the row shows at that moment.
										openUserLocationActivity((Place) view.getTag());
									}
								})
								.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
			Place place = getItem(i);
			view.setTag(place);
			((TextView) view.findViewById(R.id.name)).setText(place.getName());
			((TextView) view.findViewById(R.id.description)).setText(place.getAddress());
			return view;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		}
	}

	private class LoadPlacesTask extends AsyncTask<Void, Void, Object> {

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// A spinner is shown only when there is no cached list; if a list is cached, the
			// refresh runs without one.
			if (places == null) {
				logger.debug("not places in cache, update from server");
				progressDialog = ProgressDialog.show(MyPlacemarksActivity.this, "", getString(R.string.loading));
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Returns either the list of places or the ApiException, and onPostExecute tells them
			// apart with instanceof.
			Object response;
			try {
				response = apiMgr.getMyPlaces();
			} catch (ApiException e) {
				logger.error("", e);
				response = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object response) {

			// UI work is skipped if the activity is finishing or the task was cancelled; any
			// exception thrown by dismiss is logged and ignored.
			if (!isFinishing() && !isCancelled()) {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					logger.error("", e);
				}
				// On failure the previous list stays in place, an error toast is shown, and the
				// list is still repopulated from it.
				if (response instanceof List<?>) {
					places = (List<Place>) response;
					appCache.putMyPlaces(places);
					logger.debug("loaded places, size " + places.size());
				} else {
					Toast.makeText(MyPlacemarksActivity.this, R.string.error_io, Toast.LENGTH_LONG).show();
				}
				populateMarks();
			}
		}
	}

	private class DeletePlaceTask extends AsyncTask<Integer, Void, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Shown with no title or message while the delete runs, and dismissed in
			// onPostExecute.
			progressDialog = ProgressDialog.show(MyPlacemarksActivity.this, null, null);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			int id = params[0];
			Boolean ok;
			try {
				apiMgr.deletePlace(id);
				ok = true;
			} catch (ApiException e) {
				logger.error("", e);
				ok = false;
			}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (!isFinishing() && !isCancelled()) {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					logger.error("", e);
				}
				if (ok) {
					logger.debug("placemark deleted");
					// After a successful delete the whole list is fetched again from the server,
					// and that fetch also updates the cache.
					new LoadPlacesTask().execute((Void[]) null);
				} else {
					Toast.makeText(MyPlacemarksActivity.this, R.string.error_common, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
