/*
 * Checked exception that API calls raise for failures other than transport errors.
 */
package ru.priveza.api;

public class APIException extends Exception {

	public APIException(String msg, Throwable e) {
		super(msg, e);
	}

}
