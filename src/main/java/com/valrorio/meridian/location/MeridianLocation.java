package com.valrorio.meridian.location;

import android.graphics.PointF;
import android.os.SystemClock;

import com.valrorio.meridian.editor.EditorKey;

/**
 * A position on a map, in the map's units (metres), and when it was measured.
 */
public class MeridianLocation {

    private final EditorKey mapKey;
    private final PointF point;
    private final long elapsedRealtime;

    public MeridianLocation(EditorKey mapKey, PointF point) {
        this.mapKey = mapKey;
        // The given PointF is stored as is, so changing it later moves this location.
        this.point = point;
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so ages
        // stay correct.
        this.elapsedRealtime = SystemClock.elapsedRealtime();
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public PointF getPoint() {
        return point;
    }

    public long getAgeMillis() {
        return SystemClock.elapsedRealtime() - elapsedRealtime;
    }

    /** The straight distance to a position on the same map. */
    public double distanceTo(MeridianLocation other) {
        // Map keys are not compared. For example, (0,0) to (3,4) is 5.
        return Math.hypot(point.x - other.point.x, point.y - other.point.y);
    }
}
