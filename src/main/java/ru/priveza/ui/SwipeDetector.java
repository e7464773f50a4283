package ru.priveza.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;

/**
 * Swipe thresholds are read once from dimension resources and truncated to whole pixels.
 */
public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

	protected static final Logger logger = LoggerFactory.getLogger("GS");

	private final SwipeListener swipeListener;

	private final int SWIPE_MIN_DISTANCE;
	private final int SWIPE_MAX_OFF_PATH;

	public SwipeDetector(Context context, SwipeListener swipeListener) {
		this.swipeListener = swipeListener;
		this.SWIPE_MIN_DISTANCE = (int) context.getResources().getDimension(
				R.dimen.swipe_min_distance);
		this.SWIPE_MAX_OFF_PATH = (int) context.getResources().getDimension(
				R.dimen.swipe_max_off_path);
	}

	/**
	 * A fling of at least SWIPE_MIN_DISTANCE that strays no more than SWIPE_MAX_OFF_PATH up or
	 * down is a swipe to the side it went; anything else is reported as not consumed.
	 */
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		if (e1 == null || Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
			return false;
		}
		if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
			swipeListener.onRightSwipe();
			return true;
		}
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
			swipeListener.onLeftSwipe();
			return true;
		}
		return false;
	}

}
