/*
 * Drives a status line made of a text view, a success icon and a progress spinner, found by fixed
 * ids either in an activity or in a given container. Each show method sets the visibility of all
 * three widgets, so either text or progress is visible. showUpdated builds an "updated" label from
 * a date and marks recent updates with the icon. Both constructors show a no-connection message
 * when the device is offline.
 */
package ru.priveza.ui.element;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.ui.anim.TextTypeAnimation;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.IntervalDateFormat;

/**
 * Статусбар с анимацией
 */
public class StatusBar {
	protected static final Logger logger = LoggerFactory.getLogger("GS.StatusBar");

	Context context;
	TextView textView;
	View statusbarOkIco;
	IntervalDateFormat dateFormat;
	ProgressBar progressBar;
	
	
	/**
	 * Looks the views up in the activity's layout; all three ids must exist there or later calls
	 * fail.
	 */
	public StatusBar(Activity context) {
		this.context = context;
		
		textView = (TextView)context.findViewById(R.id.statusbarText);
		statusbarOkIco = context.findViewById(R.id.statusbarOkIco);
		progressBar = (ProgressBar) context.findViewById(R.id.statusbarProgress);
		
		dateFormat = new IntervalDateFormat(context);
		
		showConnectionStatus();
		
	}
	/**
	 * Looks the views up inside containerView, so several status bars can exist on one screen.
	 */
	public StatusBar(Context context, View containerView) {
		this.context = context;
		
		textView = (TextView)containerView.findViewById(R.id.statusbarText);
		statusbarOkIco = containerView.findViewById(R.id.statusbarOkIco);
		progressBar = (ProgressBar) containerView.findViewById(R.id.statusbarProgress);
		
		dateFormat = new IntervalDateFormat(context);
		
		showConnectionStatus();
		
	}	
	public void showText(String text) {
		showText(text, false, false);
	}
	public void showText(String text, boolean success) {
		showText(text, success, false);
	}
	/**
	 * Progress and icon are hidden first; with animation the text is typed by TextTypeAnimation
	 * and the success icon appears only when it ends, without animation both are set at once.
	 */
	public void showText(String text, final boolean success, boolean animate) {
		progressBar.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		statusbarOkIco.setVisibility(View.GONE);
		if (animate) {
			TextTypeAnimation animation = new TextTypeAnimation(textView, text);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					statusbarOkIco.setVisibility(success ? View.VISIBLE : View.GONE);
				}
			});
			textView.startAnimation(animation);
		} else {
			statusbarOkIco.setVisibility(success ? View.VISIBLE : View.GONE);
			textView.setText(text);
		}
	}
	
	public void showUpdated(Date date) {
		if (date != null) {
			// showText hides the icon; the lines below show it only for updates under 60000 ms
			// old, e.g. 30 seconds ago shows it and two minutes ago hides it.
			showText(context.getString(R.string.contact_statusbar_updated) + ": " + dateFormat.format(date));
			if (System.currentTimeMillis() - date.getTime() < 60*1000) {
				statusbarOkIco.setVisibility(View.VISIBLE);
			} else {
				statusbarOkIco.setVisibility(View.GONE);
			}
		} else {
			// A null date means no update is known yet, shown as an ellipsis.
			showText("…");
		}
	}
	public String showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		textView.setVisibility(View.GONE);
		statusbarOkIco.setVisibility(View.GONE);
		// Returns the text being hidden so the caller can restore it later with showText.
		return textView.getText().toString();
	}
	private void showConnectionStatus() {
		// When online nothing changes, leaving whatever text the view already holds.
		if (!AndroidUtils.hasInternetConnection(context)) {
			showText(context.getString(R.string.contact_statusbar_no_connection));
		}
	}
}
