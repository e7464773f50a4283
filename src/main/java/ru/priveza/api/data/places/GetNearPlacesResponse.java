/*
 * Turns the JSON reply to the nearby-places request into a list of Place objects. parse creates an
 * instance and calls internalParse, which lets the base class read the common fields first. It
 * reads the data array only if no error was flagged. Unlike the contact-place list, each element's
 * fields are optional and fall back to defaults.
 */
package ru.priveza.api.data.places;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.priveza.api.APIException;
import ru.priveza.api.data.Response;

public class GetNearPlacesResponse extends Response {
	/**
	 * Null after an error reply, and an empty list when data has no elements.
	 */
	protected List<Place> places = null;

	public GetNearPlacesResponse() {
	}

	public List<Place> getPlaces() {
		return places;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	protected void internalParse(JSONObject json) throws APIException {
		super.internalParse(json);
		Place place;
		try {
			if (!isError()) {
				places = new ArrayList<Place>();
				// The data array itself is required: without it getJSONArray throws, and the catch
				// raises an APIException.
				JSONArray jar = json.getJSONArray("data");
				for (int i = 0; i < jar.length(); i++) {
					JSONObject jo = jar.getJSONObject(i);
					place = new Place();
					// The opt* calls give 0, NaN or an empty string for absent keys, so a sparse
					// element still yields a Place instead of failing the parse.
					place.id = jo.optLong("id", 0L);
					place.latitude = jo.optDouble("latitude");
					place.longitude = jo.optDouble("longitude");
					place.distance = jo.optInt("distance");
					place.address = jo.optString("address");
					place.name = jo.optString("name");
					place.type = jo.optString("type");
					places.add(place);
				}
			}
		} catch (JSONException e) {
			logger.error(
					"Error extracting GetNearPlacesResponse from JSON: " + json,
					e);
			throw new APIException(
					"Error extracting GetNearPlacesResponse from JSON", e);
		}
	}

	public static GetNearPlacesResponse parse(JSONObject json)
			throws APIException {
		GetNearPlacesResponse result = new GetNearPlacesResponse();
		result.internalParse(json);
		return result;
	}

	public static class Place {
		private long id = 0L;
		private double latitude = 0.0D;
		private double longitude = 0.0D;
		private int distance;
		private String address;
		private String name;
		private String type;

		public long getId() {
			return id;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public int getDistance() {
			return distance;
		}

		public String getAddress() {
			return address;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}
	}
}
