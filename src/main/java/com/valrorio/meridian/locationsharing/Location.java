/*
 * Builds a friend's shared position from the server's JSON and exposes it read-only, with no
 * setters.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.editor.EditorKey;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last position a friend shared: a point on a map, and when it was taken.
 */
public class Location {

    private EditorKey mapKey;
    private Float x;
    private Float y;
    private Date timestamp;

    static Location fromJSON(JSONObject json) throws JSONException {
        Location location = new Location();
        // All five fields are required: any missing one throws JSONException.
        location.mapKey = EditorKey.forMap(json.getString("map_id"), json.getString("app_id"));
        // The double is narrowed to float, so digits past float precision are lost.
        location.x = (float) json.getDouble("x");
        location.y = (float) json.getDouble("y");
        // Date(long) reads the value as milliseconds since the epoch.
        location.timestamp = new Date(json.getLong("timestamp"));
        return location;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
