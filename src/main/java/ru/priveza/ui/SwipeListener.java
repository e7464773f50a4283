/*
 * Callbacks that SwipeDetector fires for a horizontal swipe in either direction.
 */
package ru.priveza.ui;

public interface SwipeListener {

	void onRightSwipe();

	void onLeftSwipe();

}
