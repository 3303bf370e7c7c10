/*
 * Holds one asset tag as read from a tags API item, with its position as a location on a map of
 * the given app. fromJSON is the only place its fields are set, and equality and hashing use the
 * MAC address alone.
 */
package com.valrorio.meridian.tags;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An asset tag and its last known position. Tags are equal by MAC address.
 */
public class TagBeacon {

    private String mac;
    private String mapId;
    private MeridianLocation location;
    private String title;
    private String imageURL;
    private String mapName;
    private String groupName;

    /** Reads "mac", "map_id", "x", "y", "name", "image_url", "map_name" and "group_name". */
    public static TagBeacon fromJSON(JSONObject json, EditorKey appKey) throws JSONException {
        TagBeacon tag = new TagBeacon();
        // mac, map_id, x and y are required, and a missing one throws JSONException; the other
        // fields fall back to an empty string, or to null for image_url.
        tag.mac = json.getString("mac");
        tag.mapId = json.getString("map_id");
        tag.location = new MeridianLocation(EditorKey.forMap(tag.mapId, appKey),
                new PointF((float) json.getDouble("x"), (float) json.getDouble("y")));
        tag.title = json.optString("name");
        tag.imageURL = json.optString("image_url", null);
        tag.mapName = json.optString("map_name");
        tag.groupName = json.optString("group_name");
        return tag;
    }

    public String getMac() {
        return mac;
    }

    public String getMapId() {
        return mapId;
    }

    public MeridianLocation getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getMapName() {
        return mapName;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public boolean equals(Object o) {
        // Two reports with the same MAC are equal even if their positions differ, which lets
        // TagStream find departed tags with removeAll.
        return o instanceof TagBeacon && mac.equals(((TagBeacon) o).mac);
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }
}
