package com.valrorio.meridian.location;

/**
 * Which way the device faces: a compass azimuth (0 is north, clockwise) and its accuracy.
 */
public class MeridianOrientation {

    private final float azimuthInDegrees;
    private final float accuracy;

    /**
     * Stored as given, with no normalisation to 0-360.
     */
    public MeridianOrientation(float azimuthInDegrees, float accuracy) {
        this.azimuthInDegrees = azimuthInDegrees;
        this.accuracy = accuracy;
    }

    public float getAzimuthInDegrees() {
        return azimuthInDegrees;
    }

    /** Lower is better. */
    public float getAccuracy() {
        return accuracy;
    }
}
