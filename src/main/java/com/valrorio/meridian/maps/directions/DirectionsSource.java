/*
 * Describes where a directions request starts, either a point on a map or a placemark, and turns
 * it into the JSON endpoint form built by Directions.endpoint; it is Serializable.
 */
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where directions start: a point on a map, or a placemark by its key.
 */
public class DirectionsSource implements Serializable {

    private final EditorKey mapKey;
    private final float x;
    private final float y;
    private final EditorKey placemarkKey;

    private DirectionsSource(EditorKey mapKey, float x, float y, EditorKey placemarkKey) {
        this.mapKey = mapKey;
        this.x = x;
        this.y = y;
        this.placemarkKey = placemarkKey;
    }

    public static DirectionsSource forMapPoint(EditorKey mapKey, PointF point) {
        return new DirectionsSource(mapKey, point.x, point.y, null);
    }

    /**
     * The placemark's parent key serves as the map key, and the point stays 0,0 because the
     * placemark key, not coordinates, names the spot.
     */
    public static DirectionsSource forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsSource(placemarkKey.getParent(), 0, 0, placemarkKey);
    }

    JSONObject toJSON() throws JSONException {
        return Directions.endpoint(mapKey, x, y, placemarkKey);
    }
}
