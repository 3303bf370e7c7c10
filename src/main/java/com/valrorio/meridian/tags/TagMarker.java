package com.valrorio.meridian.tags;

import android.content.Context;

import com.valrorio.meridian.maps.Marker;

/**
 * The marker of an asset tag, at its last known position.
 */
public class TagMarker extends Marker {

    private final TagBeacon tagBeacon;

    public TagMarker(Context context, TagBeacon tagBeacon) {
        // The position is read once; a tag that moves needs a new marker.
        super(tagBeacon.getLocation().getPoint().x, tagBeacon.getLocation().getPoint().y);
        this.tagBeacon = tagBeacon;
        // The tag's "name", which is "" when the JSON lacked it.
        setName(tagBeacon.getTitle());
    }

    public TagBeacon getTagBeacon() {
        return tagBeacon;
    }
}
