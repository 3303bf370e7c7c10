package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where directions lead: a point on a map, a placemark by its key, or the nearest placemark of a
 * type.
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

    /** The nearest placemark of a type ("restroom", say) to wherever the directions start. */
    public static DirectionsDestination forPlacemarkType(final String placemarkType) {
        // The map key and point go unused here: toJSON sends only the type, and getMapKey returns
        // null for this destination.
        return new DirectionsDestination(null, 0, 0) {
            @Override
            JSONObject toJSON() throws JSONException {
                return new JSONObject().put("placemark_type", placemarkType);
            }
        };
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public PointF getPoint() {
        return new PointF(x, y);
    }

    /** The placemarks that can't be the source of directions here: the destination's own. */
    public EditorKey getSearchExclusions() {
        return null;
    }

    JSONObject toJSON() throws JSONException {
        // A point destination sends no placemark key.
        return Directions.endpoint(mapKey, x, y, null);
    }

    public static class PlacemarkKey extends DirectionsDestination {
        private final EditorKey placemarkKey;

        private PlacemarkKey(EditorKey placemarkKey) {
            // The placemark key's parent becomes the map key; the point is sent as 0,0 alongside
            // the placemark key.
            super(placemarkKey.getParent(), 0, 0);
            this.placemarkKey = placemarkKey;
        }

        public EditorKey getPlacemarkKey() {
            return placemarkKey;
        }

        @Override
        public EditorKey getSearchExclusions() {
            // The destination placemark is left out of a search for the start, so it can't also be
            // picked as the source.
            return placemarkKey;
        }

        @Override
        JSONObject toJSON() throws JSONException {
            return Directions.endpoint(getMapKey(), 0, 0, placemarkKey);
        }
    }
}
