/*
 * Holds the server's reply to a place deletion. parse creates an instance and lets the base
 * class's internalParse read the JSON.
 */
package ru.priveza.api.data.places;

import org.json.JSONObject;

import ru.priveza.api.APIException;
import ru.priveza.api.data.Response;

public class DeleteContactPlaceResponse extends Response {
	public DeleteContactPlaceResponse() {
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Any APIException raised by the base parsing goes straight to the caller.
	 */
	public static DeleteContactPlaceResponse parse(JSONObject json) throws APIException {
		DeleteContactPlaceResponse result = new DeleteContactPlaceResponse();
		result.internalParse(json);
		return result;
	}

}
