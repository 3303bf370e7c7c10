/*
 * Parses a placemark from a JSON object and holds it, with a key built as app → map → placemark.
 * fromJSONObject creates an empty instance and fills it through parse. Subclasses can use the
 * protected constructors and override parse. Apart from hideOnMap, which starts false and changes
 * only through its setter, no field changes after parsing.
 */
package com.valrorio.meridian.editor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of interest on a map. Its key's parent is the key of the map it stands on.
 */
public class Placemark implements Serializable {

    private EditorKey key;
    private String name;
    private String type;
    private String typeName;
    private float x;
    private float y;
    private boolean invalid;
    private EditorKey relatedMapKey;
    private boolean hideOnMap;

    protected Placemark() {}

    /**
     * Copies every field. The key objects are shared rather than copied, and EditorKey's fields
     * are all final.
     */
    protected Placemark(Placemark other) {
        key = other.key;
        name = other.name;
        type = other.type;
        typeName = other.typeName;
        x = other.x;
        y = other.y;
        invalid = other.invalid;
        relatedMapKey = other.relatedMapKey;
        hideOnMap = other.hideOnMap;
    }

    /**
     * Reads "id", "map", "name", "type", "type_name", "x", "y" and "related_map"; a placemark with
     * no coordinates is invalid and can only be routed to by its key.
     */
    public static Placemark fromJSONObject(JSONObject json, String appId) throws JSONException {
        Placemark placemark = new Placemark();
        placemark.parse(json, appId);
        return placemark;
    }

    protected void parse(JSONObject json, String appId) throws JSONException {
        // The app id comes from the caller, not from the JSON. A missing "map" or "id" throws
        // JSONException.
        EditorKey mapKey = EditorKey.forMap(json.getString("map"), appId);
        key = EditorKey.forPlacemark(json.getString("id"), mapKey);
        name = json.optString("name");
        // type is null when absent, while name and typeName become "" when absent.
        type = json.optString("type", null);
        typeName = json.optString("type_name");
        // invalid is set before the defaults below, so a placemark missing either coordinate sits
        // at (0, 0) and is flagged.
        invalid = !json.has("x") || !json.has("y");
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
        String relatedMap = json.optString("related_map", null);
        // The related map is keyed under the same app as this placemark.
        relatedMapKey = relatedMap != null ? EditorKey.forMap(relatedMap, appId) : null;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public EditorKey getRelatedMapKey() {
        return relatedMapKey;
    }

    public boolean isHideOnMap() {
        return hideOnMap;
    }

    public void setHideOnMap(boolean hideOnMap) {
        this.hideOnMap = hideOnMap;
    }

    @Override
    public String toString() {
        // Prints, for example, "Placemark{a/m/p, Lobby}".
        return "Placemark{" + key + ", " + name + "}";
    }
}
