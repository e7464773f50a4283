/*
 * Reduces a polyline of DPPoints with the Douglas–Peucker method: simplify marks both endpoints as
 * kept, then simplifySection recursively keeps the interior point farthest from each segment while
 * its squared distance exceeds the squared tolerance. The kept points are copied out in input
 * order. usedPoints is shared by the recursion and rebuilt on each simplify call.
 */
package ru.priveza.utils.geo;

import java.util.Vector;

public class DouglasPeuckerSimplifier {
    private int tolerance;
    private DPPoint[] graphPoints;
    private boolean[] usedPoints;

    public DouglasPeuckerSimplifier(int aTolerance, DPPoint[] aPoints) {
        tolerance = aTolerance;
        graphPoints = aPoints;
    }

    public DPPoint[] simplify() {
        int iPoint = 0;
        usedPoints = new boolean[graphPoints.length];
        for (iPoint = 0; iPoint < graphPoints.length; iPoint++) {
            usedPoints[iPoint] = false;
        }
        //first and last points are mandatory
        usedPoints[0] = true;
        // With a single point both marks hit index 0; an empty array makes these indexes fail.
        usedPoints[usedPoints.length - 1] = true;
        simplifySection(0, graphPoints.length - 1);
        Vector simplifiedPoints = new Vector();
        for (iPoint = 0; iPoint < graphPoints.length; iPoint++) {
            if (usedPoints[iPoint]) {
                DPPoint p0 = graphPoints[iPoint];
                // Each copy's serieIndex becomes its index in the input array, e.g. a kept point
                // from index 7 gets 7; position refers to the same object.
                DPPoint p1 = new DPPoint(p0.x, p0.y, iPoint);
                p1.position = p0.position;
                simplifiedPoints.addElement(p1);
            }
        }
        DPPoint[] out = new DPPoint[simplifiedPoints.size()];
        for (int i = 0; i < simplifiedPoints.size(); i++) {
            out[i] = (DPPoint) simplifiedPoints.elementAt(i);
        }
        return out;
    }

    private void simplifySection(int i, int j) {
        // A section with no interior point, e.g. (3, 4), has nothing to test.
        if (i + 1 >= j) {
            return;
        }
        long maxd2 = 0;
        int maxi = i;
        // Squared distances avoid square roots; the long cast keeps tolerance squared from
        // overflowing int.
        long tol2 = (long) tolerance * tolerance;
        // segment (i, j)
        DPPoint p1 = graphPoints[i];
        DPPoint p2 = graphPoints[j];
        DPVector u = p2.diff(p1);
        long cu = u.dot(u);
        DPVector w;
        DPPoint Pb;
        for (int ii = i + 1; ii < j; ii++) {
            DPPoint p = graphPoints[ii];
            long dv2;
            w = p.diff(p1);
            long cw = w.dot(u);
            // cw is p's projection onto u scaled by cu: p1=(0,0), p2=(10,0), p=(4,3) gives cw=40,
            // cu=100, b=0.4, foot (4,0), dv2=9. If p1 equals p2, cu is 0 and the first two
            // branches avoid dividing by it.
            if (cw <= 0) {
                dv2 = p.d2(p1);
            } else if (cu <= cw) {
                dv2 = p.d2(p2);
            } else {
                float b = (float) cw / (float) cu;
                Pb = p1.add(u.dot(b));
                dv2 = p.d2(Pb);
            }
            if (dv2 > maxd2) {
                maxi = ii;
                maxd2 = dv2;
            }
        }
        // Points at or within tolerance are dropped; a kept point splits the section and becomes
        // an endpoint of both halves.
        if (maxd2 > tol2) {
            usedPoints[maxi] = true;
            simplifySection(i, maxi);
            simplifySection(maxi, j);
        }
        return;
    }
}
