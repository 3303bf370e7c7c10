/*
 * Types queries into the search field and checks what comes back. Facility types appear as
 * "Nearest …" entries and links as titled rows. The tests also cover a blank query, a tag label
 * that lists its tags, and a tag whose marker moves on the map. marker and find locate that marker
 * by its text in the map view.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.PhoneTest;
import com.valrorio.appviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Settle;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends PhoneTest {

    @Test
    public void aSearchGivesFacilitiesByTypeThenTheOtherKinds() throws Exception {
        openLocation("Valrorio HQ");
        String screen = does("tap Search", "type @search_src_text re", "screen");

        assertShows(screen, "\"Nearest Restaurant\"", "\"Nearest Men's Restroom\"", "\"Nearest Women's Restroom\"", "@fs_li_link_title \"Main Hall\"", "@fs_li_link_title \"Directions by car\"");
        // With a position set, a "Nearest" entry routes straight to the closest match, here
        // Restroom Level 2 at 60 m.
        assertShows(does("position hq-2 300 200", "tap Nearest Men's Restroom", "screen"), "fragment: MapFragment", "1. Walk 60 m to Restroom Level 2");
    }

    @Test
    public void anEmptyQueryClearsTheList() throws Exception {
        openLocation("Valrorio HQ");
        does("tap Search", "type @search_src_text yoga");
        assertShows(does("screen"), "@fs_li_link_title \"Yoga\"");

        // A query of only spaces must leave no result rows.
        String screen = does("type @search_src_text  ", "screen");
        assertFalse(screen, screen.contains("@fs_li_link_title"));
    }

    @Test
    public void aTagLabelListsItsTags() throws Exception {
        openLocation("Valrorio HQ");
        String screen = does("tap Search", "type @search_src_text wheelchairs", "tap Wheelchairs", "screen");

        assertShows(screen, "fragment: TagListFragment", "@ft_li_link_title \"Wheelchair 1\"", "@ft_li_link_title \"Wheelchair 2\"");
        // The label lists only tags in its own group, so Supply Cart stays out.
        assertFalse(screen.contains("Supply Cart"));
    }

    @Test
    public void aTagShowsWhereItIsAndMovesAsTheStreamReports() throws Exception {
        openLocation("Valrorio HQ");
        assertShows(does("tap Search", "type @search_src_text cart", "tap Supply Cart 7", "screen"), "fragment: TagFragment",
                "@fass_name \"Supply Cart 7\"", "@fass_location \"Main Building - Level 1\"", "\"Get directions to\"", "\"Show on map\"");
        // Holds the marker's horizontal offset. Settle.until then waits until a reported move
        // shifts the marker.
        float before = marker("Supply Cart 7").getTranslationX();
        Settle.until(() -> marker("Supply Cart 7").getTranslationX() != before);

        assertNotEquals(before, marker("Supply Cart 7").getTranslationX());
    }

    /**
     * Markers are text views inside fass_mapview whose text is "● " followed by the name.
     */
    private View marker(String name) {
        return find((ViewGroup) phone.current().findViewById(R.id.fass_mapview), "● " + name);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string. It
     * returns null when no view matches.
     */
    private static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) return child;
            if (child instanceof ViewGroup && find((ViewGroup) child, text) != null) return find((ViewGroup) child, text);
        }
        return null;
    }
}
