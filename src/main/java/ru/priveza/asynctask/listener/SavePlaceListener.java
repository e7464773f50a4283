/*
 * Callback that receives a save outcome's text with one of three integer result codes.
 */
package ru.priveza.asynctask.listener;

public interface SavePlaceListener {

	public static final int SAVED = 1;
	public static final int CANCEL = 2;
	public static final int OK = 3;

	public void complete(String text, int code);
}
