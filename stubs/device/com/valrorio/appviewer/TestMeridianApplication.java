package com.valrorio.appviewer;

import android.preference.PreferenceManager;
import android.provider.Settings;

import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.UploadLocationJob;

import com.squareup.otto.Bus;
import com.valrorio.meridian.location.MeridianLocationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import stubserver.StandInServer;

/**
 * STAND-IN for the phone's start of the app's process: Robolectric starts the app through this
 * class (its "Test" + application class convention) for the tests and the device stand-in alike.
 * Each start is a fresh process, so the app's process-wide state is cleared first; then the API
 * base setting is pointed at the stand-in server, which runs once for the whole JVM.
 */
public class TestMeridianApplication extends MeridianApplication {

    public static StandInServer server;

    @Override
    public void onCreate() {
        try {
            // Unlike a fresh process, the server is started only once per JVM, so data a test adds
            // to it stays there for later starts.
            if (server == null) {
                server = StandInServer.start(StandInServer.DATA_FILE);
            }
            // what a previous run left listening: the sharing bus's subscriber and the position's listeners
            Object sharing = field(LocationSharing.class, "instance").get(null);
            if (sharing != null) {
                Method bus = Class.forName(LocationSharing.class.getName() + "$RegisterJobAgainEvent").getDeclaredMethod("getInstance");
                bus.setAccessible(true);
                ((Bus) bus.invoke(null)).unregister(sharing);
            }
            ((List<?>) field(MeridianLocationManager.class, "listening").get(null)).clear();
            ((List<?>) field(MeridianLocationManager.class, "orientationListeners").get(null)).clear();
            clear(WhitelabelPrefsManager.class, "sharedInstance");
            clear(MeridianApplication.class, "currentApp");
            clear(LocationSharing.class, "instance");
            clear(UploadLocationJob.class, "lastLocation");
            clear(EventBus.class, "defaultInstance");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        clearLocations();
        // A phone has an id of its own; Robolectric's has none.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5b1e0c0ffee5d00d");
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(WhitelabelPrefsManager.PREF_API_BASE_URI, server.getUrl()).commit();
        super.onCreate();
    }

    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        field(type, name).set(null, null);
    }
}
