/*
 * Builds a filtered events URL once at construction. Each result item is parsed with
 * Event.fromJSON through the base class's parseResults.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Event;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists a location's events with a given name, or at a given placemark.
 */
public class EventsRequest extends MeridianJSONRequest<List<Event>> {

    private final String url;

    private EventsRequest(Builder builder) {
        super(builder);
        // A set event name takes priority and the placemark id is then ignored. For example, name
        // "Open Day" gives "name=Open%20Day"; otherwise the filter is "placemark=" plus the
        // encoded id.
        String filter = builder.eventName != null ? "name=" + Uri.encode(builder.eventName) : "placemark=" + Uri.encode(builder.placemarkId);
        // appKey must be set before build, as its id is read here.
        url = "/api/apps/" + Uri.encode(builder.appKey.getId()) + "/events?" + filter;
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected List<Event> parseJSON(JSONObject json) throws JSONException {
        // Each item in the results is parsed independently; one item without an "id" makes
        // fromJSON throw and fails the whole list.
        return parseResults(json, new ItemParser<Event>() {
            @Override
            public Event parse(JSONObject item) throws JSONException {
                return Event.fromJSON(item);
            }
        });
    }

    /**
     * Set appKey and one of eventName or placemarkId; only one filter ever reaches the URL.
     */
    public static class Builder extends MeridianRequest.Builder<List<Event>, EventsRequest, Builder> {
        private EditorKey appKey;
        private String eventName;
        private String placemarkId;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        @Override
        public EventsRequest build() {
            return new EventsRequest(this);
        }
    }
}
