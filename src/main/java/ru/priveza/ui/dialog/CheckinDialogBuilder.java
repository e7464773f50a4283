/*
 * Builds the check-in dialog: a ViewPager of SlotView pages, each holding a comment, plus a photo
 * area, a LiveBar and OK/Cancel buttons. create must run first, since it fills the fields that
 * send, cancel, hideKeyboard and the listeners use. The pager's current index is the selected
 * pattern. Page changes update the indicator dots and the LiveBar, and send reports the current
 * page's comment, getLiveProgress() and that index to OkListener. While the dialog has focus, the
 * volume keys toggle the LiveBar.
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.media.AudioManager;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.ui.element.LiveBar;
import ru.priveza.ui.element.SimpleCamera;
import ru.priveza.ui.map.MyLocationProvider;
import ru.priveza.ui.view.SlotView;
import ru.priveza.utils.AndroidUtils;

public class CheckinDialogBuilder {

	protected static final Logger logger = LoggerFactory.getLogger("GS.CheckinDialog");
	private final Activity activity;
	private final OkListener okListener;
	private Dialog dialog;
	private LiveBar liveBar;
	private ViewPager viewPager;
	private View dialogView;
	private List<SlotView> pages;
	private InputMethodManager keyboard;
	private final MyLocationProvider myLocationProvider;

	public interface OkListener {
		void okPressed(String comment, int selectedPattern, int commentPattern);
	}

	public CheckinDialogBuilder(Activity activity, MyLocationProvider myLocationProvider,
                                OkListener okListener) {
		this.activity = activity;
		this.okListener = okListener;
		this.myLocationProvider = myLocationProvider;
	}
	
	/**
	 * pattern must be a valid index into the SlotView list, because it picks the page that is
	 * focused and shown first.
	 */
	public Dialog create(boolean liveEnabled, int pattern, final SimpleCamera camera) {
		logger.debug("create Checkin Dialog pattern: " + pattern);
		Tips.checkin.onCheckinDetailView();

		dialogView = activity.getLayoutInflater().inflate(R.layout.checkin_dialog, null);
		liveBar = new LiveBar(activity, dialogView, null);
		liveBar.setEnabled(liveEnabled);
		View photoButton = dialogView.findViewById(R.id.photoButton);

		// Points the camera at this dialog's photo views and refreshes them before the photo
		// button can open the camera.
		camera.setView2((ImageView) dialogView.findViewById(R.id.photo));
        camera.setContainerView2(dialogView.findViewById(R.id.photoContainer));
		camera.update();
		
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click plays a sound, finishes editing and hides the keyboard of the current
				// page, then opens the camera.
				playChangeSound(activity);
				hideKeyboard();
				camera.open();
			}


		});
		
		keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		View cancelButton = dialogView.findViewById(R.id.cancelButton);
		View okButton = dialogView.findViewById(R.id.okButton);
		
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				send();
			}
		});

		

		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		
		viewPager = (ViewPager) dialogView .findViewById(R.id.pager);
		pages = SlotView.getSlotViews(activity);
		viewPager.setAdapter(new SlotPagerAdapter(pages));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(createOnSlotChangeListener(pages));
				
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		builder.setInverseBackgroundForced(true);		
		dialog = builder.create();

		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		// Pressing enter in any page's comment field sends, just like the OK button.
		for (SlotView page : pages) {
			page.setEnterListener(new SlotView.EnterListener() {
				@Override
				public void onEnterPressed() {
					logger.debug("enter");
					send();
				}
			});
		}
		
		dialog.setOnKeyListener(createOnKeyListener());
		
		// Focus goes to the starting page before the pager moves to it.
		pages.get(pattern).requestFocus();
		viewPager.setCurrentItem(pattern);
		return dialog;
	}

	private ViewPager.SimpleOnPageChangeListener createOnSlotChangeListener(final List<SlotView> pages) {
		return new ViewPager.SimpleOnPageChangeListener() {

			// Container of indicator images, one per page, recoloured in onPageSelected.
			private ViewGroup points = (ViewGroup) dialogView.findViewById(R.id.points);

			@Override
			public void onPageScrollStateChanged(int state) {
				// Any scroll-state change restores the idle look, and onPageScrolled switches back
				// to the scrolling look while movement continues.
				setSlotMode(pages, false);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				setSlotMode(pages, true);
			}

			@Override
			public void onPageSelected(int idx) {
				logger.debug("onPageSelected " + idx);
				// Marks the selected page's dot blue and all others gray, which relies on the dots
				// being in page order.
				for (int i = 0; i < points.getChildCount(); i++) {
					ImageView image = (ImageView) points.getChildAt(i);
					image.setImageResource(i == idx ? R.drawable.point_blue
							: R.drawable.point_gray);
				}
				flick();
				liveBar.selectPattern(idx);
			}
		};
	}

    private void playChangeSound(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Integer division happens before the float conversion, so a stream volume of 7 gives 3,
        // not 3.5.
        float volume = am.getStreamVolume( AudioManager.STREAM_NOTIFICATION ) / 2;
        am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR, volume);

    }

    private DialogInterface.OnKeyListener createOnKeyListener() {
		return new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// Only the two volume keys are consumed. Returning false for any other key leaves
				// it to the dialog's default handling.
				boolean handled = true;
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					// Acts only on events stamped later than the moment the key went down, so the
					// event carrying the press time itself is ignored.
					if (keyEvent.getDownTime() < keyEvent.getEventTime()) {
						liveBar.disable();
					}
				}
				else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					if (keyEvent.getDownTime() < keyEvent.getEventTime()) {
						liveBar.enable();
					}
				}
				else {
					handled = false;
				}
				return handled;
			}
		};
	}

	public int getLiveProgress() {
		// When the LiveBar is enabled, the duration comes from Settings for the current page
		// index. When it is disabled, the progress is 0.
		return liveBar.isEnabled() ? Settings.getInstance().getLiveDuration(viewPager.getCurrentItem()) : 0;
	}

	private void cancel() {
		// The keyboard is hidden before dismissing, while the current page's window token is still
		// in use.
		hideKeyboard();
		dialog.dismiss();
		dialog.cancel();
	}

	private void hideKeyboard() {
		// The current page finishes its edit before its keyboard is hidden.
		SlotView slotView = pages.get(viewPager.getCurrentItem());
		slotView.onEditFinished();
		keyboard.hideSoftInputFromWindow(slotView.getWindowToken(), 0);
	}

	/**
	 * Serves the prebuilt SlotView list directly. instantiateItem adds the page view itself and
	 * returns it, so isViewFromObject compares by equality, and saveState keeps no state.
	 */
	private class SlotPagerAdapter extends PagerAdapter {
		
		List<SlotView> pages = null;
		
		public SlotPagerAdapter(List<SlotView> pages) {
			super();
			this.pages = pages;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View v = pages.get(position);
			((ViewPager) collection).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader cl) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	
	private void setSlotMode(List<SlotView> pages, boolean scrolling) {
		for (View view : pages) {
			// While scrolling, both arrows are hidden and every page gets the highlight
			// background. When idle, the left arrow shows except on the first page and the right
			// arrow except on the last.
			view.findViewById(R.id.leftPar).setVisibility(!scrolling && viewPager.getCurrentItem() != 0 ? View.VISIBLE : View.INVISIBLE);
			view.findViewById(R.id.rightPar).setVisibility(!scrolling && viewPager.getCurrentItem() != pages.size() - 1 ? View.VISIBLE : View.INVISIBLE);
			if (scrolling) {
				view.setBackgroundResource(R.drawable.gpoint_bg);
			} else {
				view.setBackgroundDrawable(null);
			}						
		}
	}
	
	private void send() {
		SlotView slotView = pages.get(viewPager.getCurrentItem());
		slotView.onEditFinished();
		logger.debug("myLocationProvider " + myLocationProvider);
		// Nothing is sent, and the dialog stays open, unless a provider exists and returns a
		// location.
		if (myLocationProvider != null) {
			Location location = myLocationProvider.getMyLocation();
			if (location != null) {
				// Arguments go in this order: comment, live progress, current page index.
				okListener.okPressed(slotView.getComment(), getLiveProgress(), viewPager.getCurrentItem());
				cancel();
			}
		}
	}
	
	private void flick() {
		// Vibrates for 20 ms on a separate thread, and any failure is only logged.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					AndroidUtils.vibrate(activity, 20L);
				} catch (Exception e) {
					logger.error("", e);
				}				
			}
		}).start();
	}
	
	
}
