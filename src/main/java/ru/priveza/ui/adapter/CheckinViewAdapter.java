/*
 * Builds the check-in screen by hand instead of through a list adapter. It looks up fixed views in
 * the activity and inflates one row per place into a container. It also drives a current-location
 * header, a search panel, a more-places label and a sync arrow. Places added through addPlace are
 * kept so that hideSearchResults can rebuild the normal list after search results have replaced
 * it; search results are never stored. Each row is tagged with its place and wired to the single
 * ItemClickListener. The constructor must run after the activity's layout is set, since it finds
 * every view there.
 */
package ru.priveza.ui.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.priveza.R;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.FormatUtils;
import ru.priveza.utils.IntervalDateFormat;
import ru.priveza.utils.Utils;

public class CheckinViewAdapter {

	Activity context;
	private LayoutInflater inflater;
	/**
	 * Holds only places added through addPlace; search results are not kept here.
	 */
	private List<Place> places = new ArrayList<Place>();

	private ViewGroup placesListView;
	private View moreLabel;
	private View jaggedBottom;
	private ItemClickListener clickListener;

	private View searchView;
	private TextView searchLabel;

	private View syncIco;
	private View syncLine;
	private View syncText;

	private View myLocationView;

	private View myLocationProgress;

	/**
	 * One object handles tap, long tap and touch, so it can tell rows apart by the Place stored in
	 * each view's tag.
	 */
	public interface ItemClickListener extends OnClickListener, OnLongClickListener, OnTouchListener {
		@Override
		void onClick(View v);

		@Override
		boolean onLongClick(View v);

		@Override
		boolean onTouch(View v, MotionEvent event);
	}
	
	public CheckinViewAdapter(final Activity context, ItemClickListener clickListener) {
		this.context = context;
		this.placesListView = (ViewGroup) context.findViewById(R.id.placesList);
		this.moreLabel = context.findViewById(R.id.moreLabel);
		
		View cancelSearch = context.findViewById(R.id.cancel);
		this.jaggedBottom = context.findViewById(R.id.jaggedBottom);
		this.searchLabel = (TextView) context.findViewById(R.id.label);
		this.syncIco = context.findViewById(R.id.needSyncIco);
		this.syncLine = context.findViewById(R.id.syncLine);
		this.syncText = context.findViewById(R.id.syncText);
		
		this.clickListener = clickListener;
		this.inflater = context.getLayoutInflater();
		
		this.myLocationView = context.findViewById(R.id.myLocation);
		myLocationProgress = myLocationView.findViewById(R.id.myLocationProgress);
		this.myLocationView.setOnClickListener(clickListener);
		this.myLocationView.setOnLongClickListener(clickListener);
		this.myLocationView.setOnTouchListener(clickListener);
		// The detail button vibrates and then reports a long click, passing the button view itself
		// rather than the header view.
		this.myLocationView.findViewById(R.id.detailButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidUtils.vibrate(context);
				clickListener.onLongClick(v);
			}
		});
		
		this.searchView = context.findViewById(R.id.search);
		// Cancelling a search restores the stored places.
		cancelSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearchResults();
			}
		});
	}
	
	public void showSyncArrow() {
		this.syncIco.setVisibility(View.VISIBLE);
		this.syncLine.setVisibility(View.VISIBLE);
	}
	
	public void hideSyncArrow() {
		this.syncIco.setVisibility(View.GONE);
		this.syncLine.setVisibility(View.GONE);
	}
	
	public void showMoreLabel() {
		this.moreLabel.setVisibility(View.VISIBLE);
		jaggedBottom.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The more label collapses fully, while the jagged edge only turns INVISIBLE and so keeps its
	 * space in the layout.
	 */
	public void hideMoreLabel() {
		this.moreLabel.setVisibility(View.GONE);
		this.jaggedBottom.setVisibility(View.INVISIBLE);
	}
	
	public void addPlaces(List<Place> places) {
		for (Place place : places) {
			addPlace(place);
		}
	}
	
	/**
	 * Null places are skipped, so the stored list and the rows stay in step.
	 */
	public void addPlace(Place place) {
		if (place != null) {
			addPlaceView(place);
			this.places.add(place);
		}
	}

	private void addPlaceView(Place place) {
		View view = inflater.inflate(R.layout.places_list_item, null);
		updateView(view, place);
		this.placesListView.addView(view);
	}
	
	/**
	 * Clears both the rows and the stored places and leaves search mode, unlike hideSearchResults,
	 * which rebuilds the rows from the stored list.
	 */
	public void reset() {
		setSearchMode(false);
		this.placesListView.removeAllViews();
		this.places.clear();
		hideMoreLabel();
	}
	
	public void hideSearchResults() {
		setSearchMode(false);
		this.placesListView.removeAllViews();
		for (Place place : places) {
			addPlaceView(place);
		}
	}
	
	/**
	 * The location header and the search panel are mutually exclusive: exactly one of them is
	 * visible.
	 */
	private void setSearchMode(boolean search) {
		myLocationView.setVisibility(search ? View.GONE : View.VISIBLE);
		searchView.setVisibility(!search ? View.GONE : View.VISIBLE);
	}

	/**
	 * Replaces the visible rows with the results without touching the stored places. A null or
	 * empty list shows the no-results text and no rows, and String.valueOf turns a null label into
	 * the text null.
	 */
	public void showSearchResults(String label, List<Place> places) {
		setSearchMode(true);
		this.placesListView.removeAllViews();
		// the query is user text, so it is escaped before being embedded in HTML
		searchLabel.setText(Html.fromHtml(context.getString(R.string.checkin_search_label) + ": '<b>"
				+ TextUtils.htmlEncode(String.valueOf(label)) + "</b>'"));
		TextView labelResults = ((TextView) context.findViewById(R.id.labelResults));
		labelResults.setText(places == null || places.isEmpty() ? 
				context.getString(R.string.checkin_no_search_result) : context.getString(R.string.checkin_search_results));

		if (places != null) {
			for (Place place : places) {
				View view = inflater.inflate(R.layout.places_list_item, null);
				updateView(view, place);
				this.placesListView.addView(view);
			}
		}
	}

	/**
	 * Rows are always freshly inflated, so the label style is only ever applied and never has to
	 * be reset.
	 */
	private void updateView(View view, Place place) {
		String comment = null;
		if (place instanceof Position) {
			comment = ((Position) place).getComment();
		}
		boolean isHistoryItem = place.getTime() != null;
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView address = (TextView) view.findViewById(R.id.address);

		// A positive id or a comment gives the name the contact label style.
		if (place.getId() > 0 || comment != null) {
			name.setTextAppearance(context, R.style.ContactLabelStyle);
		}
		
		if (Utils.isEmpty(place.getName())) {
			name.setText(place.getAddress());
			address.setText(null);
		} else {
			name.setText(place.getName());
			address.setText(place.getAddress());
		}
		
		// A null name and a null address mark a comment-only position, which is shown as the
		// current location. The cast holds because comment is non-null only for a Position, and a
		// live position also shows the row's progress indicator.
		if (comment != null && place.getName() == null && place.getAddress() == null) {
			name.setText("«" + comment + "»");
			address.setText(context.getString(R.string.checkin_current_location));
			if (((Position) place).isLive()) {
				view.findViewById(R.id.itemLiveProgress).setVisibility(View.VISIBLE);
			}
		}
		
		TextView distance = (TextView) view.findViewById(R.id.distance);
		if (distance != null) {
			distance.setText(FormatUtils.formatDistance(context, place.getRadius()));
			// Distance is shown only for plain places. INVISIBLE keeps its space for history and
			// comment rows.
			distance.setVisibility(
				!isHistoryItem && comment == null ? 
						View.VISIBLE : View.INVISIBLE);
		}

		// History rows replace the address with the last check-in time, overriding the texts set
		// above.
		if (isHistoryItem) {
			address.setText(context.getString(R.string.checkin_last_checkin) 
					+ ": "
					+ new IntervalDateFormat(context).format(place.getTime()));
		}

		View timeIco = view.findViewById(R.id.timeIcon);
		timeIco.setVisibility(isHistoryItem || comment != null ?
			View.VISIBLE : View.GONE);

		// The tag lets the shared listener find which place the row belongs to.
		view.setTag(place);
		view.setOnClickListener(clickListener);
		view.setOnLongClickListener(clickListener);
		view.setOnTouchListener(clickListener);
		view.findViewById(R.id.detailButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidUtils.vibrate(context);
				clickListener.onLongClick(v);
			}
		});
	}

	public void updateMyLocation(Position position) {
		// A null position is replaced by a placeholder built here, so the header still renders.
		if (position == null) position = new Position(0.0, 0.0, 3501);
		int accuracy = position.getRadius();
		
		TextView name = (TextView) myLocationView.findViewById(R.id.name);
		String nameText = context.getString(R.string.checkin_current_location);

		// A place name takes precedence over speed. Otherwise a speed above 2 is appended with the
		// km/h string, for example 15 followed by that string in brackets.
		if (position.getName() != null) {
			nameText += " (" + position.getName() + ")";
		} else if (position.getSpeedKm() > 2) {
			nameText += " (" + position.getSpeedKm() + " " + context.getString(R.string.live_kmh) + ")";
		}
		
		name.setText(nameText);
		
		View accuracyOk = myLocationView.findViewById(R.id.accuracyOk);
		ImageView ball = (ImageView) myLocationView.findViewById(R.id.ballIcon);
		if (accuracyOk != null) {
			accuracyOk.setVisibility(accuracy < Coordinates.ACCURACY_RADIUS ? View.VISIBLE : View.GONE);
		}

		TextView address = (TextView) myLocationView.findViewById(R.id.address);
		String addressText = context.getResources().getString(R.string.checkin_location_search);

		// The gray ball and the location-search text are the defaults, and they stay when accuracy
		// is 3500 or more.
		ball.setImageResource(R.drawable.location_gray);

		// Below 3500 the spinner is hidden and the detail button is shown; at 3500 or more it is
		// the other way round.
		if (position.getRadius() < 3500) {
			myLocationProgress.setVisibility(View.GONE);
			myLocationView.findViewById(R.id.detailButton).setVisibility(View.VISIBLE);
		} else {
			myLocationProgress.setVisibility(View.VISIBLE);
			myLocationView.findViewById(R.id.detailButton).setVisibility(View.GONE);
		}
		
		// There are three bands. Below ACCURACY_RADIUS the header shows the high-accuracy text in
		// its colour with the blue ball. From there up to 3499 it shows the formatted accuracy
		// with the dark ball. Anything larger keeps the defaults.
		if (accuracy < Coordinates.ACCURACY_RADIUS) {
			addressText = context.getResources().getString(R.string.checkin_high_accuracy);
			address.setTextColor(context.getResources().getColor(R.color.accuracy_ok));
			ball.setImageResource(R.drawable.location_blue);
		} else if (accuracy < 3500) {
			addressText = context.getResources().getString(R.string.checkin_accuracy_is, 
					FormatUtils.formatDistance(context, accuracy));
			ball.setImageResource(R.drawable.location_dark);
		}
		
		address.setText(addressText);
	}
}
