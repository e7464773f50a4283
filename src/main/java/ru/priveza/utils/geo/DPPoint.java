/*
 * Integer 2D point for the simplifier: a geographic position is scaled to fixed-point ints, and
 * diff, d2 and add give the difference vector, the squared distance and a translation, each
 * keeping this point's serieIndex.
 */
package ru.priveza.utils.geo;

import ru.priveza.model.Coordinates;

public class DPPoint {
    public int x;
    public int y;
    public int serieIndex;
    public Coordinates position;

    public DPPoint(Coordinates pos) {
        // Longitude becomes x and latitude y, multiplied by 100000 and truncated toward zero; e.g.
        // a longitude of 0.5 gives x = 50000.
        this((int) (pos.getLongitude() * 100000.0),
                (int) (pos.getLatitude() * 100000.0), 1);
        position = pos;
    }

    public DPPoint(int ax, int ay, int aSerieIndex) {
        x = ax;
        y = ay;
        serieIndex = aSerieIndex;
    }

    public DPVector diff(DPPoint other) {
        return new DPVector(x - other.x, y - other.y, serieIndex);
    }

    public long d2(DPPoint other) {
        DPVector tmp = diff(other);
        return tmp.dot(tmp);
    }

    public DPPoint add(DPVector other) {
        return new DPPoint(x + other.x, y + other.y, serieIndex);
    }
}
