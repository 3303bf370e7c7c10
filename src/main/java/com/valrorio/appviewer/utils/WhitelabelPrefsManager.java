/*
 * Keeps the app's persistent settings in the default SharedPreferences. These cover the location
 * and notification opt-ins, two kinds of session tokens, the environment and API base URLs, a
 * cached app JSON, debug flags, the location-sharing user, email-to-user-key associations and the
 * last viewed app. init must run first: it creates the singleton, binds the static
 * SharedPreferences and seeds both opt-ins to true on first launch only. Every setter writes
 * through an editor with commit(), so each write finishes before the call returns. Most getters
 * return a default rather than failing when a key is absent.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Class to manage preferences **/
public class WhitelabelPrefsManager {
    /**
     * Key holding the cached app as a JSON string, written by setCachedApp and parsed by
     * getCachedApp.
     */
    public static final String CACHE_APP = "cache_app";

    /**
     * Marker committed by init after seeding the defaults, so later launches keep whatever the
     * user has chosen since.
     */
    private static final String PREFERENCES_INITIALIZED = "pref_initialized";

    /* PERSISTENT PREFERENCES */
    public static final String PREF_ALLOW_LOCATION = "pref_location";
    public static final String PREF_ALLOW_NOTIFICATIONS = "pref_notifications";
    public static final String PREF_SESSION_ID = "pref_sessionid";
    public static final String PREF_MERIDIAN_SESSION_TOKEN = "pref_meridian_sessiontoken";
    public static final String PREF_USERSESSION_ACCESS_TOKEN = "pref_usersession_accesstoken";
    public static final String PREF_USERSESSION_REFRESH_TOKEN = "pref_usersession_refreshtoken";
    public static final String PREF_USERSESSION_REFRESH_TOKEN_EXPIRATION = "pref_usersession_refreshtoken_expiration";
    public static final String PREF_ENVIRONMENT = "pref_environment";
    public static final String PREF_FRIENDS_USER_KEY = "pref_friends_user_key";
    public static final String PREF_FRIENDS_USER_NAME = "pref_friends_user_name";
    public static final String PREF_FRIENDS_USER_PASSWORD = "pref_friends_user_password";
    public static final String PREF_FRIENDS_USER_PHOTOURL = "pref_friends_user_photourl";
    public static final String PREF_FRIENDS_ACCOUNT_ASSOCIATIONS = "pref_friends_associations";
    public static final String PREF_APPVIEWER_LAST_LOCATION = "pref_appviewer_lastlocation";
    /** Set on the device to point the app at another server; both bases then use it. */
    public static final String PREF_API_BASE_URI = "pref_api_base_uri";

    /* DEBUG PREFERENCES */
    public static final String PREF_DEBUG_MODE_UNLOCKED = "pref_debug_mode_unlocked";
    public static final String PREF_DEBUG_ROUTE_SNAP = "pref_route_snap_distance";
    public static final String PREF_DEBUG_SIMULATED_LOCATION = "pref_simulated_location";
    public static final String PREF_DEBUG_CAMPAIGNS = "pref_key_debug_campaigns";
    public static final String PREF_DEBUG_CAMPAIGN_CLEAR_TIMEOUTS = "pref_key_debug_campaign_clear";
    public static final String PREF_DEBUG_FEEDBACK = "pref_feedback";
    public static final String PREF_DEBUG_SHOW_TAGS = "pref_show_tags";

    /**
     * setEnvironment stores these names in lower case, and getEnvironment matches them
     * case-insensitively through toUpperCase.
     */
    public enum Environment {PRODUCTION, STAGING}

    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("WhitelabelPrefsManager");

    /**
     * init sets both fields once; shared() throws until then, and every instance method reads the
     * static sharedPreferences.
     */
    private static WhitelabelPrefsManager sharedInstance;
    private static SharedPreferences sharedPreferences;

    private WhitelabelPrefsManager() { /* no-op */ }

    public static WhitelabelPrefsManager init(Context context) {
        // A second call returns the existing instance and ignores its context, so the preferences
        // stay bound to the first context passed in.
        if (sharedInstance != null) { return sharedInstance; } else { sharedInstance = new WhitelabelPrefsManager(); }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean isInit = sharedPreferences.getBoolean(PREFERENCES_INITIALIZED, false);
        if (!isInit) {
            // sharedInstance is already assigned above, so shared() succeeds here; the marker is
            // committed only after both defaults are written.
            shared().setAllowLocation(true);
            shared().setAllowNotifications(true);
            sharedPreferences.edit().putBoolean(PREFERENCES_INITIALIZED, true).commit();
        }

        return sharedInstance;
    }

    public static WhitelabelPrefsManager shared() {
        if (sharedInstance == null) { throw new IllegalStateException("You must call init before getting the shared instance"); }
        return sharedInstance;
    }

    public boolean getAllowLocation() {
        // Defaults to true when unset, matching the first-launch seed in init.
        return sharedPreferences.getBoolean(PREF_ALLOW_LOCATION, true);
    }

    public void setAllowLocation(boolean allowLocation) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_ALLOW_LOCATION, allowLocation);
        editor.commit();
    }

    public boolean getAllowNotifications() {
        return sharedPreferences.getBoolean(PREF_ALLOW_NOTIFICATIONS, true);
    }

    public void setAllowNotifications(boolean allowNotifications) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_ALLOW_NOTIFICATIONS, allowNotifications);
        editor.commit();
    }

    /* User Session */
    public MeridianUserSession getMeridianUserSession() {
        // Never returns null: when nothing is stored, the constructor simply receives null for
        // both values.
        return new MeridianUserSession(sharedPreferences.getString(PREF_SESSION_ID, null), sharedPreferences.getString(PREF_MERIDIAN_SESSION_TOKEN, null));
    }
    public void setMeridianUserSession(MeridianUserSession meridianUserSession) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null session writes null for both keys, which SharedPreferences treats as removing
        // them.
        editor.putString(PREF_SESSION_ID, meridianUserSession == null?null:meridianUserSession.getSessionId());
        editor.putString(PREF_MERIDIAN_SESSION_TOKEN, meridianUserSession != null?meridianUserSession.getToken():null);
        editor.commit();
    }

    public UserSession getUserSession() {
        // Missing tokens come back as null and a missing expiry as 0, so callers get an empty
        // session object rather than null.
        return new UserSession.Builder()
                .accessToken(sharedPreferences.getString(PREF_USERSESSION_ACCESS_TOKEN, null))
                .refreshToken(sharedPreferences.getString(PREF_USERSESSION_REFRESH_TOKEN, null))
                .expiresAt(sharedPreferences.getLong(PREF_USERSESSION_REFRESH_TOKEN_EXPIRATION, 0))
                .build();
    }
    /**
     * userSession must be non-null because its getters are called without a check;
     * cleanUserSession is the way to clear these keys.
     */
    public void setUserSession(UserSession userSession) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_USERSESSION_ACCESS_TOKEN, userSession.getAccessToken());
        editor.putString(PREF_USERSESSION_REFRESH_TOKEN, userSession.getRefreshToken());
        editor.putLong(PREF_USERSESSION_REFRESH_TOKEN_EXPIRATION, userSession.getExpiresAt());
        editor.commit();
    }

    /**
     * Removes the three keys written by setUserSession; getUserSession then yields null tokens and
     * an expiry of 0.
     */
    public void cleanUserSession() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREF_USERSESSION_ACCESS_TOKEN);
        editor.remove(PREF_USERSESSION_REFRESH_TOKEN);
        editor.remove(PREF_USERSESSION_REFRESH_TOKEN_EXPIRATION);
        editor.commit();
    }

    /** Obtains the Base Editor API Uri **/
    public Uri getAPIBaseUri() {
        // A non-empty override wins; otherwise the stored environment picks the production or
        // staging editor host.
        if (!Strings.isNullOrEmpty(sharedPreferences.getString(PREF_API_BASE_URI, null))) {
            return Uri.parse(sharedPreferences.getString(PREF_API_BASE_URI, null));
        }
        String apiUrl = "https://edit.meridianapps.com";
        if (getEnvironment() == Environment.STAGING) {
            apiUrl = "https://staging-edit.meridianapps.com";
        }
        return Uri.parse(apiUrl);
    }

    /** Obtains the Base Tags API Uri **/
    public Uri getTagsAPIBaseUri() {
        // Mirrors getAPIBaseUri with the tags hosts in place of the editor hosts.
        if (!Strings.isNullOrEmpty(sharedPreferences.getString(PREF_API_BASE_URI, null))) {
            return Uri.parse(sharedPreferences.getString(PREF_API_BASE_URI, null));
        }
        String tagsApiUrl = "https://tags.meridianapps.com";
        if (getEnvironment() == Environment.STAGING) {
            tagsApiUrl = "https://staging-tags.meridianapps.com";
        }
        return Uri.parse(tagsApiUrl);
    }

    /** Obtains the Environment **/
    public Environment getEnvironment() {
        // Example: stored "staging" becomes "STAGING" and maps to STAGING; an unknown value such
        // as "dev" throws in valueOf, is logged and falls back to PRODUCTION.
        String environment = sharedPreferences.getString(PREF_ENVIRONMENT, Environment.PRODUCTION.toString());
        Environment environmentValue;
        try {
            environmentValue = Environment.valueOf(environment.toUpperCase());
        } catch (Throwable e) {
            LOG.e("Environment %s couldnt be found", environment);
            environmentValue = Environment.PRODUCTION;
        }
        return environmentValue;
    }

    /** Stores the new Meridian Environment **/
    public void setEnvironment(String environment) {
        // Unknown names, and a null argument whose toUpperCase throws, are logged and stored as
        // "production", so the stored value is always a lower-case enum name.
        Environment env = Environment.PRODUCTION;
        try { env = Environment.valueOf(environment.toUpperCase());
        } catch (Throwable e) {
            LOG.e("Environment %s couldnt be found", environment);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_ENVIRONMENT, env.toString().toLowerCase());
        editor.commit();
    }

    public JSONObject getCachedApp() throws JSONException {
        String json = sharedPreferences.getString(CACHE_APP, "");
        // An absent key yields the empty default and therefore null; stored text that is not valid
        // JSON propagates as JSONException.
        return Strings.isNullOrEmpty(json)?null:new JSONObject(json);
    }
    public void setCachedApp(JSONObject cachedApp) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // cachedApp must be non-null; its toString() form is exactly what getCachedApp parses
        // back.
        editor.putString(CACHE_APP, cachedApp.toString());
        editor.commit();
    }

    public boolean isDebugModeUnlocked() {
        // Debug mode stays locked until setDebugModeUnlocked(true) is called.
        return sharedPreferences.getBoolean(PREF_DEBUG_MODE_UNLOCKED, false);
    }

    public void setDebugModeUnlocked(boolean unlocked) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_DEBUG_MODE_UNLOCKED, unlocked);
        editor.commit();
    }


    /**
     * Stores the four user fields under separate keys; getFriendsUser rebuilds them only when the
     * stored key is non-empty.
     */
    public void setFriendsUser(User friendsUser) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clearing removes the key, name, password and photo alike.
        if (friendsUser != null) {
            editor.putString(PREF_FRIENDS_USER_KEY, friendsUser.getKey());
            editor.putString(PREF_FRIENDS_USER_NAME, friendsUser.getFullName());
            editor.putString(PREF_FRIENDS_USER_PASSWORD, friendsUser.getPassword());
            editor.putString(PREF_FRIENDS_USER_PHOTOURL, friendsUser.getPhotoURL());
        } else {
            editor.remove(PREF_FRIENDS_USER_KEY);
            editor.remove(PREF_FRIENDS_USER_NAME);
            editor.remove(PREF_FRIENDS_USER_PASSWORD);
            editor.remove(PREF_FRIENDS_USER_PHOTOURL);
        }
        editor.commit();
    }

    public User getFriendsUser() {
        // The key alone decides whether a user exists: if it is missing or empty, null is returned
        // even if the other fields are still stored.
        if (Strings.isNullOrEmpty(sharedPreferences.getString(PREF_FRIENDS_USER_KEY, null))) {
            return null;
        }
        User user = new User();
        user.setKey(sharedPreferences.getString(PREF_FRIENDS_USER_KEY, null));
        user.setFullName(sharedPreferences.getString(PREF_FRIENDS_USER_NAME, null));
        user.setPassword(sharedPreferences.getString(PREF_FRIENDS_USER_PASSWORD, null));
        user.setPhotoURL(sharedPreferences.getString(PREF_FRIENDS_USER_PHOTOURL, null));
        return user;
    }

    public void addAssociation(String email, String userKey) {
        // Does a read-modify-write of the whole map: an email already present is overwritten with
        // the new key, and the full map is saved back as one JSON object.
        Map<String, String> associations = getAssociations();
        associations.put(email, userKey);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_FRIENDS_ACCOUNT_ASSOCIATIONS, new JSONObject(associations).toString());
        editor.commit();
    }

    public Map<String, String> getAssociations() {
        // Returns a new mutable map each time. A missing key reads as "", which JSONObject
        // rejects, and that or any later error is swallowed, returning the entries read so far
        // (empty on first use).
        Map<String, String> associations = new HashMap<>();

        try {
            JSONObject json = new JSONObject(sharedPreferences.getString(PREF_FRIENDS_ACCOUNT_ASSOCIATIONS, ""));
            Iterator<String> iter = json.keys();
            if (iter != null) {
                while (iter.hasNext()) {
                    String key = iter.next();
                    associations.put(key, json.getString(key));
                }
            }
        } catch (Exception e) {
            // don't bother crashing
        }

        return associations;
    }

    /** AppViewer **/
    public void setAppViewerLastLocation(EditorKey appKey) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only the key's id is stored; a null key writes null, which clears the entry.
        editor.putString(PREF_APPVIEWER_LAST_LOCATION, appKey != null?appKey.getId():null);
        editor.commit();
    }

    public EditorKey getAppviewerLastLocation() {
        String lastLocationId = sharedPreferences.getString(PREF_APPVIEWER_LAST_LOCATION, null);
        // Rebuilt from the stored id through EditorKey.forApp; returns null when no id is stored.
        return !Strings.isNullOrEmpty(lastLocationId)?EditorKey.forApp(lastLocationId):null;
    }
}
