package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map's metadata: its name, the group (building) it belongs to, and its flags.
 */
public class MapInfo {

    private EditorKey key;
    private String name;
    private EditorKey groupKey;
    private String groupName;
    private boolean defaultMap;
    private boolean invalid;
    private boolean outdoor;

    /** Reads "id", "name", "group_id", "group_name", "is_default", "is_invalid" and "is_outdoor". */
    public static MapInfo fromJSON(JSONObject json, EditorKey appKey) throws JSONException {
        MapInfo info = new MapInfo();
        // The map's key is made under the given app key, not one read from the JSON.
        info.key = EditorKey.forMap(json.getString("id"), appKey);
        // A missing name reads as "", unlike group_id below.
        info.name = json.optString("name");
        // The null fallback makes groupKey null only when group_id is absent.
        String groupId = json.optString("group_id", null);
        info.groupKey = groupId != null ? EditorKey.forMap(groupId, appKey) : null;
        info.groupName = json.optString("group_name");
        // Missing flags read as false.
        info.defaultMap = json.optBoolean("is_default");
        info.invalid = json.optBoolean("is_invalid");
        info.outdoor = json.optBoolean("is_outdoor");
        return info;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public EditorKey getGroupKey() {
        return groupKey;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isDefaultMap() {
        return defaultMap;
    }

    /** True when the map lacks its image or GPS reference points. */
    public boolean isInvalid() {
        return invalid;
    }

    public boolean isOutdoor() {
        return outdoor;
    }

    @Override
    public String toString() {
        return "MapInfo{" + key + ", " + name + "}";
    }
}
