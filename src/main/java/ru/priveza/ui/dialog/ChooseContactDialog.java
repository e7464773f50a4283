/*
 * Shows a scrollable list of contacts, each with an image and a name, in one of two modes chosen
 * by whether show gets selected ids. With ids, rows carry checkboxes, taps toggle membership in
 * the selected field, and OK hands that list to OnChooseListener. Without ids, there are no
 * checkboxes and no OK button. Tapping a row then dismisses the dialog and reports a one-element
 * list holding that contact's id.
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.model.ContactInfo;
import ru.priveza.utils.Utils;

public class ChooseContactDialog {
	protected static Logger logger = LoggerFactory.getLogger("GS.ChooseContactDialog");
	
	public interface OnChooseListener {
		void onChoose(List<Integer> contactIds);
	}
	
	
	Activity context;	
	OnChooseListener listener;
	AlertDialog dialog;
	/**
	 * Ids chosen in multi-select mode. The listener receives this list itself, not a copy.
	 */
	List<Integer> selected = new ArrayList<Integer>();
	
	public ChooseContactDialog(Activity context, OnChooseListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Single-pick mode, because no selection is passed.
	 */
	public void show(String title, List<ContactInfo> contacts) {
		show(title, contacts, null);
	}
	
	public void show(String title, List<ContactInfo> contacts, List<Integer> selectedIds) {
		// The field is replaced only when ids are given, so in single-pick mode it keeps whatever
		// an earlier call left in it.
		if (selectedIds != null) {
			selected.clear();
			selected.addAll(selectedIds);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ScrollView scrollView = new ScrollView(context);
        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);       
        addItems(rootView, contacts, selectedIds);        
        scrollView.addView(rootView);
        builder.setCancelable(true)
		       .setTitle(title)
		       .setView(scrollView)
		       .setCancelable(true);
        // The OK button exists only in multi-select mode.
        if (selectedIds != null) {
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialogInterface, int i) {
			    	listener.onChoose(selected);
			    	dialogInterface.dismiss();					
			   }
			});
        }
        dialog = builder.create();
        dialog.show();
	}
	
	
	private void addItems(ViewGroup rootView, List<ContactInfo> contacts, List<Integer> selectedIds) {
		LayoutInflater inflater = context.getLayoutInflater();
		for (final ContactInfo contact : contacts) {			
			View view = inflater.inflate(R.layout.contact_choose_item, rootView, false);
			((TextView)view.findViewById(R.id.name)).setText(contact.getName());
			ImageView imageView = (ImageView) view.findViewById(R.id.ico);
			// The image is loaded only when the contact has a non-empty picture value; otherwise
			// the icon stays as inflated.
			if (!Utils.isEmpty(contact.getPicture())) {
				ImageLoader.getInstance().displayImage(contact.getPicture(), imageView);
			}
			if (selectedIds != null) {	
				final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
				checkBox.setVisibility(View.VISIBLE);
				// The initial check state follows the passed ids, which matches the copy held in
				// the selected field.
				checkBox.setChecked(selectedIds.contains(contact.getId()));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logger.debug("click " + contact.getId() + ": " + selected);
						checkBox.setChecked(!checkBox.isChecked()); 
						// The Integer cast makes this a remove by value; with an int argument,
						// List.remove would remove by position. Removing before re-adding keeps
						// each id in the list at most once. For example, tapping unchecked contact
						// 5 checks it and appends 5, and tapping it again removes 5.
						selected.remove((Integer)contact.getId());
						if (checkBox.isChecked()) {
							selected.add(contact.getId());
						}
					}
				});
				
			} else {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dismisses before calling back. The id list is an anonymous ArrayList
						// holding only this contact's id.
						dialog.dismiss();
						listener.onChoose(new ArrayList<Integer>() {
							{
								add(contact.getId());
							}
						});
					}
				});
			}
			rootView.addView(view);
		}
	}

}
