/*
 * Opens events from the "This week" list and checks the event screen: its day, time and
 * description, the links to its place, and the links to other events with the same name. It also
 * checks the calendar intent fired by the date circle. One test appends an event to the fake
 * server's events array and removes it again in finally.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;

import com.valrorio.appviewer.PhoneTest;
import com.valrorio.appviewer.TestMeridianApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTest extends PhoneTest {

    @Test
    public void aTimedEventShowsItsDayTimePlaceAndTheOtherEventsOfItsName() throws Exception {
        openLocation("Valrorio HQ");
        String screen = does("tap This week", "tap Yoga", "screen");

        assertShows(screen, "fragment: EventFragment", "title: Yoga", "@fe_event_day_of_week \"Tuesday\"", "@fe_event_day \"DEC 15\"",
                "@fe_event_time \"08:00AM - 09:00AM\"", "@fe_description \"Morning yoga.\"",
                "@fe_link_tv \"Directions to\\nCafe\"", "@fe_link_tv \"View on map\\nCafe\"", "@fe_link_tv \"Dec 17\\n08:00AM - 09:00AM\"");
        // Links to other events read like "Dec 17\n08:00AM - 09:00AM", with newlines written as \n
        // in the dump. The shown event is on Dec 15, so no link text may start with that day.
        assertFalse("the shown event is not among the others", screen.contains("Dec 15\\n"));
    }

    @Test
    public void anAllDayEventAndAMultiDayEventShowTheirDays() throws Exception {
        openLocation("Valrorio HQ");
        assertShows(does("tap This week", "tap Open Day", "screen"), "@fe_event_day_of_week \"Tuesday\"", "@fe_event_day \"DEC 15\"");
        // A multi-day event within one month shows its range as "DEC 18 - 20".
        assertShows(does("back", "tap Winter Fair", "screen"), "@fe_event_day \"DEC 18 - 20\"");
    }

    @Test
    public void anEventWithNeitherPlaceNorWebsiteStillListsTheOthersOfItsName() throws Exception {
        JSONArray events = TestMeridianApplication.server.data().getJSONArray("events");
        // Adds a second all-day "Open Day" on Dec 22 that has no place and no website. The screen
        // must still list it as another event of that name. The finally block removes the last
        // element, which is the one appended here.
        events.put(new JSONObject().put("app", "hq").put("id", "e7").put("name", "Open Day").put("dtstart", "2026-12-22").put("allday", true));
        try {
            openLocation("Valrorio HQ");
            assertShows(does("tap This week", "tap Open Day", "screen"), "@fe_event_day \"DEC 15\"", "@fe_link_tv \"Dec 22");
        } finally {
            events.remove(events.length() - 1);
        }
    }

    @Test
    public void theDateCircleAddsTheEventToTheCalendar() throws Exception {
        openLocation("Valrorio HQ");
        does("tap This week", "tap Town Hall");
        // Clearing earlier starts makes getNextStartedActivity below return the intent that this
        // click started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        phone.current().findViewById(com.valrorio.appviewer.R.id.fe_circle).performClick();
        Intent insert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Town Hall", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The custom URI leads back to event e1 through the app's own scheme. Town Hall is timed,
        // so the all-day extra must be false. Its default of true makes a missing extra fail the
        // check.
        assertEquals("valrorio://events/e1", insert.getStringExtra(CalendarContract.Events.CUSTOM_APP_URI));
        assertFalse(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
    }
}
