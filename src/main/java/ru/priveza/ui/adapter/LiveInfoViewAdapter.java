/*
 * Drives a panel for a live-sharing session that shows speed, remaining time on a progress bar, a
 * user photo and online status. update shows the panel only for a position that is live and
 * refreshes speed and remaining time from it; for any other position the panel is hidden. The
 * online icon, the status text and the photo are set by separate calls and do not depend on
 * update.
 */
package ru.priveza.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.priveza.R;
import ru.priveza.model.Position;

public class LiveInfoViewAdapter {
	private View view;
	private TextView speed;
	private TextView status;
	private TextView minsLabel;
	private TextView durationLabel;
	private ProgressBar progress;
	private ImageView photo;
	private ImageView statusIco;
	private Bitmap icoGreen;
	private Bitmap icoGray;
	private int photoRadiusPx;

	public LiveInfoViewAdapter(View view) {
		view.setVisibility(View.VISIBLE);
		this.view = view;
		view.setVisibility(View.GONE);
		this.speed = (TextView) view.findViewById(R.id.speed);
		this.status = (TextView) view.findViewById(R.id.status);
		this.minsLabel = (TextView) view.findViewById(R.id.mins);
		this.durationLabel = (TextView) view.findViewById(R.id.duration);
		this.progress = (ProgressBar) view.findViewById(R.id.liveProgress);
		this.photo = (ImageView) view.findViewById(R.id.livePhoto);
		// Both icons are decoded once, at construction.
		this.icoGreen = BitmapFactory.decodeResource(view.getResources(), R.drawable.location_green);
		this.icoGray = BitmapFactory.decodeResource(view.getResources(), R.drawable.location_gray);
		this.statusIco = (ImageView) view.findViewById(R.id.statusIco);
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			photoRadiusPx = (int)(2 * metrics.density);
		} catch (Exception e) {}
	}

	public void setUserPhoto(String url) {
		// Loading and caching are left to the shared ImageLoader singleton, which has to be
		// initialised before this call.
		ImageLoader.getInstance().displayImage(url, photo);
	}

	public void update(Position position) {
		// Progress is read only for live positions, which carry the live session data.
		if (position != null && position.isLive()) {
			view.setVisibility(View.VISIBLE);
			updateSpeed(position);
			updateProgress(position);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public void setOnlineIco(boolean isOnline) {
	    statusIco.setBackgroundColor(view.getResources().getColor(
	        isOnline ? R.color.online_color : R.color.offline_color));
	}

	public void setOnlineStatus(boolean isOnline) {
	    status.setText(isOnline ? view.getResources().getString(R.string.live_now_connected) :
	            view.getResources().getString(R.string.live_connecting));
	}

	private void updateProgress(Position position) {
		// The bar's maximum is the session length and its value is the minutes left, so the bar
		// empties as time runs out.
		progress.setMax(position.getLive().getDurationMins());
		int remainingMins = position.getLive().getRemainingTimeMins();
		progress.setProgress(remainingMins);

		// Under an hour, the minutes are zero-padded and the minutes label is shown, so 7 becomes
		// 07 and 45 stays 45. From 60 minutes on, the time is shown as hours and minutes and the
		// label is cleared.
		if (remainingMins < 60) {
			if (remainingMins < 10) {
				durationLabel.setText("0" + remainingMins);
			} else {
				durationLabel.setText("" + remainingMins);
			}
			minsLabel.setText(view.getContext().getString(R.string.live_mins));
		} else {
			// Date reads getRemainingTime as milliseconds, so 5,400,000 is shown as 1:30.
			durationLabel.setText(TIME_DURATION_FORMAT.format(new Date(position.getLive().getRemainingTime())));
			minsLabel.setText("");
		}
	}

	/**
	 * Formatting in UTC lets an epoch-based Date read as a plain duration, with no local time
	 * offset added.
	 */
	static final SimpleDateFormat TIME_DURATION_FORMAT = new SimpleDateFormat("H:mm", Locale.getDefault());
	static {
		TIME_DURATION_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private void updateSpeed(Position position) {
		TextView speedKmh = (TextView) view.findViewById(R.id.speedKmh);
		// A speed of zero gets a fixed literal colour; any other speed uses the green text colour.
		if (position.getSpeedKm() == 0) {
			speed.setTextColor(0xFFCCCCCC);
			speedKmh.setTextColor(0xFFCCCCCC);
		} else {
			int green = view.getResources().getColor(R.color.green_text);
			speed.setTextColor(green);
			speedKmh.setTextColor(green);
		}
		
		// Speeds under 10 get a leading zero, so they always show at least two digits.
		if (position.getSpeedKm() >= 10) {
			speed.setText("" + position.getSpeedKm());
		} else {
			speed.setText("0" + position.getSpeedKm());
		}
	}

}
