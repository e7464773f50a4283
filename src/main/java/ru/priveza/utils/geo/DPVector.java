/*
 * Point used as a 2D vector; dot widens to long before multiplying, and dot(float) scales with
 * truncation.
 */
package ru.priveza.utils.geo;

public class DPVector extends DPPoint {
    public DPVector(int ax, int ay, int aSerieIndex) {
        super(ax, ay, aSerieIndex);
    }

    public long dot(DPVector other) {
        return x * (long) other.x + y * (long) other.y;
    }

    public DPVector dot(float f) {
        return new DPVector((int) (x * f), (int) (y * f), serieIndex);
    }
}
