/*
 * Holds a route's distance, duration and list of track points, with a flag that callers set to
 * mark the route as expired.
 */
package ru.priveza.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Direction implements Serializable {
    int distance;

    String encodedTrack;

    long duration;

    List<Coordinates> track = new ArrayList<Coordinates>();

    boolean expired;

    public Direction() {
        super();
    }

    /**
     * Stores the given list itself rather than a copy, and leaves encodedTrack null and expired
     * false.
     */
    public Direction(int distance, long duration, List<Coordinates> track) {
        super();
        this.distance = distance;
        this.duration = duration;
        this.track = track;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getEncodedTrack() {
        return encodedTrack;
    }

    public void setEncodedTrack(String encodedTrack) {
        this.encodedTrack = encodedTrack;
    }

    /**
     * Returns the stored duration times 1000: for example setDuration(90) gives getDuration() of
     * 90000.
     */
    public long getDuration() {
        return duration * 1000;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<Coordinates> getTrack() {
        return track;
    }

    public void setTrack(List<Coordinates> track) {
        this.track = track;
    }

    @Override
    public String toString() {
        // Prints the unscaled duration and only the number of track points, not the points.
        return "Direction{" +
                "distance=" + distance +
                ", duration=" + duration +
                ", track=" + track.size() +
                '}';
    }
}
