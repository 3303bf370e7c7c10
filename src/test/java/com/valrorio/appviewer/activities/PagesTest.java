/*
 * Opens each kind of page from the Valrorio HQ home and checks the fragment that shows it and what
 * it holds: default, list, tabs, event list, hosted web page and slideshow. Two tests edit the
 * fake server's pages or apps JSON and restore it in finally.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.valrorio.appviewer.PhoneTest;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.TestMeridianApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends PhoneTest {

    @Test
    public void aDefaultPageShowsItsContactRowsAndResolvesItsLinks() throws Exception {
        openLocation("Valrorio HQ");
        String screen = does("tap Welcome", "screen");

        assertShows(screen, "fragment: PageDefaultFragment", "title: Welcome", "@fpd_page_name \"Welcome\"",
                "\"Get directions to\\nCafe\"", "\"Show on map\\nCafe\"", "\"Call\"", "\"Send email\"", "\"Visit website\"",
                "\"Departments\"", "\"Directions by car\"");
        // The Directions by car link resolves to an http URL ending in /web/by-car and is opened
        // with a VIEW intent.
        assertShows(does("tap Directions by car"), "android.intent.action.VIEW http://", "/web/by-car");
    }

    @Test
    public void aListPageShowsItsSectionsInSlimRowsOrInAGrid() throws Exception {
        openLocation("Valrorio HQ");
        assertShows(does("tap Departments", "screen"), "fragment: PageListFragment",
                "@fpl_section_header \"Services\"", "@fpc_section_name \"Cafe\"", "@fpl_section_header \"Information\"");
        // Departments shows slim rows, so its sections list is not given a GridLayoutManager.
        // Places, opened next, uses a grid of two columns.
        assertFalse(((RecyclerView) phone.current().findViewById(R.id.fpl_sections)).getLayoutManager() instanceof GridLayoutManager);

        does("back", "tap Places");
        RecyclerView places = (RecyclerView) phone.current().findViewById(R.id.fpl_sections);
        assertEquals(2, ((GridLayoutManager) places.getLayoutManager()).getSpanCount());
        assertShows(does("screen"), "@fpc_section_name \"Gallery\"", "@fpc_section_name \"Front Desk\"");

        // Page index 2 holds the sections of Places. One extra section, "More", is appended with a
        // link to the "This week" event list, and reopening Places must show both sections.
        JSONArray sections = TestMeridianApplication.server.data().getJSONArray("pages").getJSONObject(2).getJSONArray("sections");
        sections.put(new JSONObject().put("title", "More").put("links", new JSONArray()
                .put(new JSONObject().put("kind", "page").put("id", "4").put("type", "event_list").put("name", "This week"))));
        try {
            assertShows(does("back", "tap Places", "screen"), "@fpl_section_header \"Places\"", "@fpc_section_name \"Gallery\"",
                    "@fpl_section_header \"More\"", "@fpc_section_name \"This week\"");
        } finally {
            // Removing index 1 undoes the append only while Places starts with exactly one
            // section.
            sections.remove(1);
        }
    }

    @Test
    public void aTabsPageShowsEachTabsPage() throws Exception {
        openLocation("Valrorio HQ");
        // Each tab is named after its page, and the first tab's page content, here its Call row,
        // shows at once.
        assertShows(does("tap Visit", "screen"), "fragment: PageTabsFragment", "@text1 \"Welcome\"", "@text1 \"This week\"", "\"Call\"");
        assertShows(does("tap This week", "screen"), "@fel_event_name \"Town Hall\"", "@fel_event_time \"All day\"");
    }

    @Test
    public void anEventListGroupsItsEventsByDayAndOpensThem() throws Exception {
        openLocation("Valrorio HQ");
        String screen = does("tap This week", "screen");

        assertShows(screen, "fragment: EventListFragment", "@fel_section_name \"Monday, December 14\"", "@fel_event_name \"Town Hall\"",
                "@fel_event_time \"10:00 - 11:00\"", "@fel_section_name \"Tuesday, December 15\"", "@fel_event_name \"Yoga\"");
        // Open Day falls on Tuesday, so it must come after that day's header and not before it.
        assertTrue(screen.indexOf("Tuesday") < screen.indexOf("Open Day"));
    }

    @Test
    public void aHostedWebPageLoadsItsUrlWithTheAppsValues() throws Exception {
        openLocation("Valrorio HQ");
        assertShows(does("tap News", "screen"), "fragment: WebViewFragment");
        // The URL is read from Robolectric's WebView shadow. Its query must carry the app id, the
        // app level and the theme's primary color.
        Uri loaded = Uri.parse(shadowOf((WebView) phone.current().findViewById(R.id.fwv_webview)).getLastLoadedUrl());

        assertEquals("/web/news", loaded.getPath());
        assertEquals("hq", loaded.getQueryParameter("appid"));
        assertEquals("7", loaded.getQueryParameter("app_level"));
        assertEquals("#1B5E9E", loaded.getQueryParameter("primary_color"));
    }

    @Test
    public void aLocationWithoutAThemeStillOpensItsPages() throws Exception {
        // Apps index 0 is the hq app. remove returns the old theme so the finally block can put it
        // back.
        JSONObject hq = TestMeridianApplication.server.data().getJSONArray("apps").getJSONObject(0);
        Object theme = hq.remove("theme");
        try {
            openLocation("Valrorio HQ");
            assertShows(does("tap News", "screen"), "fragment: WebViewFragment");
        } finally {
            hq.put("theme", theme);
        }
    }

    @Test
    public void aSlideshowOpensItsPicturesFullScreen() throws Exception {
        openLocation("Valrorio HQ");
        does("tap Gallery");
        // Gallery holds three pictures. Tapping an image opens the first one full screen, titled
        // "1 of 3".
        assertEquals(3, ((RecyclerView) phone.current().findViewById(R.id.fs_list)).getAdapter().getItemCount());

        assertShows(does("tap @fsi_image", "screen"), "activity: SlideshowActivity", "title: 1 of 3", "@as_caption \"The lobby\"");
    }
}
