/*
 * Runs the launch sequence that decides which app to open. onStart registers this activity on the
 * EventBus and calls start, which asks for fine location permission. Once permission is granted
 * and the device is online, start posts a private DoItEvent that comes back to onDoItEvent on the
 * main thread. That handler filters the incoming link and either opens the single configured app
 * or, for multi-location apps, finds a position and runs an AppSearchRequest. The request's
 * completion fills the application-wide location list and picks one target: the linked app, a
 * sharing link, the nearest app, an error dialog or the list screen.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.requests.AppSearchRequest;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.URLs;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartupActivity extends Activity implements LocationListener {

    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("StartupActivity");

    /**
     * Location accuracy is in meters, so a fix is accepted only when its accuracy is below 10000
     * m.
     */
    private static final int LOCATION_MIN_ACCURACY = 10000;
    /**
     * Delay in milliseconds before locateUser gives up waiting for a GPS fix and searches without
     * one.
     */
    private static final int LOCATION_TIMEOUT = 3000;

    /**
     * Location at zero latitude and longitude, sent to the search whenever no real fix is used;
     * onComplete compares against it by identity so it never counts as the user's position.
     */
    private static final Location fakeLocation;
    static {
        fakeLocation = new Location("gps");
        fakeLocation.setLongitude(0);
        fakeLocation.setLatitude(0);
    }

    CircleProgressBar progressBar;
    /**
     * Holds the pending GPS timeout; requestMultipleLocation and onDestroy clear it so that at
     * most one search starts from a locate attempt.
     */
    Handler timeoutHandler = new Handler();
    LocationManager locationManager;

    /**
     * Latest search, kept only so onDestroy can cancel it.
     */
    AppSearchRequest appRequest;

    /**
     * Set in onDoItEvent and read later by the search listener in onComplete, so it must be
     * assigned before any search runs.
     */
    Uri linkURI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        int orgColor = Color.parseColor("#ffffff");
        findViewById(R.id.startup_background).setBackgroundColor(orgColor);
        progressBar = (CircleProgressBar)findViewById(R.id.startup_progress);
        progressBar.setColorSchemeColors(orgColor);

        ((ImageView)findViewById(R.id.startup_splash)).setImageDrawable(getResources().getDrawable(R.drawable.splash));
    }

    /**
     * Delivered only while registered, from onStart to onStop; a DoItEvent posted after onStop is
     * not handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoItEvent(DoItEvent ev) {
        linkURI = getIntent().getData();

        LOG.d("Trying to open link: %s", linkURI != null ? linkURI.toString() : "null");

        // A link whose scheme is not the app's own is dropped, so startup goes on as if no link
        // had arrived.
        if (linkURI != null && !linkURI.getScheme().equals(getString(R.string.url_scheme))) {
            LOG.d("Trying to open a link with a wrong scheme (%s)", linkURI.getScheme());
            linkURI = null;
        }

        if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
            OpenLocationEvent.forAppKey(MeridianApplication.getAppKey())
                    .openPage(linkURI).post();
        } else if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            // With the location preference off, no fix is requested and the search uses the zero
            // location at once.
            if (!usingLocation()) {
                requestMultipleLocation(fakeLocation);
            } else {
                locateUser();
            }
        } else {
            LOG.wtf("Configuration error, neither ORG_ID nor APP_ID were found");
        }
    }

    /**
     * Handler for permission request result
     * @param requestCode Request code
     * @param permissions List of permissions
     * @param grantResults List of results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored. A grant reruns start, which now passes the permission
        // check. A denial, or an empty result from a cancelled prompt, searches with the zero
        // location directly, without the connectivity wait.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                start(); // continue starting
            } else {
                requestMultipleLocation(fakeLocation);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MeridianAnalytics.event("Application", "Launch");

        // onStart can run many times in the activity's life, and registering twice would throw,
        // hence the guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        start();
    }

    private static final int REQUEST_PERMISSION_LOCATION = 201;

    /**
     * Starting process, checking access permission, otherwise requesting from the user
     */
    private void start() {
        // Until permission is granted nothing else starts; the flow resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSION_LOCATION);
        } else {
            if (WhitelabelUtils.isConnected(this)) {
                DoItEvent.doIt().post();
            } else {
                // When offline the spinner is hidden while waiting. The listener unregisters
                // itself on the first connected callback, so DoItEvent is posted only once per
                // wait.
                progressBar.setVisibility(View.GONE);
                WhitelabelUtils.registerConnectivityChecker(this, new WhitelabelUtils.ConnectivityListener() {
                    @Override
                    public void connectionChange(boolean hasConnection) {
                        if (hasConnection) {
                            progressBar.setVisibility(View.VISIBLE);
                            WhitelabelUtils.unregisterConnectivityChecker(StartupActivity.this);
                            DoItEvent.doIt().post();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Ends any pending connectivity wait; the next onStart runs start again from the
        // beginning.
        WhitelabelUtils.unregisterConnectivityChecker(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appRequest != null) {
            appRequest.cancel();
        }
        // Drops a pending GPS timeout so it cannot start a search after the activity is gone.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    private void openLocationsListActivity() {
        Intent showLocations = new Intent(this, StartupShowLocationsActivity.class);
        // Forwards the intent's raw data, not the scheme-filtered linkURI, so the list screen can
        // still open the linked page.
        showLocations.setData(getIntent().getData());
        startActivity(showLocations);
    }

    @RequiresPermission(anyOf = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    private void locateUser() {
        // Tries the last GPS fix, then the last network fix, accepting accuracy in [0, 10000). For
        // example, a 25 m GPS fix is used at once, while a 12000 m one falls through to the
        // network fix. If neither is good enough, live GPS updates start with no time or distance
        // minimum, and a 3000 ms timeout searches with null, which becomes the zero location.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (lastLocation != null && lastLocation.getAccuracy() >= 0.f && lastLocation.getAccuracy() < LOCATION_MIN_ACCURACY) {
            openUsingLocation(lastLocation);
        } else {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation != null && lastLocation.getAccuracy() >= 0.f && lastLocation.getAccuracy() < LOCATION_MIN_ACCURACY) {
                openUsingLocation(lastLocation);
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openUsingLocation(null);
                    }
                }, LOCATION_TIMEOUT);
            }
        }
    }

    @RequiresPermission(anyOf = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    private void openUsingLocation(Location location) {
        // locationManager is still null when locateUser never ran, for example on the
        // permission-denied path.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        requestMultipleLocation(location);
    }

    private void requestMultipleLocation(final Location location) {
        // Whichever of onLocationChanged or the timeout arrives first cancels the other here.
        timeoutHandler.removeCallbacksAndMessages(null);
        appRequest = new AppSearchRequest.Builder()
                .setOrgId(MeridianApplication.getOrgId())
                .setLocation(location != null ? location : fakeLocation )
                .setListener(new MeridianRequest.PageListener<List<App>>() {

                    // Results may arrive in several pages; they collect here until onComplete.
                    List<App> apps = new ArrayList<>();

                    @Override
                    public void onResponse(List<App> appsList) {
                        apps.addAll(appsList);
                    }

                    @Override
                    public void onComplete() {
                        // Replaces the global list with this search's results. A link whose host
                        // equals an app's domain or app key id selects that app, and the last
                        // match wins.
                        MeridianApplication.clearLocations();
                        EditorKey appKeyToOpen = null;
                        for (App app : apps) {
                            MeridianApplication.addLocation(app);
                            if (linkURI != null && (app.getAppInfo().getDomain().equals(linkURI.getHost())||app.getAppInfo().getAppKey().getId().equals(linkURI.getHost()))) {
                                appKeyToOpen = app.getAppInfo().getAppKey();
                            }
                        }

                        if (linkURI != null) {
                            String host = linkURI.getHost();
                            String path = linkURI.getPath();
                            // Host and path are joined, so a link with host "meridian" and path
                            // "/sharing" matches. The app id comes from the link's "locations"
                            // value. It is opened unless it is already the current app; in that
                            // case control falls through to the normal choice below.
                            if ((host + path).startsWith("meridian/sharing")) {
                                String friendsLocation = URLs.getValue(linkURI.toString(), "locations");
                                if (MeridianApplication.getCurrentAppId() == null || !MeridianApplication.getCurrentAppId().equals(friendsLocation)) {
                                    OpenLocationEvent.forAppKey(EditorKey.forApp(friendsLocation))
                                            .openPage(linkURI).post();
                                    return;
                                }
                            }
                        }

                        if (appKeyToOpen != null) {
                            OpenLocationEvent.forAppKey(appKeyToOpen)
                                    .openPage(linkURI).post();
                        } else if (usingLocation() && location != null && location != fakeLocation && apps.size() > 0) {
                            OpenLocationEvent.forAppKey(apps.get(0).getAppInfo().getAppKey())
                                    .openPage(linkURI).post();
                        } else if (apps.size() == 0) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this)
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.campus_error))
                                    .setMessage(getString(R.string.campus_error_loading_locations))
                                    .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                            final AlertDialog alertdialog = builder.create();
                            alertdialog.show();
                        } else {
                            // Several apps and no single target, so the user picks one from the
                            // list screen.
                            openLocationsListActivity();
                        }
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        LOG.e("Error searching nearby apps", error);
                        // On error the spinner is hidden and the error is shown; no retry follows.
                        progressBar.setVisibility(View.GONE);
                        Dialogs.message(StartupActivity.this, getString(R.string.campus_error), getString(R.string.campus_error_loading_locations)).show();
                    }
                })
                .build();
        appRequest.sendRequest();
    }


    /**
     * Marker event that lets start and the connectivity callback hand work to onDoItEvent on the
     * main thread through the bus.
     */
    static private class DoItEvent extends BaseEvent {
        public static DoItEvent doIt() {
            return new DoItEvent();
        }
    }

    // LocationListener

    @Override
    public void onLocationChanged(Location location) {
        // Accuracy here must be strictly positive, unlike the >= 0 check in locateUser. Worse
        // fixes are ignored and updates keep running until a good fix or the timeout.
        if (location.getAccuracy() > 0. && location.getAccuracy() < LOCATION_MIN_ACCURACY) {
            locationManager.removeUpdates(this);
            requestMultipleLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // end LocationListener

    private boolean usingLocation() {
        // Reads the user's stored location choice from shared preferences; with it off,
        // multi-location search and the completion logic treat the position as absent.
        return WhitelabelPrefsManager.shared().getAllowLocation();
    }

}
