/*
 * Holds a place mark: position, radius, address and name, with an ID that identifies it across
 * reloads. A mark can be built from an API place, and it can refresh its data from another mark
 * while notifying its observers. It also computes the great-circle distance in metres from a given
 * point, which MarkList stores and sorts by.
 */
package ru.priveza.data;

import ru.priveza.api.data.places.GetContactPlacesResponse;

public class Mark extends AbstractItem<Mark> {
	public static final double EQUATORIAL_RADIUS_WGS_1984 = 6378137.0;
	private String address;
	private double latitude = 0.0;
	private double longitude = 0.0;
	private int radius;
	private long ID;
	private String name;
	/**
	 * Distance from the last point passed to MarkList.setDistance; it stays 0 until then.
	 */
	private int distance;

	public Mark() {
		
	}

	public Mark(long ID) {
		super();
		this.ID = ID;
	}

	@Override
	public long getId() {
		return ID;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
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

	@Override
	protected void updateItem(Mark item) {
		// The ID is not copied, so the mark keeps its identity and only its data changes.
		latitude = item.getLatitude();
		longitude = item.getLongitude();
		radius = item.getRadius();
		address = item.getAddress();
		name = item.getName();
		// setChanged must come first, or notifyObservers does nothing.
		setChanged();
		notifyObservers();
	}

	public static Mark fromAPIPlace(GetContactPlacesResponse.Place place) {
        Mark result = new Mark(place.getID());
        result.latitude = place.getLatitude();
        result.longitude = place.getLongitude();
        result.radius = place.getRadius();
        result.address = place.getAddress();
        result.name = place.getName();
        return result;
    }

    public int distance(double latitude, double longitude) {
        // Convert degrees to radians
        double dLat = toRadians(getLatitude()) - toRadians(latitude);
        double dLon = toRadians(getLongitude()) - toRadians(longitude);

        // Haversine formula
        double rad = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(toRadians(getLatitude())) * Math.cos(toRadians(latitude))
                * Math.pow(Math.sin(dLon / 2), 2)));

        // The central angle is scaled by the equatorial radius in metres and truncated; two points
        // one degree of latitude apart give about 0.017453 rad, or 111319 m.
        return (int)(EQUATORIAL_RADIUS_WGS_1984 * rad);
    }

    double toRadians(double degrees) {
        // For example, 90 degrees gives π/2.
        return degrees/180.0*Math.PI;
    }
}
