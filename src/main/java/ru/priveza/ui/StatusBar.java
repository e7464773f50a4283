/*
 * Drives a status strip of a text view, a progress spinner and an OK icon, all looked up in the
 * given activity's layout, so that either text or progress shows at a time. The constructor finds
 * the views and, when there is no internet connection, shows a no-connection message at once.
 * Callers then switch between showProgress and showText or showUpdated.
 */
package ru.priveza.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.priveza.utils.AndroidUtils;

import java.util.Date;

import ru.priveza.R;
import ru.priveza.utils.AgoDateFormat;

public class StatusBar {

	Activity context;
	TextView textView;
	ProgressBar progressBar;
	View statusbarOkIco;

	AgoDateFormat dateFormat;

	public StatusBar(Activity context) {
		this.context = context;
		this.textView = (TextView) context.findViewById(R.id.statusbarText);
		this.statusbarOkIco = context.findViewById(R.id.statusbarOkIco);
		this.progressBar = (ProgressBar) context
				.findViewById(R.id.statusbarProgress);
		this.dateFormat = new AgoDateFormat(context);

		showConnectionStatus();
	}

	public void showText(String text) {
		showText(text, false);
	}

	public void showText(String text, boolean ok) {
		progressBar.setVisibility(View.GONE);
		statusbarOkIco.setVisibility(ok ? View.VISIBLE : View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}

	/**
	 * showText hides the icon first, and this turns it back on for a date under 60 000 ms old. For
	 * example, a sync 30 s ago shows the icon and one 2 min ago does not. A null date shows an
	 * ellipsis.
	 */
	public void showUpdated(Date date) {
		if (date != null) {
			String time = dateFormat.format(date);
			showText(context.getString(R.string.contact_statusbar_updated)
					+ ": " + time);
			if (System.currentTimeMillis() - date.getTime() < 60 * 1000) {
				statusbarOkIco.setVisibility(View.VISIBLE);
			} else {
				statusbarOkIco.setVisibility(View.GONE);
			}
		} else {
			showText("...");
		}
	}

	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		textView.setVisibility(View.GONE);
		statusbarOkIco.setVisibility(View.GONE);
	}

	private void showConnectionStatus() {
		if (!AndroidUtils.hasInternetConnection(context)) {
			showText(context.getString(R.string.contact_statusbar_no_connection));
		}
	}

}
