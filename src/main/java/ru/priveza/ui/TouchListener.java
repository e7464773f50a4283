/*
 * Runs a callback once per gesture when the finger has moved more than 100 pixels down from where
 * it first touched. onTouch records the start point on ACTION_DOWN and sends every event through
 * check, which measures the current point against that start. The swiped flag keeps later moves in
 * the same gesture from firing the callback again.
 */
package ru.priveza.ui;

import android.view.MotionEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TouchListener implements View.OnTouchListener {
	/**
	 * This is the only type check recognises, so a listener built with any other type value never
	 * fires.
	 */
	public static int SWIPE_DOWN = 1;
	protected static final Logger logger = LoggerFactory.getLogger("GS.Touch");

	Runnable callback;
	int type;
		
	public TouchListener(int type, Runnable callback) {
		this.callback = callback;
		this.type = type;
	}	

	float prevX = 0;
	float prevY = 0;	
	float startX = 0;
	float startY = 0;		
	boolean swiped = false;
	
	@Override
    public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// remember the start point, then check like a move
			startX = event.getX();
			startY = event.getY();
			swiped = false;
		// The down event itself has a zero offset, so checking it never fires the callback.
		case MotionEvent.ACTION_MOVE:
    		if(check(event)) result = true; break;
		case MotionEvent.ACTION_UP:
    		if(check(event)) result = true; break;
		case MotionEvent.ACTION_CANCEL:
    		if(check(event)) result = true; break;
		}
		return result;
    }
    
	private boolean check(MotionEvent event) {
		boolean result = false;
		float offsetX = startX - event.getX();
		// Screen Y grows downward: starting at y=200 and moving to y=350 gives offsetY -150, which
		// passes the -100 threshold.
		float offsetY = startY - event.getY();
		if(type == SWIPE_DOWN && offsetY < -100) {
			// once per gesture, however far the finger keeps going
			if(!swiped) callback.run();
			swiped = true;
			result = true;
		}
		return result;
	}
    
}
