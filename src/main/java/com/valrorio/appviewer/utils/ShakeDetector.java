/*
 * Listens to the accelerometer and calls its listener when the total acceleration passes the
 * threshold, at most once per second. start() registers with a SensorManager and keeps it so
 * stop() can unregister. The listener can be swapped, or set to null to mute callbacks.
 */
package com.valrorio.appviewer.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hears the device being shaken: an acceleration well above gravity, at most once a second.
 */
public class ShakeDetector implements SensorEventListener {

    public interface Listener {
        void hearShake();
    }

    /**
     * About 24.5 m/s², so a device at rest, reading about 9.8, does not trigger.
     */
    private static final float SHAKE_ACCELERATION = 2.5f * SensorManager.GRAVITY_EARTH;
    /**
     * One second in nanoseconds, the unit of SensorEvent.timestamp.
     */
    private static final long SHAKE_INTERVAL_NANOS = 1_000_000_000L;

    private Listener listener;
    private SensorManager sensorManager;
    private long lastShake;

    public ShakeDetector(Listener listener) {
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts listening to the accelerometer; false when the device has none. */
    public boolean start(SensorManager sensorManager) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return false;
        }
        this.sensorManager = sensorManager;
        return sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Clearing the manager makes a second stop() do nothing.
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Magnitude of the three axes: readings (20, 15, 5) give about 25.5, which passes the
        // threshold but counts only if more than a second has passed since the last shake.
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_ACCELERATION && event.timestamp - lastShake > SHAKE_INTERVAL_NANOS) {
            lastShake = event.timestamp;
            if (listener != null) {
                listener.hearShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
