/*
 * Describes a time window from start to end, with an arrival place and a starting place. The
 * expiry, duration and remaining-time methods all read the end date, so end must be set before
 * calling them. Times are milliseconds since the epoch, and the minute getters truncate them to
 * whole minutes.
 */
package ru.priveza.model;

import java.io.Serializable;
import java.util.Date;

public class Live implements Serializable {
    Date start;

    Date end;

    Place arrival;

    protected Place startPosition;

    /**
     * Starts the window now and ends it period milliseconds later: with period 600000 the window
     * lasts ten minutes.
     */
    public Live(long period) {
        super();
        this.start = new Date();
        this.end = new Date(System.currentTimeMillis() + period);
    }

    /**
     * Shares the source's Date and Place objects and does not copy startPosition, which stays
     * null.
     */
    public Live(Live copy) {
        this(copy.getStart(), copy.getEnd(), copy.getArrival());
    }

    public Live(Date start, Date end) {
        super();
        this.start = start;
        this.end = end;
    }

    public Place getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(Place startPosition) {
        this.startPosition = startPosition;
    }

    public Live(Date start, Date end, Place arrival) {
        super();
        this.start = start;
        this.end = end;
        this.arrival = arrival;
    }

    public Live() {
        super();
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Place getArrival() {
        return arrival;
    }

    public void setArrival(Place arrival) {
        this.arrival = arrival;
    }

    public boolean isExpired() {
        // The test is strictly greater, so the window still counts as live at the exact
        // millisecond of end.
        return System.currentTimeMillis() > end.getTime();
    }

    public long getDuration() {
        return end.getTime() - start.getTime();
    }

    public long getRemainingTime() {
        // Clamps to 0 after expiry instead of returning a negative value.
        return isExpired() ? 0 : end.getTime() - System.currentTimeMillis();
    }

    public int getDurationMins() {
        // Integer division truncates before abs: 150000 ms gives 2, and a reversed window of
        // -150000 ms also gives 2.
        return (int) Math.abs(getDuration() / (1000 * 60));
    }

    public int getRemainingTimeMins() {
        return (int) Math.abs(getRemainingTime() / (1000 * 60));
    }

    @Override
    public String toString() {
        return "Live{" +
                "start=" + start +
                ", end=" + end +
                ", arrival=" + arrival +
                '}';
    }
}
