/*
 * Builds the HTTP GET request that lists the places and takes no parameters.
 */
package ru.priveza.api.data.places;

import ru.priveza.api.data.Request;

public class GetContactPlacesRequest extends Request {
	@Override
	public String getMethod() {
		return "GET";
	}

	@Override
	public String getURI() {
		return "/api/v1/places";
	}
}
