/*
 * Covers friends and location sharing: creating a guest profile, accepting invites delivered as
 * link events, sharing the position, removing friends and deleting the profile. Results are
 * checked on the screen and in the fake server's ls_users and ls_invites arrays. createProfile
 * sets up the guest profile, invite feeds in an invite key, sharingUser finds a server record by
 * name, and heardIn records callback outcomes. Tests that change a server record undo the change
 * in finally.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.app.NotificationManager;
import android.preference.PreferenceManager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.PhoneTest;
import com.valrorio.appviewer.TestMeridianApplication;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends PhoneTest {

    /**
     * Creates a profile through the guest path on the Friends tab. Every test after the first
     * starts here.
     */
    private void createProfile(String name) throws Exception {
        openLocation("Valrorio HQ");
        does("tap Friends", "tap Continue as guest", "type @ffcp2_full_name " + name, "tap @ffcp2_create_profile");
    }

    /**
     * Posts an OpenLinkEvent for a friends link carrying the key, as opening an invite link would.
     * settle lets the event's handling finish before the screen is read.
     */
    private String invite(String key) throws Exception {
        OpenLinkEvent.link(Link.friends(key)).post();
        phone.settle();
        return does("screen");
    }

    /**
     * Scans ls_users in order for a record whose full_name matches and returns the first match, or
     * null when there is none. The deletion test relies on the null.
     */
    private JSONObject sharingUser(String name) throws Exception {
        for (int i = 0; i < TestMeridianApplication.server.data().getJSONArray("ls_users").length(); i++) {
            JSONObject user = TestMeridianApplication.server.data().getJSONArray("ls_users").getJSONObject(i);
            if (user.getString("full_name").equals(name)) return user;
        }
        return null;
    }

    /**
     * Records only which outcome arrived, "success" or "error", in the order the callbacks run.
     */
    private static <T> LocationSharing.Callback<T> heardIn(final List<String> heard) {
        return new LocationSharing.Callback<T>() {
            @Override public void onSuccess(T result) { heard.add("success"); }
            @Override public void onError(LocationSharingException exception) { heard.add("error"); }
        };
    }

    @Test
    public void aProfileNeedsAFullNameAndIsCreated() throws Exception {
        openLocation("Valrorio HQ");
        // An empty name is refused with a message. The "back" that starts the next line dismisses
        // it.
        assertShows(does("tap Friends", "tap Continue as guest", "tap @ffcp2_create_profile", "screen"), "@message \"Full name is required\"");

        assertShows(does("back", "type @ffcp2_full_name Ada Friend", "tap @ffcp2_create_profile", "screen"), "fragment: FriendsFragment", "\"Share my location\"");
        assertEquals("Ada Friend", MeridianApplication.getFriendsUser().getFullName());
        assertNotNull(sharingUser("Ada Friend"));
    }

    @Test
    public void anAcceptedInviteListsTheFriendWhereTheyAreAndAUsedOneIsRefused() throws Exception {
        createProfile("Bea Friend");
        // Key GRACE1 makes Grace Hopper a friend. She is then listed under the section named for
        // the location she is at, Valrorio HQ.
        assertShows(invite("GRACE1"), "\"Grace Hopper is now your friend\"", "@fel_section_name \"Valrorio HQ\"", "@friends_list_item_name \"Grace Hopper\"");

        // The same key a second time reports that the two are already friends. An unknown key
        // reports an expired invite.
        assertShows(invite("GRACE1"), "\"You are already friends\"");
        assertShows(invite("NOSUCH"), "\"This invite has expired\"");
    }

    @Test
    public void anInviteIsSharedAsALinkToTheLocation() throws Exception {
        createProfile("Cy Friend");
        // The Invite tap shows a plain-text SEND intent. The invite it created is the last entry
        // in ls_invites, and its share URL must link to the hq location.
        assertShows(does("tap Invite"), "android.intent.action.SEND text/plain");
        JSONArray invites = TestMeridianApplication.server.data().getJSONArray("ls_invites");
        assertTrue(invites.getJSONObject(invites.length() - 1).getString("share_url").startsWith("valrorio://meridian/sharing/locations/hq/invite/"));
    }

    @Test
    public void sharingRunsTheJobThatUploadsThePositionUntilPaused() throws Exception {
        createProfile("Di Friend");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Sets the device on map hq-1 at 120,300 before sharing. After the wait, the user's server
        // record must hold that map and x, and one notification must be active while sharing runs.
        assertShows(does("position hq-1 120 300", "tap Share my location", "wait", "screen"), "\"Pause sharing\"");
        JSONObject location = sharingUser("Di Friend").getJSONObject("location");
        assertEquals("hq-1", location.getString("map_id"));
        assertEquals(120, location.getDouble("x"), 0);
        assertEquals(1, notifications.getActiveNotifications().length);

        assertShows(does("tap Pause sharing", "wait", "screen"), "\"Share my location\"");
        // Pausing removes the notification.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void aFriendCanBeRemoved() throws Exception {
        createProfile("Ed Friend");
        invite("ALAN1");
        assertShows(does("tap Alan Turing", "screen"), "\"Remove friend\"");

        // @button1 confirms the removal dialog, and the wait lets the server call finish before
        // the list is read.
        String screen = does("tap Remove friend", "tap @button1", "wait", "screen");
        assertFalse(screen, screen.contains("@friends_list_item_name \"Alan Turing\""));
    }

    @Test
    public void directionsToASharingFriendWithNoKnownPlaceOpenTheMap() throws Exception {
        // Alan's record is marked as sharing only for this test and is reset in finally.
        // Directions to him are expected to open MapFragment.
        JSONObject alan = sharingUser("Alan Turing").put("sharing", true);
        try {
            createProfile("Ike Friend");
            invite("ALAN1");
            does("position hq-1 120 300", "tap Share my location", "wait");
            assertShows(does("tap Alan Turing", "tap Directions to Alan Turing", "screen"), "fragment: MapFragment");
        } finally {
            alan.put("sharing", false);
        }
    }

    @Test
    public void aDeletedProfileLeavesTheServerAndTheDeviceWhetherSharingOrNot() throws Exception {
        createProfile("Fay Friend");
        does("position hq-1 120 300", "tap Share my location", "wait");
        // First deletion while sharing is on. The profile must vanish from the server.
        does("menu Edit Profile", "tap Delete profile", "tap @button1", "wait");
        assertNull(sharingUser("Fay Friend"));

        // Second deletion with sharing off. Besides the server record, the stored friends password
        // must also be gone from the default shared preferences.
        does("tap Continue as guest", "type @ffcp2_full_name Gus Friend", "tap @ffcp2_create_profile");
        does("menu Edit Profile", "tap Delete profile", "tap @button1", "wait");
        assertNull(sharingUser("Gus Friend"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .contains(WhitelabelPrefsManager.PREF_FRIENDS_USER_PASSWORD));
    }

    @Test
    public void aRemovalOrRevocationThatTheServerRefusesReachesTheCaller() throws Exception {
        createProfile("Hal Friend");
        // Changing the password on the server makes the device's stored credentials fail. All
        // three calls must then report through onError, and settle waits until the three callbacks
        // have arrived.
        sharingUser("Hal Friend").put("password", "changed elsewhere");
        List<String> heard = new ArrayList<>();
        LocationSharing.shared().removeFriend("nobody", heardIn(heard));
        LocationSharing.shared().revokeAllInvites(heardIn(heard));
        LocationSharing.shared().removeUserPhoto(heardIn(heard));
        phone.settle();

        assertEquals(List.of("error", "error", "error"), heard);
    }
}
