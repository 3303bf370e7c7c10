/*
 * Fetches a single event and parses it with Event.fromJSON. The URL is built once in the
 * constructor from the builder's app key and event id.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Event;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one of a location's events.
 */
public class EventRequest extends MeridianJSONRequest<Event> {

    private final String url;

    private EventRequest(Builder builder) {
        super(builder);
        // The URL is fixed at construction, so appKey and eventId must be set before build, and
        // later builder changes do not reach this request. For example, app "a1" and event "e 2"
        // give "/api/apps/a1/events/e%202".
        url = "/api/apps/" + Uri.encode(builder.appKey.getId()) + "/events/" + Uri.encode(builder.eventId);
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected Event parseJSON(JSONObject json) throws JSONException {
        return Event.fromJSON(json);
    }

    /**
     * Both setters must be called before build, since the constructor reads both values at once.
     */
    public static class Builder extends MeridianRequest.Builder<Event, EventRequest, Builder> {
        private EditorKey appKey;
        private String eventId;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        @Override
        public EventRequest build() {
            return new EventRequest(this);
        }
    }
}
