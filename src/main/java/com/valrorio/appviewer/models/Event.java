/*
 * Builds an Event from a JSON object and formats its date range for display. fromJSON requires
 * only "id", gives the other fields defaults when their keys are missing, and parses the start and
 * end dates through Dates. A date that cannot be parsed is logged instead of failing the event.
 * dateStringForEvent then chooses a single-day or multi-day format from those two dates.
 */
package com.valrorio.appviewer.models;

import android.content.Context;
import android.text.format.DateFormat;

import com.valrorio.appviewer.utils.Dates;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of a location, which may take place at one of its placemarks. Events are equal by id.
 */
public class Event {

    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("Event");

    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private String url;
    private String placemarkId;
    private String placemarkName;
    private Date startDate;
    private Date endDate;
    private boolean allDay;

    public static Event fromJSON(JSONObject json) throws JSONException {
        Event event = new Event();
        // getString throws JSONException when "id" is absent, so an event without an id fails to
        // parse; the other text fields fall back to an empty string.
        event.id = json.getString("id");
        event.name = json.optString("name");
        event.description = json.optString("description");
        event.imageUrl = json.optString("image_url");
        event.url = json.optString("url");
        // Placemark id and name default to null rather than empty, so an event without a placemark
        // is detected with a null check.
        event.placemarkId = json.optString("placemark_id", null);
        event.placemarkName = json.optString("placemark_name", null);
        event.allDay = json.optBoolean("allday", false);
        // Both dates share one try, so a failing dtstart also skips dtend; the event is still
        // returned with the unparsed dates left null.
        try {
            if (json.has("dtstart")) event.startDate = Dates.parseDate(json.getString("dtstart"));
            if (json.has("dtend")) event.endDate = Dates.parseDate(json.getString("dtend"));
        } catch (Throwable t) {
            LOG.e("Error parsing the dates of event " + event.id, t);
        }
        return event;
    }

    /**
     * When it takes place: "Tuesday, Mar 5, 09:00 - 10:30", "Tuesday, Mar 5" all day, or
     * "Mar 5 - Mar 7" over several days; empty without a start.
     */
    public String dateStringForEvent(Context context, boolean upperCase) {
        if (startDate == null) {
            return "";
        }
        String text;
        // A missing end counts as a single day, so an event with only a start gets the weekday
        // form.
        if (endDate == null || Dates.isSameDay(startDate, endDate)) {
            // Picks the time pattern from the device's 24-hour setting.
            String time = DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mmaa";
            text = Dates.formatDate(startDate, "EEEE, MMM d");
            if (!allDay) {
                // Without an end only the start time is appended, e.g. "Tuesday, Mar 5, 09:00";
                // all-day events get no times at all.
                text += ", " + Dates.formatDate(startDate, time) + (endDate != null ? " - " + Dates.formatDate(endDate, time) : "");
            }
        } else {
            // Spans of several days show only the two dates without times, whatever allDay is.
            text = Dates.formatDate(startDate, "MMM d") + " - " + Dates.formatDate(endDate, "MMM d");
        }
        return upperCase ? text.toUpperCase() : text;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPlacemarkId() {
        return placemarkId;
    }

    public String getPlacemarkName() {
        return placemarkName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isAllDay() {
        return allDay;
    }

    @Override
    public boolean equals(Object o) {
        // Relies on id being set; an Event from fromJSON always has one because getString throws
        // otherwise.
        return o instanceof Event && id.equals(((Event) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
