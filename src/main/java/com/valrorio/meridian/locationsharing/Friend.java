/*
 * Parses a friend from JSON, with an optional nested location. It reports whether the friend
 * shares a position on a given map, and draws their initials through User's helper. Equality and
 * hashing use only the key, so a refreshed copy of the same friend equals the old one.
 */
package com.valrorio.meridian.locationsharing;

import android.graphics.Bitmap;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user who shares their location with the current user. Friends are equal by key.
 */
public class Friend {

    private String key;
    private String fullName;
    private String photoUrl;
    private boolean sharing;
    private Location location;

    /**
     * "key" is required. full_name defaults to "", photo_url to null and sharing to false.
     */
    static Friend fromJSON(JSONObject json) throws JSONException {
        Friend friend = new Friend();
        friend.key = json.getString("key");
        friend.fullName = json.optString("full_name");
        friend.photoUrl = json.optString("photo_url", null);
        friend.sharing = json.optBoolean("sharing");
        JSONObject location = json.optJSONObject("location");
        friend.location = location != null ? Location.fromJSON(location) : null;
        return friend;
    }

    public String getKey() {
        return key;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isSharing() {
        return sharing;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isInSameMapAndSharing(EditorKey mapKey) {
        // All three must hold. A sharing friend with no location returns false.
        return sharing && location != null && location.getMapKey().equals(mapKey);
    }

    public Bitmap getInitialsBitmap(int width, int height, int textSize, int color) {
        return User.initialsBitmap(fullName, width, height, textSize, color);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Friend && key.equals(((Friend) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
