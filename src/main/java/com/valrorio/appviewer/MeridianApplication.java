package com.valrorio.appviewer;

import android.app.Application;

import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.Strings;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Holds the process-wide state: the configured app or organization, the open location, the
 * locations found at startup and the user's session.
 */
public class MeridianApplication extends Application {

    public enum AppType { SINGLE_LOCATION, MULTIPLE_LOCATION }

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

        Meridian.getShared().setAPIBaseUri(WhitelabelPrefsManager.shared().getAPIBaseUri());
        Meridian.getShared().setTagsBaseUri(WhitelabelPrefsManager.shared().getTagsAPIBaseUri());
        Meridian.getShared().setEditorToken(getString(R.string.EDITOR_TOKEN));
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
                currentApp = App.fromJSON(WhitelabelPrefsManager.shared().getCachedApp());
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
