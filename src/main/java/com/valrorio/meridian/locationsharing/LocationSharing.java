/*
 * Runs a location-sharing service through one shared instance that holds the app key, the
 * logged-in user, the mode and the listeners. Each server call wraps a request builder whose
 * response may replace the current user before it is passed to an optional Callback.
 * initWithAppKey must come first, since shared() throws until then, and most calls also need a
 * current user. Below Android O (API 26), posting starts and stops UploadLocationService. From O
 * on, an event on a main-thread Otto bus makes the instance schedule UploadLocationJob, whose
 * finish posts the event again to chain the next run.
 */
package com.valrorio.meridian.locationsharing;

import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.android.volley.VolleyError;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocationSharing {

    // Static
    private static LocationSharing instance;

    // Variables
    private EditorKey appKey;
    /**
     * UploadLocationJob reads this to pick its minimum move before uploading: 5 in FOREGROUND, 10
     * in BACKGROUND.
     */
    private Mode mode = Mode.FOREGROUND;
    private User currentUser;
    /**
     * addListener refuses duplicates, so each listener is told of a start or stop once.
     */
    private List<Listener> listeners = new ArrayList<>();
    /**
     * True from scheduling a job until the job finishes or posting is stopped. It blocks a second
     * schedule in onRawBeaconDataUpdate and makes isUploadingServiceRunning report true.
     */
    private boolean jobScheduled = false;

    /**
     * Any response, whatever its Boolean value, clears the current user through the shared
     * instance before the callback gets null.
     */
    private void sendDeleteProfileRequest(final Callback<Void> callback) {
        new DeleteProfileRequest.Builder()
                .setListener(new MeridianRequest.Listener<Boolean>() {

                    @Override
                    public void onResponse(Boolean response) {
                        LocationSharing.shared().setCurrentUser(null);

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {

                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onError(new LocationSharingException(throwable));
                        }
                    }
                })
                .build().sendRequest();
    }

    /** Reports a failed request to the callback, when there is one. */
    private static MeridianRequest.ErrorListener errorListener(final Callback<?> callback) {
        return new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.onError(new LocationSharingException(throwable));
                }
            }
        };
    }

    /**
     * JobScheduler is used only from API 26, even though the job and the scheduling method are
     * marked for API 21.
     */
    private static boolean isJobSchedulerSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void checkAppKey() {
        if (appKey == null) {
            throw new IllegalStateException("You need to set the appId before start uploading location updates");
        }
    }

    private static void checkInitialized() {
        if (instance == null) {
            throw new IllegalStateException("You need to call init() before using Location Sharing");
        }
    }

    private void checkLoggedIn() {
        // This goes through shared(), so it throws the not-initialized error first when init was
        // never called.
        if (shared().getCurrentUser() == null) {
            throw new IllegalStateException("There is no logged in user");
        }
    }

    @Deprecated
    public static void initWithAppId(String appId) {
        initWithAppKey(EditorKey.forApp(appId));
    }

    public static void initWithAppKey(EditorKey appKey) {
        // The token is checked before any instance exists, so a failure here leaves the class
        // uninitialized.
        if (Strings.isNullOrEmpty(Meridian.getShared().getLocationSharingToken())) {
            throw new IllegalStateException("The Meridian Editor token must be set through Meridian.setEditorToken(Token) before starting Location Sharing.");
        }
        // Repeated calls keep the same instance and only replace its app key.
        if (instance == null) {
            instance = new LocationSharing();
        }
        instance.appKey = appKey;

        checkInitialized();

        if (isJobSchedulerSupported()) {
            // Any IllegalArgumentException from registering is ignored, so init still completes.
            try {
                // Registering the instance is what lets its @Subscribe method receive each
                // RegisterJobAgainEvent posted on this bus.
                RegisterJobAgainEvent.getInstance().register(instance);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public static LocationSharing shared() {
        checkInitialized();

        return instance;
    }

    /* package */ void notifyPostingStarted() {
        // UploadLocationJob.startSharing calls this at the start of each job run.
        for (Listener listener: listeners) {
            listener.onPostingLocationUpdatesStarted();
        }
        MeridianAnalytics.event("Sharing", "Resumed");

    }

    /* package */ void notifyPostingStopped() {
        // A copy is walked, since a listener may remove itself when told (see deleteProfile).
        for (Listener listener: new ArrayList<>(listeners)) {
            listener.onPostingLocationUpdatesStopped();
        }
        MeridianAnalytics.event("Sharing", "Paused");

    }

    /**
     * Needs a logged-in user but not an app key.
     */
    public void acceptInvite(String inviteKey, final Callback<Friend> callback) {
        checkLoggedIn();

        new AcceptInviteRequest.Builder()
                .setKey(inviteKey)
                .setListener(new MeridianRequest.Listener<Friend>() {
                    @Override
                    public void onResponse(Friend response) {
                        MeridianAnalytics.event("Sharing", "Invite Accepted");
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            // For a network error, the response body is read as JSON. The first
                            // entries of non_field_error_codes and non_field_errors become the
                            // code and the message, so
                            // {"non_field_error_codes":["a"],"non_field_errors":["b"]} gives the
                            // exception ("a", "b").
                            if (throwable instanceof VolleyError) {
                                try {
                                    String errorCode = new JSONObject(new String(((VolleyError) throwable).networkResponse.data)).getJSONArray("non_field_error_codes").getString(0);
                                    String errorMessage = new JSONObject(new String(((VolleyError) throwable).networkResponse.data)).getJSONArray("non_field_errors").getString(0);
                                    callback.onError(new LocationSharingException(errorCode, errorMessage));
                                } catch (Exception e) {
                                    // A missing response, a body that isn't JSON or an absent
                                    // array all fall back to wrapping the original error.
                                    callback.onError(new LocationSharingException(throwable));
                                }
                            } else {
                                callback.onError(new LocationSharingException(throwable));
                            }
                        }
                    }
                })
                .build().sendRequest();
    }

    public void addListener(Listener listener) {
        // contains uses equals, so adding an equal listener a second time does nothing.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void createInvite(final Callback<Invite> callback) {
        // Unlike the other server calls, creating an invite needs the app key as well as a
        // logged-in user.
        checkAppKey();
        checkLoggedIn();

        new CreateInviteRequest.Builder()
                .setListener(new MeridianRequest.Listener<Invite>() {
                    @Override
                    public void onResponse(Invite response) {
                        MeridianAnalytics.event("Sharing", "Invite Created");
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onError(new LocationSharingException(throwable));
                        }
                    }
                })
                .build().sendRequest();
    }

    public void createUser(User user, final Callback<User> callback) {
        // Bad input throws at once, before any request is built, and the callback is not called.
        if (user == null|| Strings.isNullOrEmpty(user.getFullName())) {
            throw new IllegalArgumentException("User is null or it doesnt have a name");
        }

        CreateUserRequest.Builder builder = new CreateUserRequest.Builder()
                .setFullName(user.getFullName());

        // A password is sent only when it is non-empty; otherwise the request carries only the
        // name.
        if (!Strings.isNullOrEmpty(user.getPassword())) {
            builder.setPassword(user.getPassword());
        }

                builder.setListener(new MeridianRequest.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        // set logged in user
                        LocationSharing.shared().setCurrentUser(response);
                        MeridianAnalytics.event("Sharing", "Account Created");
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onError(new LocationSharingException(throwable));
                        }
                    }
                })
                .build().sendRequest();
    }

    /**
     *
     * @param context used to stop posting location updates
     * @param callback with result
     */
    public void deleteProfile(final Context context, final Callback<Void> callback) {
        checkLoggedIn();
        // While uploading, the delete waits for a stop notice. The one-time listener sends it and
        // then removes itself. On API 26 and up, stopPostingLocationUpdates sends that notice
        // before returning, so the delete goes out during this call.
        if (isUploadingServiceRunning()) {
            addListener(new Listener() {
                @Override
                public void onPostingLocationUpdatesStarted() {}

                @Override
                public void onPostingLocationUpdatesStopped() {
                    sendDeleteProfileRequest(callback);
                    removeListener(this);
                }
            });
            stopPostingLocationUpdates(context);
        } else {
            // With nothing uploading, the delete request is sent at once.
            stopPostingLocationUpdates(context);
            sendDeleteProfileRequest(callback);
        }
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void getFriends(final Callback<List<Friend>> callback) {
        checkLoggedIn();

        new GetFriendsRequest.Builder()
                .setListener(new MeridianRequest.Listener<List<Friend>>() {
                    @Override
                    public void onResponse(List<Friend> response) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onError(new LocationSharingException(throwable));
                        }
                    }
                })
                .build().sendRequest();
    }

    public void getInvites(final Callback<List<Invite>> callback) {
        checkLoggedIn();

        new GetInvitesRequest.Builder()
                .setListener(new MeridianRequest.Listener<List<Invite>>() {
                    @Override
                    public void onResponse(List<Invite> response) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onError(new LocationSharingException(throwable));
                        }
                    }
                })
                .build().sendRequest();
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Get the pending intent for sharing a location. This pending intent will stop the location update service.
     *
     * @param context the context.
     * @return the pending intent
     */
    public PendingIntent getStopPendingIntent(Context context) {
        // The action on the intent is what marks it as a stop request to the service.
        Intent stopIntent = new Intent(context, UploadLocationService.class);
        stopIntent.setAction("com.valrorio.meridian.services.locationsharing.STOP_ACTION");
        // Request code and flags are both 0, so calls with an equal intent get back the same
        // PendingIntent.
        PendingIntent stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, 0);
        return stopPendingIntent;
    }

    public boolean isUploadingServiceRunning() {
        // Either path counts: a running service below API 26, or a scheduled job from API 26 on.
        return UploadLocationService.isRunning() || jobScheduled;
    }

    protected void jobFinished(Context context) {
            // The flag is cleared before posting, so the guard in onRawBeaconDataUpdate lets this
            // new schedule through. Because firstTime is false, the next job waits the full
            // interval.
            jobScheduled = false;
            // Schedule the next run of the job.
            RegisterJobAgainEvent.getInstance().post(new RegisterJobAgainEvent(context, false));
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("MissingPermission")
    @Subscribe
    public void onRawBeaconDataUpdate(RegisterJobAgainEvent event) {
        // Skips scheduling while a job is already pending, so repeated start calls don't stack
        // jobs.
        if (!jobScheduled) {
            JobScheduler scheduler = (JobScheduler) event.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The job carries the current user and key as JSON, so a current user must exist by
            // the time this runs.
            scheduler.schedule(UploadLocationJob.buildJob(event.getContext(), shared().getCurrentUser(), appKey, event.isFirstTime()));
            jobScheduled = true;
        }
    }

    public void removeFriend(String friendId, final Callback<Void> callback) {
        checkLoggedIn();

        new RemoveFriendRequest.Builder()
                .setFriendKey(friendId)
                .setListener(new MeridianRequest.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        // The callback gets onError(null) on a false response, so callers must
                        // handle a null exception. Network failures reach onError too.
                        if (response) {
                            MeridianAnalytics.event("Sharing", "Friend Removed");
                        }
                        if (callback != null) {
                            if (response) {
                                callback.onSuccess(null);
                            } else {
                                callback.onError(null);
                            }
                        }
                    }
                }).setErrorListener(errorListener(callback))
                .build().sendRequest();
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Once the photo is removed, the user is fetched again so the stored profile reflects the
     * change. The locally held password is copied onto the fetched user before it replaces the
     * current one.
     */
    public void removeUserPhoto(final Callback<User> callback) {
        checkLoggedIn();

        new RemovePhotoRequest.Builder()
                .setListener(new MeridianRequest.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        // update current user
                        new GetUserRequest.Builder()
                                .setListener(new MeridianRequest.Listener<User>() {
                                    @Override
                                    public void onResponse(User response) {
                                        response.setPassword(LocationSharing.shared().getCurrentUser().getPassword());
                                        LocationSharing.shared().setCurrentUser(response);

                                        if (callback != null) {
                                            callback.onSuccess(response);
                                        }
                                    }
                                }).setErrorListener(new MeridianRequest.ErrorListener() {
                                    @Override
                                    public void onError(Throwable throwable) {
                                        if (callback != null) {
                                            callback.onError(new LocationSharingException(throwable));
                                        }
                                    }
                                })
                                .build().sendRequest();
                    }
                }).setErrorListener(errorListener(callback))
                .build().sendRequest();
    }

    public void revokeAllInvites(final Callback<Void> callback) {
        checkLoggedIn();

        new RevokeAllInvitesRequest.Builder()
                .setListener(new MeridianRequest.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        // A false response is counted as a failure: no analytics event, and the
                        // callback gets onError(null).
                        if (response) {
                            MeridianAnalytics.event("Sharing", "Invite Revoked");
                        }
                        if (callback != null) {
                            if (response) {
                                callback.onSuccess(null);
                            } else {
                                callback.onError(null);
                            }
                        }
                    }
                }).setErrorListener(errorListener(callback))
                .build().sendRequest();
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Start uploading location to Location Sharing
     *
     * Does nothing if Bluetooth is not enabled.
     *
     * Must call {@link LocationSharing#initWithAppKey(EditorKey)} and {@link LocationSharing#setCurrentUser(User)} first
     *
     * @param context the context
     */
    public void startPostingLocationUpdates(Context context) {
        // Only the app key is checked here, and shared() below throws if init was never called.
        checkAppKey();

        Dev.get();

        if (Dev.isBluetoothEnabled(context)) {
            if (!isJobSchedulerSupported()) {
                // A service already running is left alone rather than started again.
                if (!UploadLocationService.isRunning()) {
                    context.startService(UploadLocationService.getIntent(context.getApplicationContext(), appKey, LocationSharing.shared().getCurrentUser()));
                }
            } else {
                // firstTime is true, so the job is built with a 10 ms minimum latency and runs
                // almost at once.
                RegisterJobAgainEvent.getInstance().post(new RegisterJobAgainEvent(context, true));
            }
        }
    }

    /**
     * Stop uploading location to Location Sharing
     *
     * Must call {@link LocationSharing#initWithAppKey(EditorKey)} first
     *
     * @param context the context
     */
    public void stopPostingLocationUpdates(Context context) {
        checkAppKey();

        if (!isJobSchedulerSupported()) {
            if (UploadLocationService.isRunning()) {
                context.stopService(UploadLocationService.getIntent(context.getApplicationContext(), appKey, LocationSharing.shared().getCurrentUser()));
            }
        } else {
            ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
            jobScheduled = false;
            notifyPostingStopped();
        }
    }

    public void updateUser(User user, final Callback<User> callback) {
        if (user == null|| Strings.isNullOrEmpty(user.getFullName())) {
            throw new IllegalArgumentException("User is null or it doesnt have a name");
        }

        // As with createUser, the response replaces the current user before the callback gets it.
        new UpdateUserRequest.Builder()
                .setUser(user)
                .setListener(new MeridianRequest.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        // set logged in user
                        LocationSharing.shared().setCurrentUser(response);
                        MeridianAnalytics.event("Sharing", "Account Updated");
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onError(new LocationSharingException(throwable));
                        }
                    }
                })
                .build().sendRequest();
    }

    public void uploadUserPhoto(final Context context, Uri photoUri, final Callback<User> callback) {
        checkLoggedIn();

        // The application context is given to the request, not the caller's context.
        new UploadPhotoRequest.Builder()
                .setContext(context.getApplicationContext())
                .setPhotoUri(photoUri)
                .setListener(new MeridianRequest.Listener<String>() {
                    @Override
                    public void onResponse(String photo) {
                        // refresh the current user
                        new GetUserRequest.Builder()
                                .setListener(new MeridianRequest.Listener<User>() {
                                    @Override
                                    public void onResponse(User response) {
                                        LocationSharing.shared().setCurrentUser(response);
                                        if (callback != null) {
                                            callback.onSuccess(response);
                                        }
                                    }
                                }).setErrorListener(new MeridianRequest.ErrorListener() {
                                    @Override
                                    public void onError(Throwable throwable) {
                                        if (callback != null) {
                                            callback.onError(new LocationSharingException(throwable));
                                        }
                                    }
                                }).build().sendRequest();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onError(new LocationSharingException(throwable));
                        }
                    }
                })
                .build().sendUploadRequest();
    }

    /**
     * Serves only as the event payload, though it extends Bus. The static bus enforces the main
     * thread, so posting or registering from another thread throws.
     */
    protected static class RegisterJobAgainEvent extends Bus {

        private static final Bus bus = new Bus(ThreadEnforcer.MAIN);

        public static Bus getInstance() { return bus; }

        private Context context;
        private boolean firstTime;

        /**
         * firstTime is true only when posting starts, and false when a finished job asks for its
         * next run.
         */
        protected RegisterJobAgainEvent(Context context, boolean firstTime) {
            this.context = context;
            this.firstTime = firstTime;
        }

        public Context getContext() {
            return context;
        }

        public boolean isFirstTime() {
            return firstTime;
        }
    }

    public enum Mode {
        FOREGROUND, BACKGROUND
    }

    public interface Listener {
        void onPostingLocationUpdatesStarted();
        void onPostingLocationUpdatesStopped();
    }

    /**
     * Callers must accept a null exception in onError, which removeFriend and revokeAllInvites
     * send on a false response.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onError(LocationSharingException exception);
    }
}
