package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * One leg of a route, on one map: what to do, and the path to follow as x,y pairs.
 */
public class RouteStep implements Serializable {

    private final EditorKey mapKey;
    private final String description;
    /**
     * Flat and alternating, so the length is twice the point count: {0,0, 10,5} is two points.
     */
    private final float[] pathPoints;

    RouteStep(EditorKey mapKey, String description, float[] pathPoints) {
        this.mapKey = mapKey;
        this.description = description;
        this.pathPoints = pathPoints;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The stored array itself; writing to it changes this step.
     */
    public float[] getPathPoints() {
        return pathPoints;
    }
}
