package com.valrorio.appviewer;

import android.app.Application;
import android.content.Intent;

import com.valrorio.appviewer.activities.LoginBarrierActivity;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.LoggedInEvent;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.events.RestartAppEvent;
import com.valrorio.appviewer.events.SettingChangeEvent;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.requests.AppRequest;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.MeridianHockeyCrashManagerListener;
import com.valrorio.appviewer.utils.Strings;
import com.valrorio.appviewer.utils.UrbanAirship;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Holds the process-wide state: the configured app or organization, the open location, the
 * locations found at startup and the user's session. It opens locations and restarts the app
 * for the whole process, since those events come while no screen, or no main screen, is started.
 */
public class MeridianApplication extends Application {

    public enum AppType { SINGLE_LOCATION, MULTIPLE_LOCATION }

    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("MeridianApplication");

    private static String appId;
    private static String orgId;
    private static App currentApp;
    private static final List<App> locations = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        WhitelabelPrefsManager.init(this);
        appId = getString(R.string.APP_ID);
        orgId = getString(R.string.ORG_ID);
        configureSDK();
        UrbanAirship.init(this);
        CrashManager.register(this, WhitelabelPrefsManager.shared().getAPIBaseUri().toString(), getString(R.string.HOCKEYAPP_ID),
                new MeridianHockeyCrashManagerListener(this));
        EventBus.getDefault().register(this);
    }

    private void configureSDK() {
        Meridian.getShared().setAPIBaseUri(WhitelabelPrefsManager.shared().getAPIBaseUri());
        Meridian.getShared().setTagsBaseUri(WhitelabelPrefsManager.shared().getTagsAPIBaseUri());
        Meridian.getShared().setEditorToken(getString(R.string.EDITOR_TOKEN));
    }

    /** Loads the location, makes it current and opens it, behind the login barrier if it has one. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenLocationEvent(final OpenLocationEvent event) {
        new AppRequest.Builder()
                .setAppKey(event.getAppKey())
                .setDomain(event.getDomain())
                .setListener(new MeridianRequest.Listener<App>() {
                    @Override
                    public void onResponse(App app) {
                        if (!app.shouldShowApp()) {
                            LOG.e("Location %s can't be shown", app.getAppInfo().getAppKey());
                            if (event.getListener() != null) event.getListener().onFailure();
                            return;
                        }
                        openLocation(app, event);
                        if (event.getListener() != null) event.getListener().onSuccess();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable tr) {
                        LOG.e("Error loading the location", tr);
                        if (event.getListener() != null) event.getListener().onFailure();
                    }
                })
                .build().sendRequest();
    }

    private void openLocation(App app, OpenLocationEvent event) {
        setCurrentApp(app);
        if (app.isLocationSharingEnabled()) {
            LocationSharing.initWithAppKey(app.getAppInfo().getAppKey());
            LocationSharing.shared().setCurrentUser(getFriendsUser());
        }
        if (getUserSession() != null) {
            UserSession.refreshToken(this);
        }
        Organization organization = app.getOrganization();
        Intent intent;
        if (organization != null && organization.isLoginRequired() && getUserSession() == null) {
            intent = new Intent(this, LoginBarrierActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class).putExtra(MainActivity.EXTRA_LINK, event.getLink());
        }
        intent.setData(event.getPageUri());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** A login links the account to the user's location-sharing profile. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedInEvent(LoggedInEvent event) {
        if (event.getUsername() != null && getFriendsUser() != null) {
            WhitelabelPrefsManager.shared().addAssociation(event.getUsername(), getFriendsUser().getKey());
        }
    }

    /** The user's choice of notifications goes to push. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingChangeEvent(SettingChangeEvent event) {
        if (WhitelabelPrefsManager.PREF_ALLOW_NOTIFICATIONS.equals(event.getSettingName())) {
            UrbanAirship.setUserNotificationsEnabled((Boolean) event.getNewValue());
        }
    }

    /**
     * Starts over from the startup screen; a hard restart first reads the settings again, as a new
     * process would, and forgets the open location.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestartAppEvent(RestartAppEvent event) {
        if (event.isHardReset()) {
            currentApp = null;
            clearLocations();
            configureSDK();
        }
        startActivity(new Intent(this, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** A configured APP_ID makes a single-location app, an ORG_ID a multiple-location one. */
    public static AppType getAppType() {
        if (!Strings.isNullOrEmpty(appId)) {
            return AppType.SINGLE_LOCATION;
        }
        return !Strings.isNullOrEmpty(orgId) ? AppType.MULTIPLE_LOCATION : null;
    }

    public static EditorKey getAppKey() {
        return EditorKey.forApp(appId);
    }

    public static String getOrgId() {
        return orgId;
    }

    /** The open location, restored from the cached app when the process was restarted. */
    public static App getCurrentApp() {
        return getCurrentApp(true);
    }

    /** With lookup false, null when no location is open, instead of reading the cache. */
    public static App getCurrentApp(boolean lookup) {
        if (currentApp == null && lookup) {
            try {
                currentApp = AppRequest.parse(WhitelabelPrefsManager.shared().getCachedApp());
            } catch (JSONException e) {
                throw new IllegalStateException("The cached app can't be read", e);
            }
        }
        return currentApp;
    }

    public static void setCurrentApp(App app) {
        currentApp = app;
        WhitelabelPrefsManager.shared().setCachedApp(app.getAppJSONObject());
        WhitelabelPrefsManager.shared().setAppViewerLastLocation(app.getAppInfo().getAppKey());
    }

    public static EditorKey getCurrentAppKey() {
        return getCurrentApp().getAppInfo().getAppKey();
    }

    public static String getCurrentAppId() {
        App app = getCurrentApp(false);
        return app != null ? app.getAppInfo().getAppKey().getId() : null;
    }

    /** The organization session, or null when the user is logged out. */
    public static UserSession getUserSession() {
        UserSession session = WhitelabelPrefsManager.shared().getUserSession();
        return Strings.isNullOrEmpty(session.getAccessToken()) ? null : session;
    }

    public static void setUserSession(UserSession session) {
        if (session == null) {
            WhitelabelPrefsManager.shared().cleanUserSession();
        } else {
            WhitelabelPrefsManager.shared().setUserSession(session);
        }
    }

    public static User getFriendsUser() {
        return WhitelabelPrefsManager.shared().getFriendsUser();
    }

    public static List<App> getAllLocations() {
        return locations;
    }

    public static void clearLocations() {
        locations.clear();
    }

    public static void addLocation(App app) {
        locations.add(app);
    }
}
