/*
 * Checks placemark screens reached through Amenities: the map line, contact rows, links and events
 * of a placemark, the call permission flow, and the amenity categories with their "Nearest"
 * entries. One test parses a facility type under a Turkish default locale.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;

import com.valrorio.appviewer.PhoneTest;
import com.valrorio.appviewer.models.Facility;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacemarkTest extends PhoneTest {

    @Test
    public void aPlacemarkShowsItsMapContactRowsLinksAndEvents() throws Exception {
        openLocation("Valrorio HQ");
        String screen = does("tap Amenities", "tap Food and Drink", "tap Cafe", "screen");

        assertShows(screen, "fragment: PlacemarkFragment", "@fplk_name \"Cafe\"", "@fplk_location \"Main Building - Level 1\"",
                "\"Get directions to\"", "\"Show on map\"", "\"Visit website\"", "\"Send email\"", "\"Call\"",
                "@fpli_section_name \"Welcome\"", "@fpli_section_name \"News\"",
                "@fe_more_events_name \"Coffee Tasting\"", "\"WEDNESDAY, DEC 16, 03:00PM - 04:00PM\"");
        assertShows(does("tap Send email"), "android.intent.action.CHOOSER");

        // Opening Settings and going back rebuilds the placemark screen. Splitting on the event
        // name yields one piece more than the number of times it occurs, so "a Coffee Tasting b"
        // gives 2 pieces, which means it occurs once.
        String again = does("menu Settings", "back", "screen");
        assertEquals("its events once after a return", 1, again.split("Coffee Tasting").length - 1);
    }

    @Test
    public void facilityTypesReadTheSameInATurkishLocale() {
        Locale before = Locale.getDefault();
        // In Turkish, the capital of "i" is a dotted İ, so a conversion that depends on the
        // default locale would not give INFORMATION. The old default locale is restored in
        // finally.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(Facility.Type.INFORMATION, Facility.Type.fromString("information"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void theCallIsPlacedOnceThePermissionIsGranted() throws Exception {
        openLocation("Valrorio HQ");
        does("tap Amenities", "tap Food and Drink", "tap Cafe");

        // The first tap only asks for CALL_PHONE. The CALL intent with the number fires only after
        // "grant".
        assertShows(does("tap Call"), "asks for [android.permission.CALL_PHONE]");
        assertShows(does("grant"), "android.intent.action.CALL tel:+1 415 555 0123");
    }

    @Test
    public void amenitiesListTheCategoriesThenTheNearestOfEachTypeAndEachPlacemark() throws Exception {
        openLocation("Valrorio HQ");
        assertShows(does("tap Amenities", "screen"), "title: Amenities", "\"Restrooms\"", "\"Food and Drink\"", "\"Parking\"");

        // Each restroom type gets a "Nearest" entry, and these come before the individual restroom
        // placemarks.
        assertShows(does("tap Restrooms", "screen"), "title: Restrooms", "\"Nearest Men's Restroom\"", "\"Nearest Women's Restroom\"",
                "\"Restroom by the Lobby\"", "\"Restroom Level 2\"");
        assertShows(does("tap Restroom Level 2", "screen"), "@fplk_name \"Restroom Level 2\"", "@fplk_location \"Main Building - Level 2\"");
    }
}
