package com.valrorio.meridian.internal.util;

import android.graphics.PointF;

/**
 * Angles on a map, whose y axis points down: 0 is up (north) and angles grow clockwise, as a
 * compass azimuth does.
 */
public class Geom {

    /** The bearing from one point to another, in radians. */
    public static double getLineOrientation(PointF from, PointF to) {
        // The y difference is flipped because y points down. Towards (0, -1) from the origin gives
        // 0, and towards (1, 0) gives pi/2.
        return Math.atan2(to.x - from.x, from.y - to.y);
    }

    /** The smallest difference between two angles in degrees, from 0 to 180. */
    public static double getDifferenceBetweenAngles(double a, double b) {
        // For example, 350 and 10 give 340, folded to 20.
        double diff = Math.abs(a - b) % 360;
        return diff > 180 ? 360 - diff : diff;
    }
}
