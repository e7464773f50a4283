/*
 * Builds a POST request that creates a place, sending the name and coordinates in the query string
 * rather than in a body.
 */
package ru.priveza.api.data.places;

import ru.priveza.api.data.Request;

public class PostContactPlaceRequest extends Request {
	private final String name;
	private final double latitude;
	private final double longitude;

	public PostContactPlaceRequest(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	@Override
	public String getURI() {
		StringBuilder result = new StringBuilder("/api/v1/places");
		// Only the name goes through encode, because it is free text; the doubles print as plain
		// decimal numbers.
		result.append("?name=").append(encode(name));
		result.append("&latitude=").append(latitude);
		result.append("&longitude=").append(longitude);
		return result.toString();
	}
}
