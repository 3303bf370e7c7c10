package com.valrorio.meridian.location;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the SDK's positioning engine (Bluetooth beacons and sensors, which this machine
 * lacks). It reports the indoor position that the device stand-in sets with setDevicePosition,
 * on the main thread, and nothing while none is set, and the compass heading it sets with
 * setDeviceOrientation.
 */
public class MeridianLocationManager {

    public interface LocationUpdateListener {
        void onLocationUpdate(MeridianLocation location);
        void onLocationError(Throwable tr);
        void onEnableBluetoothRequest();
        void onEnableGPSRequest();
        void onEnableWiFiRequest();
    }

    private static final List<MeridianLocationManager> listening = new ArrayList<>();
    private static final List<OrientationListener> orientationListeners = new ArrayList<>();
    private static String positionMapId;
    private static PointF position;

    private final EditorKey appKey;
    private final LocationUpdateListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MeridianLocationManager(Context context, EditorKey appKey, LocationUpdateListener listener) {
        this.appKey = appKey;
        this.listener = listener;
    }

    /** Sets the device's position, or clears it with a null map id, and reports it. */
    public static synchronized void setDevicePosition(String mapId, PointF point) {
        positionMapId = mapId;
        position = point;
        for (MeridianLocationManager manager : new ArrayList<>(listening)) {
            manager.report();
        }
    }

    /** Who hears the device's compass (the map view stand-in). */
    public interface OrientationListener {
        void onOrientation(MeridianOrientation orientation);
    }

    public static synchronized void addOrientationListener(OrientationListener listener) {
        orientationListeners.add(listener);
    }

    public static synchronized void removeOrientationListener(OrientationListener listener) {
        orientationListeners.remove(listener);
    }

    /** Sets which way the device faces, as its compass reports it, in degrees from north. */
    public static synchronized void setDeviceOrientation(float azimuthInDegrees) {
        for (OrientationListener listener : new ArrayList<>(orientationListeners)) {
            listener.onOrientation(new MeridianOrientation(azimuthInDegrees, 1));
        }
    }

    /** The device's position on a map of the given app, or null when it has none. */
    public static synchronized MeridianLocation currentLocation(EditorKey appKey) {
        return positionMapId != null ? new MeridianLocation(EditorKey.forMap(positionMapId, appKey), new PointF(position.x, position.y)) : null;
    }

    public void startListeningForLocation() {
        synchronized (MeridianLocationManager.class) {
            listening.add(this);
        }
        report();
    }

    public void stopListeningForLocation() {
        synchronized (MeridianLocationManager.class) {
            listening.remove(this);
        }
        handler.removeCallbacksAndMessages(null);
    }

    private void report() {
        final MeridianLocation location = currentLocation(appKey);
        if (location != null) {
            handler.post(() -> listener.onLocationUpdate(location));
        }
    }
}
