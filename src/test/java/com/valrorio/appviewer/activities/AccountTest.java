/*
 * Drives the account screens through the phone's text commands, then checks the screen dump, the
 * session held by MeridianApplication and the activities Robolectric records as started. Each test
 * opens Valrorio HQ first, and most log in through logIn as employee E1001 with the password the
 * fake server accepts, "sesame". Tests that edit the fake server's data restore it in a finally
 * block, so the change does not outlive the test.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.PhoneTest;
import com.valrorio.appviewer.TestMeridianApplication;
import com.valrorio.appviewer.user.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Settle;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends PhoneTest {

    /**
     * Fills in the employee ID and the given password on the Account tab and submits. A location
     * must already be open, because the Account tab is tapped from there.
     */
    private void logIn(String password) throws Exception {
        does("tap Account", "type @facc_email E1001", "type @facc_password " + password, "tap @facc_login_button");
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
        openLocation("Valrorio HQ");
        assertShows(does("tap Account", "screen"), "@facc_login_text \"Log in with your Valrorio account\"", "@facc_email hint \"Employee ID\"");

        // With both fields empty the submit is refused with the error message. The "back" that
        // starts the next line dismisses that message before the retry with a wrong password.
        assertShows(does("tap @facc_login_button", "screen"), "@message \"There was an error logging in\"");
        assertShows(does("back", "type @facc_email E1001", "type @facc_password wrong", "tap @facc_login_button", "screen"),
                "@message \"There was an error logging in\"");
        // Neither refused attempt may leave a session behind.
        assertNull(MeridianApplication.getUserSession());
    }

    @Test
    public void aLoginOpensTheProfile() throws Exception {
        openLocation("Valrorio HQ");
        logIn("sesame");

        assertNotNull(MeridianApplication.getUserSession());
        assertShows(does("screen"), "@facc_name \"Ada Lovelace\"", "@facc_badge \"Engineering\"", "@facc_more_info_text \"Main Building, desk 42\"",
                "@facc_link_name \"Welcome\"", "@facc_link_name \"My cafe\"", "@facc_link_name \"Benefits\"");
        assertShows(does("tap My cafe", "screen"), "@fplk_name \"Cafe\"");
    }

    @Test
    public void aProfileThatCannotBeFetchedEndsTheProgressAndSaysSo() throws Exception {
        // Points the first organization's user_info_url away from /api/userinfo, so that the login
        // itself goes through and the profile fetch that follows fails. The finally block puts the
        // URL back.
        JSONObject valrorio = TestMeridianApplication.server.data().getJSONArray("organizations").getJSONObject(0).put("user_info_url", "/api/nowhere");
        try {
            openLocation("Valrorio HQ");
            logIn("sesame");
            assertShows(does("screen"), "\"Something went wrong. Please try again.\"");
            // The main progress indicator must end up GONE once the failure is shown.
            assertEquals(View.GONE, phone.current().findViewById(com.valrorio.appviewer.R.id.main_progress).getVisibility());
        } finally {
            valrorio.put("user_info_url", "/api/userinfo");
        }
    }

    @Test
    public void aPageThatRequiresLoginOpensAfterTheLogin() throws Exception {
        openLocation("Valrorio HQ");
        // Tapping a page that needs a login shows AccountFragment in its place. After a successful
        // login the app goes on to the page, which is a WebViewFragment.
        assertShows(does("tap Staff portal", "screen"), "fragment: AccountFragment", "@facc_login_button");

        does("type @facc_email E1001", "type @facc_password sesame", "tap @facc_login_button");
        assertShows(does("screen"), "fragment: WebViewFragment");
        // Robolectric's shadow of the WebView records the extra headers of the last load, and
        // these must carry the session's access token as a Bearer Authorization header.
        WebView page = (WebView) phone.current().findViewById(com.valrorio.appviewer.R.id.fwv_webview);
        assertEquals("Bearer " + MeridianApplication.getUserSession().getAccessToken(),
                shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void aRefreshRenewsTheSessionAndARefusedOneEndsIt() throws Exception {
        openLocation("Valrorio HQ");
        logIn("sesame");
        // The token from the login, kept so the refreshed one can be compared with it.
        String token = MeridianApplication.getUserSession().getAccessToken();

        UserSession.refreshToken(RuntimeEnvironment.getApplication());
        // The refresh finishes later, so Settle.until waits until the stored token differs from
        // the one saved above.
        Settle.until(() -> !token.equals(MeridianApplication.getUserSession().getAccessToken()));
        assertNotEquals(token, MeridianApplication.getUserSession().getAccessToken());

        // After expireTokens the server refuses refreshes. Clearing the recorded activity starts
        // makes getNextStartedActivity return only a start caused by this refusal.
        TestMeridianApplication.server.expireTokens();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        UserSession.refreshToken(RuntimeEnvironment.getApplication());
        // A refused refresh clears the session and starts StartupActivity.
        Settle.until(() -> MeridianApplication.getUserSession() == null);
        assertEquals(StartupActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLocationThatRequiresLoginOpensBehindTheBarrier() throws Exception {
        // Deep link to a location that needs a login. "grant" answers the location prompt, and the
        // barrier is shown instead of the location until the login on the next line, which leads
        // into MainActivity titled with the location.
        phone.launch("valrorio://meridian/sharing/locations/clinic");
        assertShows(does("grant", "wait", "screen"), "activity: LoginBarrierActivity", "@lb_login_text \"Staff only: log in with your Employee ID\"");

        assertShows(does("type @lb_email E1001", "type @lb_password sesame", "tap @lb_login_button", "screen"), "activity: MainActivity", "title: Staff Clinic");
    }
}
