/*
 * Keeps posting the user's position while started: the first start command reads the user and app
 * key from the intent, creates one MeridianLocationManager and listens, and each location update
 * becomes an UploadLocationRequest sent as that user. A null intent or the stop action tears it
 * down through LocationSharing, and onDestroy stops listening. The static running flag tells
 * callers whether listening began and onDestroy has not yet run.
 */
package com.valrorio.meridian.locationsharing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;

import org.json.JSONException;

/**
 * Uploads the user's position before JobScheduler (API 26), and handles the notification's stop
 * action on every version.
 */
public class UploadLocationService extends Service implements MeridianLocationManager.LocationUpdateListener {

    static final String STOP_ACTION = "com.valrorio.meridian.services.locationsharing.STOP_ACTION";
    private static final String EXTRA_USER = "com.valrorio.meridian.services.locationsharing.USER";
    private static final String EXTRA_APP_KEY = "com.valrorio.meridian.services.locationsharing.APP_KEY";

    private static boolean running;

    private MeridianLocationManager locationManager;
    private User user;

    public static boolean isRunning() {
        return running;
    }

    /**
     * The user travels as User.toJSON text, password included, and the app key as its JSON text;
     * both are parsed back in onStartCommand.
     */
    public static Intent getIntent(Context context, EditorKey appKey, User user) {
        return new Intent(context, UploadLocationService.class)
                .putExtra(EXTRA_USER, user.toJSON())
                .putExtra(EXTRA_APP_KEY, appKey.toJSON().toString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it restarts a sticky service, so such a restart is
        // handled like the stop action.
        if (intent == null || STOP_ACTION.equals(intent.getAction())) {
            LocationSharing.shared().stopPostingLocationUpdates(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The user is replaced on every start command, even when the manager already exists,
            // so later uploads go out as the newest user.
            user = User.fromJSON(intent.getStringExtra(EXTRA_USER));
            EditorKey appKey = EditorKey.fromJSON(intent.getStringExtra(EXTRA_APP_KEY));
            if (locationManager == null) {
                locationManager = new MeridianLocationManager(this, appKey, this);
                locationManager.startListeningForLocation();
                running = true;
                LocationSharing.shared().notifyPostingStarted();
            }
        } catch (JSONException e) {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
            LocationSharing.shared().notifyPostingStopped();
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public void onLocationUpdate(MeridianLocation location) {
        // Coordinates pass through String.valueOf here and Double.parseDouble in the request; one
        // request is sent per update.
        new UploadLocationRequest.Builder()
                .setAppId(location.getMapKey().getParent().getId())
                .setMapId(location.getMapKey().getId())
                .setUser(user)
                .setX(String.valueOf(location.getPoint().x))
                .setY(String.valueOf(location.getPoint().y))
                .build().sendRequest();
    }

    @Override
    public void onLocationError(Throwable tr) {}

    @Override
    public void onEnableBluetoothRequest() {}

    @Override
    public void onEnableGPSRequest() {}

    @Override
    public void onEnableWiFiRequest() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
