/*
 * Builds a marker for an editor placemark through its Builder, the only way to construct one; the
 * marker takes the placemark's position and name at construction and shows the placemark's type
 * name as callout details.
 */
package com.valrorio.meridian.maps;

import android.content.Context;

import com.valrorio.meridian.editor.Placemark;

/**
 * The marker of a placemark, labelled with its name.
 */
public class PlacemarkMarker extends Marker {

    private final Placemark placemark;
    private final PlacemarkMarkerOptions options;

    private PlacemarkMarker(Placemark placemark, PlacemarkMarkerOptions options) {
        // The coordinates are copied once, so a later change to the placemark's position does not
        // move this marker.
        super(placemark.getX(), placemark.getY());
        this.placemark = placemark;
        this.options = options;
        setName(placemark.getName());
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    @Override
    public String getCalloutDetails() {
        return placemark.getTypeName();
    }

    /** A placemark is drawn unless it is hidden on the map or has no point on it. */
    public static boolean isDrawable(Context context, Placemark placemark) {
        return !placemark.isHideOnMap() && !placemark.isInvalid();
    }

    public static class Builder {
        private final Placemark placemark;
        private PlacemarkMarkerOptions options;

        public Builder(Context context, Placemark placemark) {
            this.placemark = placemark;
            // Options start from PlacemarkMarkerOptions.fromPlacemark and are replaced whole by
            // setPlacemarkMarkerOptions.
            options = PlacemarkMarkerOptions.fromPlacemark(placemark);
        }

        public Builder setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
            this.options = options;
            return this;
        }

        public PlacemarkMarker build() {
            return new PlacemarkMarker(placemark, options);
        }
    }
}
