/*
 * Feeds a list view with places from an internal copy of the list passed to update, binding each
 * row through a view holder cached in the row's tag. getView fills the name, address, favourite
 * icon and time icon from the place's fields. A position that carries only a comment is shown as
 * the current location. Both a tap and a long tap on a row go to the single callback given at
 * construction, with that row's place.
 */
package ru.priveza.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.utils.IntervalDateFormat;
import ru.priveza.utils.Utils;

public class CheckinListAdapter extends BaseAdapter {
	protected static final Logger logger = LoggerFactory.getLogger("GS.CheckinListAdapter");

	Activity context;
	private OnClickListener onClickListener;
	private LayoutInflater inflater;
	/**
	 * This is the adapter's own list: update replaces its contents rather than keeping the
	 * caller's list, so later changes to that list are not shown until update is called again.
	 */
	private List<Place> places = new ArrayList<Place>();
	
	public interface OnClickListener {
		void onClick(Place item);
	}
	
	public CheckinListAdapter(final Activity context, OnClickListener itemClickListener) {
		this.context = context;
		this.inflater = context.getLayoutInflater();
		this.onClickListener = itemClickListener;
	}

	/**
	 * A null list empties the adapter; in both cases the list view is told to refresh.
	 */
	public void update(List<Place> places) {
		this.places.clear();
		if (places != null) {
			this.places.addAll(places);
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so ids are not stable across update calls.
		return position;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View rowView = view;
		final Place place = places.get(position);
		
		ViewHolder holder;
		// Rows are inflated once and then recycled, and the holder in the tag avoids repeated
		// findViewById calls. Every field below must therefore be set on each bind, or a recycled
		// row keeps the previous place's state.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.places_list_item_simple, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView) rowView.findViewById(R.id.name);
			holder.addressView = (TextView) rowView.findViewById(R.id.address);
			holder.distanceView = (TextView) rowView.findViewById(R.id.distance);
			holder.timeIcon = rowView.findViewById(R.id.timeIcon);
			holder.favIcon = rowView.findViewById(R.id.fav);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		try {
			String comment = null;
			if (place instanceof Position) {
				comment = ((Position) place).getComment();
			}
			boolean isHistoryItem = place.getTime() != null;

			// A positive id gets a bold name and a visible favourite icon; INVISIBLE rather than
			// GONE keeps the icon's space in the row layout.
			holder.nameView.setTypeface(null, place.getId() > 0 ? Typeface.BOLD : Typeface.NORMAL);
			holder.favIcon.setVisibility(place.getId() > 0 ? View.VISIBLE : View.INVISIBLE);
			
			if (Utils.isEmpty(place.getName())) {
				holder.nameView.setText(place.getAddress());
				holder.addressView.setText(null);
			} else {
				holder.nameView.setText(place.getName());
				holder.addressView.setText(place.getAddress());
			}

			// This tests for null, not emptiness: a position with a comment but no name or address
			// is shown as the current location, so a comment of Home becomes «Home».
			if (comment != null 
					&& place.getName() == null && place.getAddress() == null) {
				holder.nameView.setText("«" + comment + "»");
				holder.addressView.setText(context.getString(R.string.checkin_current_location));
			}

			// Runs after the name and address texts, so a timestamp replaces whatever address text
			// was set above.
			if (isHistoryItem) {
				holder.addressView.setText(context.getString(R.string.checkin_last_checkin) 
						+ ": " + new IntervalDateFormat(context).format(place.getTime()));
			}

			holder.timeIcon.setVisibility(isHistoryItem || comment != null ?
				View.VISIBLE : View.GONE);

			// Both handlers capture the place for this bind, and a recycled row gets new listeners
			// each time, so a tap reports the place the row currently shows.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickListener.onClick(place);
				}
			});
			
			rowView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onClickListener.onClick(place);
					return true;
				}
			});
		} catch (Exception e) {
			logger.error("", e);
		}

		return rowView;
	}
	
	protected class ViewHolder {
		public TextView nameView;
		public TextView addressView;
		public TextView distanceView;
		public View timeIcon;
		public View favIcon;
	}
}
