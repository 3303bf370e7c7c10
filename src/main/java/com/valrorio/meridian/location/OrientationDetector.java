package com.valrorio.meridian.location;

import com.valrorio.meridian.maps.directions.RouteStep;

/**
 * Tells whether the user faces the way the current route step goes.
 */
public interface OrientationDetector {

    /**
     * Receives the detector's verdict on the user's facing.
     */
    interface Listener {
        void onOrientationRight();
        void onOrientationWrong();
    }

    void checkOrientation(MeridianLocation userLocation, MeridianOrientation userOrientation, RouteStep currentRouteStep);

    void reset();

    void setListener(Listener listener);
}
