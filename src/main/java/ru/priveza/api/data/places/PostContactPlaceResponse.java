/*
 * Holds the server's reply to creating a place. parse creates an instance and lets the base
 * class's internalParse read the JSON.
 */
package ru.priveza.api.data.places;

import org.json.JSONObject;

import ru.priveza.api.APIException;
import ru.priveza.api.data.Response;

public class PostContactPlaceResponse extends Response {
	public PostContactPlaceResponse() {
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Any APIException raised by the base parsing goes straight to the caller.
	 */
	public static PostContactPlaceResponse parse(JSONObject json) throws APIException {
		PostContactPlaceResponse result = new PostContactPlaceResponse();
		result.internalParse(json);
		return result;
	}

}
