/*
 * Exercises the app's startup routing under Robolectric. Each test prepares a situation: a granted
 * permission with a last known fix, a denied permission, a configuration field set by reflection,
 * an incoming deep link, a notification tap, or a posted OpenLocationEvent. It then follows the
 * activity the app starts next and checks which location MeridianApplication holds as current.
 * Location loading finishes asynchronously, so nextStarted and Settle keep the queued work running
 * until the app has started one of its own activities or shown a dialog.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.services.NotificationFactory;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;
import com.urbanairship.push.PushMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import device.Settle;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Shadowing this application records the activities the app starts and the permissions granted
     * to it, which is what the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls the started-activity queue through Settle, taking one intent per poll and dropping any
     * intent without a component, until one of the app's own activities turns up; that intent is
     * returned.
     */
    private Intent nextStarted() {
        AtomicReference<Intent> started = new AtomicReference<>();
        Settle.until(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            // the permission request is shown by the system, not by one of the app's activities
            started.set(intent != null && intent.getComponent() != null ? intent : null);
            // Returning true ends Settle's wait; a dropped intent sets null, so polling goes on.
            return started.get() != null;
        });
        return started.get();
    }

    /**
     * Passes a denied fine-location result straight to onRequestPermissionsResult, as if the user
     * had answered the system prompt, so startup takes its path for having no position; 201 is the
     * request code handed back.
     */
    private StartupActivity startWithoutLocation() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        return activity;
    }

    /**
     * Writes a static String field of MeridianApplication; the null target only works for static
     * fields, and a name that is not declared there throws NoSuchFieldException.
     */
    private static void configure(String field, String value) throws Exception {
        Field f = MeridianApplication.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void aRealFixOpensTheNearestLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS fix at 37.80, -122.27 with 20 m accuracy, stored as the last known location, gives
        // startup a position to choose from; with the test data that position resolves to "north".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.80);
        fix.setLongitude(-122.27);
        fix.setAccuracy(20);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Robolectric.buildActivity(StartupActivity.class).setup();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The chosen location is loaded in full, with its name and its one map, before
        // MainActivity starts.
        assertEquals("north", MeridianApplication.getCurrentAppId());
        assertEquals("North Campus", MeridianApplication.getCurrentApp().getAppInfo().getName());
        assertEquals(1, MeridianApplication.getCurrentApp().getMaps().size());
    }

    @Test
    public void withoutLocationTheListOpensAndATapOpensThatLocation() {
        startWithoutLocation();
        Intent list = nextStarted();
        assertEquals(StartupShowLocationsActivity.class.getName(), list.getComponent().getClassName());
        List<String> names = new ArrayList<>();
        for (App location : MeridianApplication.getAllLocations()) names.add(location.getAppInfo().getName());
        assertEquals(3, names.size());
        // Three locations are listed, and the locked one is not among them even though it belongs
        // to the same data.
        assertFalse("a locked location is never listed", names.contains("Research Lab"));

        // Built from the intent the startup activity sent, so the list screen sees the same extras
        // the app gave it.
        StartupShowLocationsActivity activity = Robolectric.buildActivity(StartupShowLocationsActivity.class, list).setup().get();
        RecyclerView rows = (RecyclerView) activity.findViewById(com.valrorio.appviewer.R.id.ssl_list);
        // Robolectric lays out nothing until asked, and a RecyclerView creates its rows only
        // during layout; without this measure and layout on a 1080 by 1920 area, getChildAt would
        // return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        // Assumes the rows appear in the same order as getAllLocations, so South Campus's index in
        // names is also its row index.
        int south = names.indexOf("South Campus");
        rows.getChildAt(south).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("south", MeridianApplication.getCurrentAppId());
        // Needs a dialog to have been shown during the flow, and requires it to be closed by the
        // time MainActivity starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anOrganizationWithoutLocationsShowsTheError() throws Exception {
        // An organization id for which the data holds no locations, so loading succeeds but comes
        // back empty and the error dialog is shown.
        configure("orgId", "nobody");
        startWithoutLocation();
        // The dialog appears only after the asynchronous load, hence the wait before reading it.
        Settle.until(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No locations could be loaded", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aSingleLocationAppOpensItsLocation() throws Exception {
        // With appId set, startup skips choosing a location and opens South Campus directly, even
        // though location is granted.
        configure("appId", "south");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(StartupActivity.class).setup();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("South Campus", MeridianApplication.getCurrentApp().getAppInfo().getName());
    }

    @Test
    public void aDeepLinkOpensTheLocationItNamesWithItsPage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Turns position off in the app's own preferences, so the location can only come from the
        // host of the deep link.
        WhitelabelPrefsManager.shared().setAllowLocation(false);
        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("valrorio://north/events/e1"))).setup();
        Intent main = nextStarted();

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("north", MeridianApplication.getCurrentAppId());
        // The link is handed to MainActivity unchanged as its data, so it can open the page the
        // path names.
        assertEquals(Uri.parse("valrorio://north/events/e1"), main.getData());
    }

    @Test
    public void aNotificationTapOpensItsLocationByDomain() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("appdomain", "south");
        extras.putString("apppath", "valrorio://south/events/e2");
        // The push message's extras name the location by domain and carry the page to open; the
        // notification's text is the message's alert.
        Notification notification = new NotificationFactory(app).createNotification(new PushMessage("Open day", extras), 1);
        assertEquals("Open day", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent under Robolectric queues the activity it wraps, which
        // nextStarted then picks up as the tap.
        notification.contentIntent.send();
        Intent tap = nextStarted();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        // NotificationActivity receives the tap intent and starts MainActivity for the "south"
        // domain, passing apppath as its data.
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        Intent main = nextStarted();

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("south", MeridianApplication.getCurrentAppId());
        assertEquals("valrorio://south/events/e2", main.getDataString());
    }

    @Test
    public void aLockedLocationIsRefused() {
        AtomicReference<Boolean> opened = new AtomicReference<>();
        // Posts an open request for the "lab" app key; the listener records true or false, so null
        // means no answer yet.
        OpenLocationEvent.forAppKey(EditorKey.forApp("lab"), new OpenLocationEvent.Listener() {
            @Override public void onSuccess() { opened.set(true); }
            @Override public void onFailure() { opened.set(false); }
        }).post();
        Settle.until(() -> opened.get() != null);

        assertFalse(opened.get());
        // A refusal starts no activity and leaves no current location set.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(MeridianApplication.getCurrentApp(false));
    }
}
