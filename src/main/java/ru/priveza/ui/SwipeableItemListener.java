/*
 * Lets a list item take both swipe gestures and clicks. Touches go to a GestureDetector that wraps
 * a SwipeDetector, and its tap handler shows the selector background when the view is clickable.
 * onClick forwards to the wrapped click listener, then returns the background to transparent.
 */
package ru.priveza.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.priveza.R;

public class SwipeableItemListener implements View.OnTouchListener, View.OnClickListener {

	private final Activity context;
	private final GestureDetector gestureDetector;
	private final View.OnClickListener onClickListener;
	private final View view;

	public SwipeableItemListener(Activity context, final View view,
			View.OnClickListener onClickListener, SwipeListener swipeListener) {
		this.context = context;
		this.view = view;
		// The item starts transparent, so the selector appears only after a tap.
		view.setBackgroundColor(Color.TRANSPARENT);
		this.onClickListener = onClickListener;
		gestureDetector = new GestureDetector(context, new SwipeDetector(
				context, swipeListener) {
			@Override
			public boolean onSingleTapUp(MotionEvent ev) {
				if (view.isClickable()) {
					view.setBackgroundResource(R.drawable.activity_item_selector);
				}
				return super.onSingleTapUp(ev);
			}

		});
	}

	/**
	 * Returns the detector's verdict, so an unconsumed touch can still reach the view's own click
	 * handling.
	 */
	public boolean onTouch(final View view, final MotionEvent motionEvent) {
		return gestureDetector.onTouchEvent(motionEvent);
	}

	public void onClick(View v) {

		if (onClickListener != null) {
			onClickListener.onClick(v);
		}

		// Resets the background to transparent 200 ms later, without holding up the UI thread.
		view.postDelayed(new Runnable() {
			public void run() {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}, 200);

	}

}
