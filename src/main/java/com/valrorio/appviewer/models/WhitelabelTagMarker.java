package com.valrorio.appviewer.models;

import android.app.Activity;
import android.content.Context;

import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.tags.TagMarker;

/**
 * The marker of an asset tag on the app's maps.
 */
public class WhitelabelTagMarker extends TagMarker {

    public WhitelabelTagMarker(Context context, TagBeacon tagBeacon, Activity activity) {
        super(context, tagBeacon);
    }
}
