/*
 * Shows a text-entry dialog for an auto-reply comment and offers recently saved comments as
 * drop-down suggestions. The history is a LinkedList kept in the app cache under
 * "autoreply.comments". getComments reads it, and saveComment writes it back with the newest entry
 * first. On OK the trimmed, capitalised text goes to the OnChangeListener, while Cancel only
 * cancels the dialog.
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;

import ru.priveza.App;
import ru.priveza.utils.Utils;

public class AutoReplayCommentDialog {

	public interface OnChangeListener {
		void onChange(String comment);
	}

	Activity context;

	public AutoReplayCommentDialog(Activity context) {
		this.context = context;
	}

	public AlertDialog create(final OnChangeListener onChangeListener) {
		final AutoCompleteTextView editText = new AutoCompleteTextView(context);
		editText.setHint("Я здесь");
		LinearLayout rootView = new LinearLayout(context);
		rootView.addView(editText);
		LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		margin.setMargins(20, 10, 20, 30);
		editText.setLayoutParams(margin);
		editText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// getComments is read twice here: once to size the array and once to fill it.
		String[] comments = new String[getComments().size()];
		getComments().toArray(comments);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, comments);
		editText.setAdapter(adapter);
		// A threshold of 0 lets suggestions appear while the field is empty. The show listener
		// below opens the drop-down as soon as the dialog appears.
		editText.setThreshold(0);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true)
				.setView(rootView)
				.setTitle("Комментарий")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String comment = editText.getText().toString();
								comment = comment.trim();
								// Only texts of two or more characters are capitalised and saved.
								// Shorter ones, including an empty text, are still passed to the
								// listener unchanged. For example, "  home " becomes "Home" and is
								// saved.
								if (comment.length() > 1) {
									comment = comment.substring(0, 1)
											.toUpperCase()
											+ comment.substring(1);
									saveComment(comment);
								}
								dialog.dismiss();
								onChangeListener.onChange(comment);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				editText.showDropDown();
			}
		});
		return alert;
	}


	private void saveComment(String comment) {
		if (!Utils.isEmpty(comment)) {
			LinkedList<String> comments = getComments();
			// Removing first keeps the history free of duplicates and moves a reused comment to
			// the front.
			comments.remove(comment.trim());
			comments.addFirst(comment.trim());
			// Keeps at most ten entries: saving an eleventh drops the oldest one, which is last in
			// the list.
			if (comments.size() > 10) {
				comments.removeLast();
			}
			App.getAppCache(context).put("autoreply.comments", comments);
		}
	}

	private LinkedList<String> getComments() {
		LinkedList<String> comments = App.getAppCache(context)
				.get("autoreply.comments", new TypeToken<LinkedList<String>>(){}.getType());
		// A missing cache entry yields an empty list, so callers never get null.
		if (comments == null) {
			comments = new LinkedList<String>();
		}
		return comments;
	}
}
