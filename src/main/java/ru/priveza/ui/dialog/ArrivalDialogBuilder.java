/*
 * Builds a dialog listing up to SIZE arrival places, one inflated row per place, and reports the
 * tapped place through SelectListener. create fills the list and keeps the built AlertDialog in
 * the dialog field, which the row click handlers later dismiss. Each row carries its Place as the
 * view tag, and createViewItem sets the row's text and bold style.
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.model.Place;
import ru.priveza.utils.Utils;

public class ArrivalDialogBuilder {

    /**
     * Maximum number of rows create adds; any later places in the list are dropped.
     */
    public static final int SIZE = 10;
	protected static final Logger logger = LoggerFactory.getLogger("GS");
	AlertDialog dialog;
	
	public interface SelectListener {
		void onSelected(Place arrival);
	}
	
	LayoutInflater inflater;
	Activity context;
	
	public ArrivalDialogBuilder(Activity context) {
		this.context = context;
		inflater = context.getLayoutInflater();
	}
	
	public AlertDialog create(List<Place> arrivals, final SelectListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogView = context.getLayoutInflater().inflate(R.layout.arrival_select_dialog, null);
		ViewGroup list = (ViewGroup) dialogView.findViewById(R.id.list);
		// Counts places seen. The pre-increment makes the eleventh place hit the break, so only
		// places 1 through 10 get rows.
		int i = 0;
		for (Place arrival : arrivals) {
			if (++i > SIZE) break;
            View viewItem = createViewItem(arrival);
            viewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads the place from the row's tag, set in createViewItem, rather than from
					// the loop variable.
					listener.onSelected((Place)view.getTag());
					// dialog is assigned below before the dialog can be shown, so it is set by the
					// time a row is tapped.
					dialog.dismiss();
				}
			});
			list.addView(viewItem);
		}
		builder.setView(dialogView);
		builder.setTitle(context.getString(R.string.live_select_arrival));
		builder.setCancelable(true);
		dialog = builder.create();
		return dialog;
	}

	private View createViewItem(Place arrival) {
		View view = inflater.inflate(R.layout.arrival_places_list_item, null);
		TextView nameView = (TextView) view.findViewById(R.id.name);
		TextView addressView = (TextView) view.findViewById(R.id.address);

        // Places with a positive id get a bold name line.
        if (arrival.getId() > 0) {
            nameView.setTypeface(null, Typeface.BOLD);
        }
        // With no name, the address moves into the name line and the address line is cleared.
        if (Utils.isEmpty(arrival.getName())) {
            nameView.setText(arrival.getAddress());
            addressView.setText(null);
        } else {
            nameView.setText(arrival.getName());
            addressView.setText(arrival.getAddress());
        }
		view.setTag(arrival);
		return view;
	}

}
