/*
 * Checks navigation. Back steps through each screen that was opened, reaches home and then closes
 * the app. A deep link opens its screen with home beneath it, whether the app is just starting or
 * already running.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.PhoneTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouterTest extends PhoneTest {

    @Test
    public void backReturnsThroughTheScreensToHome() throws Exception {
        openLocation("Valrorio HQ");
        assertShows(does("tap Welcome", "tap Departments", "screen"), "fragment: PageListFragment");

        assertShows(does("back", "screen"), "fragment: PageDefaultFragment", "title: Welcome");
        assertShows(does("back", "screen"), "fragment: HomeFragment", "title: Valrorio HQ");
        // Back pressed on home closes the app.
        assertShows(does("back"), "(the app is closed)");
    }

    @Test
    public void aDeepLinkOpensItsScreenAfterHome() throws Exception {
        // Cold start through a deep link to page 2. "grant" answers the location prompt, and
        // "wait" lets loading finish.
        phone.launch("valrorio://hq/pages/2");
        assertShows(does("grant", "wait", "screen"), "fragment: PageListFragment", "title: Departments");

        assertShows(does("back", "screen"), "fragment: HomeFragment");

        // A second link while the app runs also lands above home.
        phone.launch("valrorio://hq/events/e3");
        assertShows(does("wait", "screen"), "fragment: EventFragment");
        assertShows(does("back", "screen"), "fragment: HomeFragment");

        // A link to invite with no key after it leaves the app on home.
        phone.launch("valrorio://hq/invite");
        assertShows(does("wait", "screen"), "fragment: HomeFragment");
    }
}
