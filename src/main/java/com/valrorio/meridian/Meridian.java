/*
 * Holds one process-wide set of SDK settings, reached through getShared. The URIs and the editor
 * token stay null until they are set. showTags and forceSimulatedLocation start false, and
 * routeSnapDistance starts at 5. The flags showMaps, showBlueDot, showCompass, appMakerEnabled and
 * campaignsEnabled are fixed values that no setter can change.
 */
package com.valrorio.meridian;

import android.net.Uri;

/**
 * Process-wide configuration of the SDK: base URIs, the editor token and feature flags.
 */
public class Meridian {

    /**
     * Created eagerly when the class loads. The private constructor below makes this the only
     * instance.
     */
    private static final Meridian shared = new Meridian();

    private Uri apiBaseUri;
    private Uri tagsBaseUri;
    private String editorToken;
    private boolean showTags;
    private boolean forceSimulatedLocation;
    private int routeSnapDistance = 5;

    private Meridian() {}

    public static Meridian getShared() {
        return shared;
    }

    public String getSDKVersion() {
        return "1.0.0";
    }

    public Uri getAPIBaseUri() {
        return apiBaseUri;
    }

    public void setAPIBaseUri(Uri apiBaseUri) {
        this.apiBaseUri = apiBaseUri;
    }

    public Uri getTagsBaseUri() {
        return tagsBaseUri;
    }

    public void setTagsBaseUri(Uri tagsBaseUri) {
        this.tagsBaseUri = tagsBaseUri;
    }

    public String getEditorToken() {
        return editorToken;
    }

    public void setEditorToken(String editorToken) {
        this.editorToken = editorToken;
    }

    /** Location sharing authenticates with the editor token. */
    public String getLocationSharingToken() {
        // The value follows setEditorToken and is null until a token has been set.
        return editorToken;
    }

    /**
     * Always true, as are showBlueDot and showCompass. appMakerEnabled and campaignsEnabled are
     * always false.
     */
    public boolean showMaps() {
        return true;
    }

    public boolean showBlueDot() {
        return true;
    }

    public boolean showCompass() {
        return true;
    }

    public boolean appMakerEnabled() {
        return false;
    }

    public boolean campaignsEnabled() {
        return false;
    }

    public boolean showTags() {
        return showTags;
    }

    public void setShowTags(boolean showTags) {
        this.showTags = showTags;
    }

    public boolean shouldForceSimulatedLocation() {
        return forceSimulatedLocation;
    }

    public void setForceSimulatedLocation(boolean forceSimulatedLocation) {
        this.forceSimulatedLocation = forceSimulatedLocation;
    }

    /** Metres within which a position snaps to the route. */
    public int getRouteSnapDistance() {
        return routeSnapDistance;
    }

    public void setRouteSnapDistance(int routeSnapDistance) {
        this.routeSnapDistance = routeSnapDistance;
    }
}
