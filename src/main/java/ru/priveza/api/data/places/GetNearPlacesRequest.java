/*
 * Builds the GET request for places near a point. The coordinates and radius are added as query
 * parameters only when both coordinates are set.
 */
package ru.priveza.api.data.places;

import ru.priveza.api.data.Request;

public class GetNearPlacesRequest extends Request {
	protected double latitude = Double.NaN;
	protected double longitude = Double.NaN;
	protected int radius;

	public GetNearPlacesRequest(double latitude, double longitude, int radius) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public GetNearPlacesRequest() {
		this(Double.NaN, Double.NaN, 0);
	}

	@Override
	public String getMethod() {
		return "GET";
	}

	@Override
	public String getURI() {
		StringBuilder result = new StringBuilder("/api/v1/near");
		// NaN marks an unset coordinate, so the no-argument constructor yields the bare
		// /api/v1/near path. Setting only one coordinate also drops all three parameters.
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			result.append("?latitude=").append(latitude);
			result.append("&longitude=").append(longitude);
			result.append("&radius=").append(radius);
		}
		return result.toString();
	}
}
