/*
 * Runs as a started, unbound service for an app's location sharing. It initialises LocationSharing
 * with the app key from its intent and listens for posting to stop. When posting stops it cancels
 * the sharing notification and stops itself, and onDestroy removes the listener.
 */
package com.valrorio.appviewer.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valrorio.appviewer.activities.FriendsFragment;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;

/**
 * Runs while the user shares their location, and takes the ongoing "sharing" notification away
 * when sharing stops, also when it is paused from the notification with no screen open.
 */
public class LocationSharingService extends Service implements LocationSharing.Listener {

    private static final String EXTRA_APP_KEY = "com.valrorio.appviewer.services.APP_KEY";

    /**
     * The key travels as a serializable extra under EXTRA_APP_KEY and is read back in
     * onStartCommand.
     */
    public static Intent getIntent(Context context, EditorKey appKey) {
        return new Intent(context, LocationSharingService.class).putExtra(EXTRA_APP_KEY, appKey);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of a sticky service can deliver a null intent. With no key there is nothing to
        // share, so the service stops and asks not to be restarted.
        EditorKey appKey = intent != null ? (EditorKey) intent.getSerializableExtra(EXTRA_APP_KEY) : null;
        if (appKey == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        LocationSharing.initWithAppKey(appKey);
        LocationSharing.shared().addListener(this);
        return START_STICKY;
    }

    @Override
    public void onPostingLocationUpdatesStarted() {}

    @Override
    public void onPostingLocationUpdatesStopped() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(FriendsFragment.NOTIFICATION_ID);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        LocationSharing.shared().removeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
