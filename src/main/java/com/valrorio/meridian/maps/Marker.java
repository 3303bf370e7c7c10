package com.valrorio.meridian.maps;

import android.graphics.Bitmap;

/**
 * Something drawn on a map at a point in the map's coordinates. Subclasses choose the picture,
 * the callout text and whether it avoids other markers.
 */
public class Marker {

    private float x;
    private float y;
    private float weight;
    private String name;
    /**
     * Null while the marker is on no map. invalidate then does nothing.
     */
    MapView mapView;

    public Marker(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean showsPinMarker() {
        return true;
    }

    public boolean getCollision() {
        return true;
    }

    public String getCalloutDetails() {
        return null;
    }

    public Bitmap getBitmap() {
        return null;
    }

    /** Redraws the marker on the map that shows it. */
    public void invalidate(boolean animated) {
        if (mapView != null) {
            mapView.refresh(this);
        }
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        // Moving the marker redraws it without animation.
        invalidate(false);
    }

    public float[] getPosition() {
        // A fresh array on each call, so changing it does not move the marker.
        return new float[]{x, y};
    }
}
