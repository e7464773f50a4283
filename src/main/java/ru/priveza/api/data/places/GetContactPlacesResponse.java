/*
 * Turns the JSON reply to the place-list request into a list of Place objects. parse creates an
 * instance and calls internalParse, which first lets the base class read the common fields. If the
 * base class did not flag an error, it then reads the data array. Every field of each element is
 * required, so one missing or mistyped field ends the whole parse with an APIException.
 */
package ru.priveza.api.data.places;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.priveza.api.APIException;
import ru.priveza.api.data.Response;

public class GetContactPlacesResponse extends Response {
	/**
	 * Stays null when the reply is an error, so callers must check it before use.
	 */
	protected List<Place> places = null;

	public GetContactPlacesResponse() {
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
				// getJSONArray and the get* calls below throw JSONException on a missing key. The
				// catch logs the whole JSON and rethrows the failure as an APIException.
				JSONArray jar = json.getJSONArray("data");
				for (int i = 0; i < jar.length(); i++) {
					JSONObject jo = jar.getJSONObject(i);
					place = new Place();
					place.ID = jo.getLong("id");
					place.latitude = jo.getDouble("latitude");
					place.longitude = jo.getDouble("longitude");
					place.radius = jo.getInt("radius");
					place.address = jo.getString("address");
					place.name = jo.getString("name");
					places.add(place);
				}
			}
		} catch (JSONException e) {
			logger.error(
					"Error extracting GetContactPlacesResponse from JSON: "
							+ json, e);
			throw new APIException(
					"Error extracting GetContactPlacesResponse from JSON", e);
		}
	}

	public static GetContactPlacesResponse parse(JSONObject json)
			throws APIException {
		GetContactPlacesResponse result = new GetContactPlacesResponse();
		result.internalParse(json);
		return result;
	}

	public static class Place {
		private long ID;
		private double latitude = 0.0;
		private double longitude = 0.0;
		private int radius;
		private String address;
		private String name;

		public long getID() {
			return ID;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public int getRadius() {
			return radius;
		}

		public String getAddress() {
			return address;
		}

		public String getName() {
			return name;
		}
	}
}
