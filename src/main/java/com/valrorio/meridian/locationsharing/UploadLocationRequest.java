/*
 * Posts one position, or a stop-sharing flag, to /api/sharing/location, authenticating as the user
 * set on the builder, and returns the server's "ok" flag. The request keeps the Builder itself, so
 * its fields are read when the body is built, not when build() is called.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLocationRequest extends LocationSharingRequest<Boolean> {

    private final Builder builder;

    private UploadLocationRequest(Builder builder) {
        super(builder, Method.POST, "/location");
        this.builder = builder;
    }

    @Override
    protected Boolean parseJSON(JSONObject json) throws JSONException {
        return json.getBoolean("ok");
    }

    @Override
    User getUser() {
        return builder.user;
    }

    /** A position, or with sharing off only the flag, which stops sharing. */
    @Override
    JSONObject getJSONBody() throws JSONException {
        // With sharing on, app "a", map "m", x "12.5" and y "4.25" the body is
        // {"sharing":true,"app_id":"a","map_id":"m","x":12.5,"y":4.25}; with sharing off it is
        // just {"sharing":false}.
        JSONObject body = new JSONObject().put("sharing", builder.sharing);
        if (builder.sharing) {
            // x and y must be numeric strings here: parseDouble throws on null or unparsable text,
            // and getBody turns only JSONException into IllegalStateException.
            body.put("app_id", builder.appId).put("map_id", builder.mapId)
                    .put("x", Double.parseDouble(builder.x)).put("y", Double.parseDouble(builder.y));
        }
        return body;
    }

    public static class Builder extends MeridianRequest.Builder<Boolean, UploadLocationRequest, Builder> {
        private String appId;
        private String mapId;
        private User user;
        private String x;
        private String y;
        /**
         * True by default, so a builder that never calls setSharing uploads a position.
         */
        private boolean sharing = true;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setMapId(String mapId) {
            this.mapId = mapId;
            return this;
        }

        public Builder setUser(User user) {
            this.user = user;
            return this;
        }

        public Builder setX(String x) {
            this.x = x;
            return this;
        }

        public Builder setY(String y) {
            this.y = y;
            return this;
        }

        public Builder setSharing(boolean sharing) {
            this.sharing = sharing;
            return this;
        }

        @Override
        public UploadLocationRequest build() {
            return new UploadLocationRequest(this);
        }
    }
}
