package com.valrorio.meridian.internal.util;

/**
 * Tunables of the orientation check.
 */
public class LocationTweak {

    private static final LocationTweak shared = new LocationTweak();

    public static LocationTweak getShared() {
        return shared;
    }

    /** The width of the range of accepted bearings, centred on the expected one. */
    public double getOrientationRangeDegrees() {
        // 60 accepts bearings within 30 degrees either side. All values here are fixed.
        return 60;
    }

    /** Milliseconds a right orientation must hold before it is reported. */
    public long getRightOrientationDelay() {
        return 1000;
    }

    /** Milliseconds a wrong orientation must hold before it is reported. */
    public long getWrongOrientationDelay() {
        return 3000;
    }
}
