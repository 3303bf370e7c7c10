/*
 * Builds a chain of keys in which each key holds its id and its parent key. An app key has no
 * parent. toJSON and fromJSON mirror each other, with the parent nested under "parent" to any
 * depth. equals, hashCode and toString all walk the chain recursively.
 */
package com.valrorio.meridian.editor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies an editor object by its id and its parent's key: a placemark's parent is its map,
 * a map's parent is its app. Keys are equal when their ids and parents are.
 */
public class EditorKey implements Serializable {

    private final String id;
    private final EditorKey parent;

    private EditorKey(String id, EditorKey parent) {
        this.id = id;
        this.parent = parent;
    }

    public static EditorKey forApp(String appId) {
        return new EditorKey(appId, null);
    }

    public static EditorKey forMap(String mapId, String appId) {
        return forMap(mapId, forApp(appId));
    }

    public static EditorKey forMap(String mapId, EditorKey appKey) {
        return new EditorKey(mapId, appKey);
    }

    public static EditorKey forPlacemark(String placemarkId, EditorKey mapKey) {
        return new EditorKey(placemarkId, mapKey);
    }

    public String getId() {
        return id;
    }

    public EditorKey getParent() {
        return parent;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            if (parent != null) json.put("parent", parent.toJSON());
        } catch (JSONException e) {
            // JSONObject.put declares a checked JSONException. It is rethrown unchecked, so
            // callers of toJSON need no try block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static EditorKey fromJSON(String json) throws JSONException {
        return fromJSON(new JSONObject(json));
    }

    private static EditorKey fromJSON(JSONObject json) throws JSONException {
        JSONObject parent = json.optJSONObject("parent");
        // A missing "id" throws JSONException. A missing "parent" ends the chain with an app-level
        // key.
        return new EditorKey(json.getString("id"), parent != null ? fromJSON(parent) : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EditorKey)) return false;
        EditorKey other = (EditorKey) o;
        // Parents are compared recursively. A map key equals another only if both their map ids
        // and their app ids match.
        return id.equals(other.id) && (parent == null ? other.parent == null : parent.equals(other.parent));
    }

    @Override
    public int hashCode() {
        // The parent's hash is folded in, so keys with the same id under different maps hash
        // differently.
        return 31 * id.hashCode() + (parent != null ? parent.hashCode() : 0);
    }

    @Override
    public String toString() {
        // For app "a", map "m" and placemark "p", the result is "a/m/p".
        return parent != null ? parent + "/" + id : id;
    }
}
