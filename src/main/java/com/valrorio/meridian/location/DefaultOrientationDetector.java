/*
 * Decides whether the user faces along the current route step and tells a listener only after that
 * verdict has held for a configured delay. Each checkOrientation call compares the compass azimuth
 * with the bearing from the step's first path point to its last. A match arms a delayed right
 * callback and cancels any pending wrong one, and a mismatch does the reverse. Two pending flags
 * keep a repeated verdict from re-arming its timer. reset cancels both timers.
 */
package com.valrorio.meridian.location;

import android.graphics.PointF;
import android.os.Handler;

import com.valrorio.meridian.internal.util.Geom;
import com.valrorio.meridian.internal.util.LocationTweak;
import com.valrorio.meridian.maps.directions.RouteStep;

public class DefaultOrientationDetector implements OrientationDetector {

    private Listener listener;

    /**
     * Both handlers use the Looper of the thread that builds this object, so the delayed callbacks
     * run on that thread.
     */
    private Handler rightOrientationHandler = new Handler();
    private boolean rightOrientationPending = false;

    private Handler wrongOrientationHandler = new Handler();
    private boolean wrongOrientationPending = false;

    @Override
    public void checkOrientation(final MeridianLocation userLocation, MeridianOrientation userOrientation, RouteStep currentRouteStep) {
        if (userLocation == null || userOrientation == null || currentRouteStep == null) {
            reset();
            return;
        }

        // A reading whose accuracy value is above 2.44 cancels both timers instead of counting
        // either way.
        if (userOrientation.getAccuracy() > 2.44F) {
            reset();
            return;
        }

        // The path is a flat x,y array and needs at least two values. Only the first and last
        // pairs are used, so [0,0,5,5,10,0] gives start (0,0) and end (10,0), and any bend is
        // ignored.
        float[] simplePath = currentRouteStep.getPathPoints();

        PointF stepStartPoint = new PointF(simplePath[0], simplePath[1]);
        PointF stepEndPoint = new PointF(simplePath[simplePath.length - 2], simplePath[simplePath.length - 1]);
        double expectedOrientation = Geom.getLineOrientation(stepStartPoint, stepEndPoint);

        double diff = Geom.getDifferenceBetweenAngles(
                userOrientation.getAzimuthInDegrees(),
                Math.toDegrees(expectedOrientation));

        // The setting is the full width of the window, split evenly around the expected bearing: a
        // range of 60 accepts any diff up to 30.
        if (diff <= LocationTweak.getShared().getOrientationRangeDegrees() / 2) {
            // Within the acceptable range of orientation.
            wrongOrientationHandler.removeCallbacksAndMessages(null);
            wrongOrientationPending = false;

            // The flag stays true after the callback fires, so onOrientationRight fires once per
            // unbroken run of matching readings.
            if (!rightOrientationPending) {
                rightOrientationPending = true;
                rightOrientationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when the delay ends, so a listener set or cleared
                        // during the wait is the one used.
                        if (listener != null) {
                            listener.onOrientationRight();
                        }
                    }
                }, LocationTweak.getShared().getRightOrientationDelay());
            }
        } else {
            // Out of acceptable range of orientation.
            rightOrientationHandler.removeCallbacksAndMessages(null);
            rightOrientationPending = false;

            if (!wrongOrientationPending) {
                wrongOrientationPending = true;
                wrongOrientationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onOrientationWrong();
                        }
                    }
                }, LocationTweak.getShared().getWrongOrientationDelay());
            }
        }
    }

    @Override
    public void reset() {
        rightOrientationHandler.removeCallbacksAndMessages(null);
        rightOrientationPending = false;

        wrongOrientationHandler.removeCallbacksAndMessages(null);
        wrongOrientationPending = false;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
