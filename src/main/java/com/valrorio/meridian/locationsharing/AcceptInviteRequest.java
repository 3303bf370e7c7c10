/*
 * Builds a POST that accepts the invite identified by the builder's key, and parses the reply into
 * the Friend it adds.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptInviteRequest extends LocationSharingRequest<Friend> {

    private AcceptInviteRequest(Builder builder) {
        // The key is joined into the path as given, so setKey must be called before build.
        super(builder, Method.POST, "/invites/" + builder.key + "/accept");

    }

    @Override
    protected Friend parseJSON(JSONObject json) throws JSONException {
        // The reply body is read as one friend object. Its "key" is required.
        return Friend.fromJSON(json);
    }

    public static class Builder extends MeridianRequest.Builder<Friend, AcceptInviteRequest, Builder> {
        private String key;

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        @Override
        public AcceptInviteRequest build() {
            return new AcceptInviteRequest(this);
        }
    }
}
