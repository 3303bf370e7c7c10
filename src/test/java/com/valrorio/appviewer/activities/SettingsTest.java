/*
 * Checks the Settings screen: the location and version rows, and the debug options unlocked by
 * Version taps and shakes. These are the environment switch, the route snap distance passed to the
 * SDK, and clearing campaign timeouts on the server. unlockDebugMode opens the debug options for
 * the last three tests.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valrorio.appviewer.PhoneTest;
import com.valrorio.appviewer.TestMeridianApplication;
import com.valrorio.appviewer.utils.ShakeDetector;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends PhoneTest {

    /**
     * Taps Version seven times, then shakes twice with a wait between. The first test shows that
     * one tap with the shakes is not enough and that six more taps, seven in all, reveal the
     * options.
     */
    private void unlockDebugMode() throws Exception {
        for (int i = 0; i < 7; i++) does("tap Version");
        does("shake", "wait", "shake");
    }

    @Test
    public void settingsShowLocationAndVersionAndUnlockDebugWithTapsAndShakes() throws Exception {
        openLocation("Valrorio HQ");
        String screen = does("menu Settings", "screen");
        assertShows(screen, "activity: SettingsActivity", "\"Use my location\"", "\"App Viewer 1.0.0 (10000)\"");
        assertFalse("push is off, so notifications are not offered", screen.contains("Notifications"));

        does("tap Version", "shake", "wait", "shake");
        assertFalse(WhitelabelPrefsManager.shared().isDebugModeUnlocked());
        for (int i = 0; i < 6; i++) does("tap Version");
        assertShows(does("screen"), "\"Environment\"", "\"Route snap distance\"", "\"Show tags\"");

        does("back");
        // After leaving Settings, no ShakeDetector may still be registered with the sensor
        // manager, as Robolectric's shadow lists it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            assertFalse("the shake detector stops with the screen", listener instanceof ShakeDetector);
        }
    }

    @Test
    public void theEnvironmentSwitchRestartsTheApp() throws Exception {
        openLocation("Valrorio HQ");
        does("menu Settings");
        unlockDebugMode();

        // Choosing Staging restarts the app into StartupActivity and keeps that choice in the
        // prefs.
        assertShows(does("tap Environment", "tap Staging", "wait", "screen"), "activity: StartupActivity");
        assertEquals(WhitelabelPrefsManager.Environment.STAGING, WhitelabelPrefsManager.shared().getEnvironment());
    }

    @Test
    public void theSnapDistanceGoesToTheSdk() throws Exception {
        openLocation("Valrorio HQ");
        does("menu Settings");
        unlockDebugMode();

        assertShows(does("tap Route snap distance", "type @edit 12", "tap @button1", "screen"), "@summary \"12 meters\"");
        assertEquals(12, Meridian.getShared().getRouteSnapDistance());

        // A non-numeric entry is ignored, so both the summary and the SDK value stay at 12.
        assertShows(does("tap Route snap distance", "type @edit abc", "tap @button1", "screen"), "@summary \"12 meters\"");
        assertEquals(12, Meridian.getShared().getRouteSnapDistance());
    }

    @Test
    public void clearingCampaignTimeoutsResetsThemOnTheServer() throws Exception {
        openLocation("Valrorio HQ");
        does("menu Settings");
        unlockDebugMode();

        // Clearing shows a toast and sets campaigns_reset_at on the hq app's server record, apps
        // index 0.
        assertShows(does("tap Clear campaign timeouts"), "(toast: Timeouts Cleared!)");
        assertFalse(TestMeridianApplication.server.data().getJSONArray("apps").getJSONObject(0).isNull("campaigns_reset_at"));
    }
}
