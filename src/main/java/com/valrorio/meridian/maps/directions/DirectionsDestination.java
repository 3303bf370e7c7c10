package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * Where directions lead: a point on a map, or a placemark by its key.
 */
public class DirectionsDestination implements Serializable {

    private final EditorKey mapKey;
    private final float x;
    private final float y;

    private DirectionsDestination(EditorKey mapKey, float x, float y) {
        this.mapKey = mapKey;
        this.x = x;
        this.y = y;
    }

    public static DirectionsDestination forMapPoint(EditorKey mapKey, PointF point) {
        return new DirectionsDestination(mapKey, point.x, point.y);
    }

    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        return new PlacemarkKey(placemarkKey);
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public PointF getPoint() {
        return new PointF(x, y);
    }

    public static class PlacemarkKey extends DirectionsDestination {
        private final EditorKey placemarkKey;

        private PlacemarkKey(EditorKey placemarkKey) {
            super(placemarkKey.getParent(), 0, 0);
            this.placemarkKey = placemarkKey;
        }

        public EditorKey getPlacemarkKey() {
            return placemarkKey;
        }
    }
}
