/*
 * A JobScheduler job that listens for the device's location and uploads a position when enough
 * time has passed or the user has moved far enough, then ends its run. onStartJob restores the
 * user and app key from the job extras, and startSharing begins listening. Each update may fetch
 * map info and then goes to uploadLocation, which decides whether to send. A successful upload, or
 * the eleventh update, calls finishJob, which asks LocationSharing to schedule the next run.
 * lastLocation is static, so later runs in the same process measure from the last upload.
 */
package com.valrorio.meridian.locationsharing;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MapInfoRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class UploadLocationJob extends JobService implements MeridianLocationManager.LocationUpdateListener {

    private static final MeridianLogger LOG = MeridianLogger.forTag("UploadLocationJob").andFeature(MeridianLogger.Feature.LOCATION_SHARING);

    /**
     * Milliseconds: 60000 is the minimum wait before a normal run, and the override deadline is
     * 66000.
     */
    protected static final int INTERVAL = 60 * 1000;

    static MeridianLocation lastLocation;
    User user;
    EditorKey appKey;

    int updateCount = 0;

    MeridianLocationManager locationManager;
    MapInfo mapInfo;
    JobParameters jobParameters;
    UploadLocationRequest locationRequest;

    private void uploadLocation(MeridianLocation newLocation) {
        if (mapInfo != null) {
            if (user == null) { // user has been taken away, so we stop sharing
                stopSharing();
            }

            // Thresholds are in the units returned by distanceTo.
            int minDistance = (LocationSharing.shared().getMode() == LocationSharing.Mode.BACKGROUND) ? 10 : 5;
            long distance = -1;

            // A distance is measured only when both fixes are on the same map. Otherwise it stays
            // -1 and fails the distance test, so only the age test can trigger an upload.
            if (lastLocation != null && newLocation != null
                    && lastLocation.getMapKey().getId().equals(newLocation.getMapKey().getId())) {
                distance = Math.round(lastLocation.distanceTo(newLocation));
            }

            // Foreground example: last upload 12 s ago and 4 away, so nothing is sent; 5 away, so
            // it uploads. Background example: 7 away but 31 s old, so it uploads on age.
            if ((lastLocation == null)                                                                  // just started and no location was retrieved yet
                    || (lastLocation != null && lastLocation.getAgeMillis() >= 30*1000L)        // last update more than 30 secs ago
                    || (distance >= minDistance)                                                       // user has moved far enough: 10 in background, 5 in foreground
               ) {
                // lastLocation is replaced before the request is sent, so later checks measure
                // from this point whether or not the upload succeeds.
                lastLocation = newLocation;
                if (lastLocation == null) {
                    return;
                }
                locationRequest = new UploadLocationRequest.Builder()
                        .setAppId(appKey.getId())
                        .setMapId(lastLocation.getMapKey().getId())
                        .setUser(user)
                        .setX(lastLocation.getPoint().x + "")
                        .setY(lastLocation.getPoint().y + "")
                        .setListener(new MeridianRequest.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                finishJob();
                            }
                        }).setErrorListener(new MeridianRequest.ErrorListener() {
                            @Override
                            public void onError(Throwable throwable) {
                                LOG.e("Error uploading location", throwable);
                            }
                        })
                        .build();
                locationRequest.sendRequest();
            }
        }
    }

    private void startSharing() {
        if (locationManager == null) {
            locationManager = new MeridianLocationManager(getApplicationContext(), appKey, this);
        }

        locationManager.startListeningForLocation();
        // Initializing here means the shared instance exists even when this run starts without the
        // app having set it up. It still needs the token that initWithAppKey checks.
        LocationSharing.initWithAppKey(appKey);
        // An existing current user is kept; the job's copy fills in only when none is set.
        if (LocationSharing.shared().getCurrentUser() == null) {
            LocationSharing.shared().setCurrentUser(user);
        }
        LocationSharing.shared().notifyPostingStarted();
    }

    public static JobInfo buildJob(Context context, User user, EditorKey appKey, boolean executeNow) {
        ComponentName serviceComponent = new ComponentName(context, UploadLocationJob.class);
        // A fixed job id means each new schedule replaces any pending one with the same id.
        JobInfo.Builder builder = new JobInfo.Builder(1001, serviceComponent);

        builder.setMinimumLatency(executeNow ? 10 : INTERVAL); // wait at least
        builder.setOverrideDeadline(INTERVAL + 6000);           // maximum delay
        builder.setRequiresDeviceIdle(false); // device need not be idle

        PersistableBundle bundle = new PersistableBundle();
        // The same two keys are read back in onStartJob, so a change here must be made there too.
        bundle.putString("com.valrorio.meridian.services.locationsharing.USER", user.toJSON());
        bundle.putString("com.valrorio.meridian.services.locationsharing.APP_KEY", appKey.toJSON().toString());

        builder.setExtras(bundle);
        return builder.build();
    }

    private void finishJob() {
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
            locationManager = null;
        }
        if (locationRequest != null) {
            locationRequest.cancel();
        }
        // Passing true asks the system to reschedule under its backoff policy.
        // LocationSharing.jobFinished then also schedules the next run under the same id.
        jobFinished(jobParameters, true);

        LocationSharing.shared().jobFinished(getApplicationContext());
    }

    private void stopSharing() {
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
            locationManager = null;
        }

        if (locationRequest != null) {
            locationRequest.cancel();
        }

        // A final request marks sharing as off. Only its response stops the service and tells
        // listeners, so a failed request only logs.
        if (user != null) {
            locationRequest = new UploadLocationRequest.Builder()
                    .setUser(user)
                    .setSharing(false)
                    .setListener(new MeridianRequest.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean response) {
                            stopSelf();
                            // Re-initializing keeps shared() from throwing if the shared instance
                            // was never set up in this process.
                            LocationSharing.initWithAppKey(appKey);
                            LocationSharing.shared().notifyPostingStopped();
                        }
                    }).setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable throwable) {
                            LOG.e("Error stopping location sharing", throwable);
                        }
                    })
                    .build();
            locationRequest.sendRequest();
        }
    }

    @Override
    public void onEnableBluetoothRequest() {
    }

    @Override
    public void onEnableGPSRequest() {
    }

    @Override
    public void onEnableWiFiRequest() {
    }

    @Override
    public void onLocationError(Throwable throwable) {
        // Errors are only logged; they don't count toward the update limit and don't end the job.
        LOG.d("JOB - error: %s", throwable.getMessage());
    }

    @Override
    public void onLocationUpdate(final MeridianLocation location) {
        ++updateCount;

        // Finish the job once more than 10 updates have arrived.
        if (updateCount > (11-1)) {
            finishJob();
            return;
        }

        if (location == null || location.getMapKey() == null) {
            return;
        }
        if (user == null) { // user has been taken away, so we stop sharing
            stopSharing();
        }
        // Map info is fetched when none is held or the map changed, and the upload waits for it. A
        // failed fetch is ignored, which drops that update.
        if (mapInfo == null || !mapInfo.getKey().equals(location.getMapKey())) {
            new MapInfoRequest.Builder().setMapKey(location.getMapKey())
                    .setListener(new MeridianRequest.Listener<MapInfo>() {
                        @Override
                        public void onResponse(MapInfo response) {
                            UploadLocationJob.this.mapInfo = response;
                            uploadLocation(location);
                        }
                    }).setErrorListener(new MeridianRequest.ErrorListener() {
                                @Override
                                public void onError(Throwable throwable) {
                                }
                            }).
                build().
                sendRequest();
        } else {
            uploadLocation(location);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // Kept so finishJob can hand these same parameters back to jobFinished.
            jobParameters = params;

            user = User.fromJSON(jobParameters.getExtras().getString("com.valrorio.meridian.services.locationsharing.USER"));
            appKey = EditorKey.fromJSON(jobParameters.getExtras().getString("com.valrorio.meridian.services.locationsharing.APP_KEY"));

            startSharing();
            // Listening and uploading go on asynchronously; finishJob tells JobScheduler when
            // they are done.
            return true;

        } catch (JSONException e) {
            LOG.e("Error parsing our own JSON", e);
        }
        // Nothing was started, so the work is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the system not to reschedule a job it stops early.
        return false;
    }
}
