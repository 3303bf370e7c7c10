/*
 * Carries the label text size for a placemark marker, 12 dp unless set; fromPlacemark returns a
 * fresh instance with that default.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.Placemark;

/**
 * How a placemark's marker is labelled.
 */
public class PlacemarkMarkerOptions {

    private float textSizeInDP = 12;

    public static PlacemarkMarkerOptions fromPlacemark(Placemark placemark) {
        return new PlacemarkMarkerOptions();
    }

    public void setTextSizeInDP(float textSizeInDP) {
        this.textSizeInDP = textSizeInDP;
    }
}
