/*
 * Checks the map screen: the default map with its placemarks, switching levels, focusing a
 * placemark from a page, and directions. Directions start from a position set with the "position"
 * command or from a source picked in search, and they react to "compass" headings.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertFalse;

import com.valrorio.appviewer.PhoneTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends PhoneTest {

    @Test
    public void theMapOpensOnTheDefaultMapWithItsPlacemarks() throws Exception {
        openLocation("Valrorio HQ");
        String screen = does("tap Maps", "screen");

        assertShows(screen, "fragment: MapFragment", "@main_dropdown \"Main Building · Level 1 ▾\"", "\"● Cafe\"", "\"● Garage\"");
        // Choosing Level 2 from the map's level menu swaps in that level's placemarks.
        assertShows(does("tap Garage", "tap Level 1", "tap Level 2", "screen"), "\"● Bistro\"", "\"● Main Hall\"");
    }

    @Test
    public void showOnMapFocusesThePlacemarkAndItsCalloutOpensIt() throws Exception {
        openLocation("Valrorio HQ");
        // Show on map from the Welcome page focuses Cafe and opens its callout. Tapping the
        // callout's category line opens the placemark itself.
        assertShows(does("tap Welcome", "tap Show on map", "screen"), "\"Cafe\\nRestaurant\"", "\"Directions\"");

        assertShows(does("tap Restaurant", "screen"), "fragment: PlacemarkFragment", "@fplk_name \"Cafe\"");
    }

    @Test
    public void directionsStartAtTheDevicesPositionAndFollowIt() throws Exception {
        openLocation("Valrorio HQ");
        // From map hq-2 at 300,200 the route takes three steps through Elevator A. Moving to hq-1
        // at 500,500 and waiting recomputes it from the new position as a single walk.
        String screen = does("position hq-2 300 200", "tap Welcome", "tap Get directions to", "screen");

        assertShows(screen, "fragment: MapFragment", "1. Walk 50 m to Elevator A", "2. Take the elevator to Level 1", "3. Walk 64 m to your destination");
        assertShows(does("position hq-1 500 500", "wait", "screen"), "1. Walk 206 m to your destination");
    }

    @Test
    public void withoutAPositionTheSourceIsPicked() throws Exception {
        openLocation("Valrorio HQ");
        // With no position set, the app asks for the start point in SearchActivity. Picking Front
        // Desk there as the source produces the route.
        assertShows(does("tap Welcome", "tap Get directions to", "screen"), "activity: SearchActivity", "hint \"Where are you?\"");

        assertShows(does("type @edit Front", "tap Front Desk", "screen"), "fragment: MapFragment", "1. Walk 133 m to your destination");
    }

    @Test
    public void facingAwayFromTheRouteShowsTheReorientBanner() throws Exception {
        openLocation("Valrorio HQ");
        does("position hq-1 40 200", "tap Welcome", "tap Get directions to");

        // Standing at 40,200 on hq-1, a heading of 330 faces away from the route and shows the
        // banner. Heading 150, exactly 180 degrees round, clears it.
        assertShows(does("compass 330", "wait", "screen"), "\"Turn around to face the way the route goes\"");
        String screen = does("compass 150", "wait", "screen");
        assertFalse(screen, screen.contains("Turn around"));
    }
}
