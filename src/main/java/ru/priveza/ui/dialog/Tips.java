/*
 * Static helpers that show informational dialogs and keep flags and counters in Settings under
 * "tips." keys, which decide whether a tip is still due. Nested classes group the tips by feature:
 * checkin, photo and live, with map left empty. A flag is written when the user confirms a dialog
 * or performs the action the tip describes, and the is/need methods read it back. The photo swap
 * hint keeps the last view it was given in a static field, so showSwapTip must run before
 * onPhotoSwap can hide it.
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.priveza.R;
import ru.priveza.dao.Settings;

public class Tips {
	
	/**
	 * Loads tips_uri followed by uri; a non-null title adds "?notitle=1", so "help.html" loads
	 * base + "help.html?notitle=1"; OK calls okListener, if any, before dismissing.
	 */
	public static void showWebDialog(Activity activity, String title, String uri, final DialogInterface.OnClickListener okListener){
		WebView content = new WebView(activity);
		content.setWebViewClient(new WebViewClient());
		content.getSettings();
		content.loadUrl( activity.getString(R.string.tips_uri) + uri + (title != null ? "?notitle="+1 : "") );
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true)
		.setTitle(title)
			.setView(content)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(okListener != null)
						okListener.onClick(dialog, id);
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void showAlert(Context context, String title, String message){
		showAlert(context, title, message, null);
	}
	
	/**
	 * okListener may be null, in which case OK only dismisses.
	 */
	public static void showAlert(Context context, String title, String message, final DialogInterface.OnClickListener okListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true).setTitle(title).setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(okListener != null)
						okListener.onClick(dialog, id);
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static class checkin {
		/**
		 * locNotFound picks the title; only OK records the tip as viewed, so cancelling leaves
		 * needLocationSettingsTip true.
		 */
		public static void showLocationSettingsDialog(Activity activity, boolean locNotFound){
			View content = activity.getLayoutInflater().inflate(R.layout.tip_dialog_location, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true)
			.setTitle( locNotFound ? activity.getString(R.string.tip_location_not_found) : activity.getString(R.string.tip_locaton_accuracy))
				.setView(content)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Settings.getInstance().putBoolean("tips.checkin.location.viewed", true);
						dialog.dismiss();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		public static void onCheckinDetailView() {
			Settings.getInstance().putBoolean("tips.checkin.detail.viewed", true);
		}
		
		/**
		 * True after at least one checin only while the location tip has not been confirmed with
		 * OK.
		 */
		public static boolean needLocationSettingsTip() {
			return Settings.getInstance().getCheckinTimes() > 0 && !Settings.getInstance().getBoolean("tips.checkin.location.viewed");
		}
		
	}
	
	public static class map {
		
	}
	
	public static class photo {

		/**
		 * Due once two or more photo checkins are counted and until the camera tip is confirmed
		 * with OK.
		 */
		public static boolean isNeedCameraAccTip() {
			return !isCameraAccConfirmed() && hasPhotoCheckins();
		}
		
		public static boolean hasPhotoCheckins() {
			return Settings.getInstance().getInt("tips.photo.checkin", 0) >= 2;
		}

		public static boolean isCameraAccConfirmed() {
			return Settings.getInstance().getBoolean("tips.camera_acc.confirmed");
		}
		
		public static void confirmCameraAcc() {
			Settings.getInstance().putBoolean("tips.camera_acc.confirmed", true);
		}
		
		/**
		 * onClose runs on both OK and cancel, so it must not be null; only OK stores the
		 * confirmation.
		 */
		public static void showCameraTipDialog(Activity activity, final Runnable onClose){
			View content = activity.getLayoutInflater().inflate(R.layout.tip_dialog_camera, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true)
			.setTitle(activity.getString(R.string.tip_camera_title))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						confirmCameraAcc();
						dialog.dismiss();
						onClose.run();
					}
				})
				.setView(content).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onClose.run();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		/**
		 * Last view passed to showSwapTip, hidden by onPhotoSwap; it stays null until showSwapTip
		 * runs.
		 */
		static View tipSwap;
		
		/**
		 * Makes the hint visible only if no swap has been recorded; otherwise the view keeps its
		 * current visibility.
		 */
		public static void showSwapTip(View _tipSwap){
			tipSwap = _tipSwap;
			if(!Settings.getInstance().getBoolean("tips.photo.swap"))
				tipSwap.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Records the swap so later showSwapTip calls leave the hint hidden.
		 */
		public static void onPhotoSwap(){
			if(tipSwap != null)
				tipSwap.setVisibility(View.GONE);
			Settings.getInstance().putBoolean("tips.photo.swap", true);
		}

		/**
		 * Read-then-write increment of the photo checkin counter that hasPhotoCheckins tests.
		 */
		public static void onPhotoCheckin() {
			Settings.getInstance().putInt("tips.photo.checkin", 
					Settings.getInstance().getInt("tips.photo.checkin", 0)+1);
		}
	}
	
	public static class live {
		/**
		 * Shows the alert and bumps the counter on each call until the counter exceeds 3, so
		 * counts 0 to 3 each show it and it appears at most four times.
		 */
		public static void showInfo(Activity activity){
			if(!isInfoViewed()){
				showAlert(activity, activity.getString(R.string.live_enabled), activity.getString(R.string.live_info));
				onLiveInfoViewed();
			}
		}
		public static boolean isInfoViewed(){
			return Settings.getInstance().getInt("tips.live.info.viewed", 0) > 3;
		}
		public static void onLiveInfoViewed(){
			Settings.getInstance().putInt("tips.live.info.viewed", 
					Settings.getInstance().getInt("tips.live.info.viewed", 0)+1);
		}
		
	}
}
