/*
 * Asks the server to revoke the current user's invites with a DELETE to /api/sharing/invites, the
 * same path GetInvitesRequest reads with GET, and returns the server's "ok" flag.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RevokeAllInvitesRequest extends LocationSharingRequest<Boolean> {

    private RevokeAllInvitesRequest(Builder builder) {
        super(builder, Method.DELETE, "/invites");

    }

    @Override
    protected Boolean parseJSON(JSONObject json) throws JSONException {
        // A missing "ok" throws JSONException rather than yielding false.
        return json.getBoolean("ok");
    }

    public static class Builder extends MeridianRequest.Builder<Boolean, RevokeAllInvitesRequest, Builder> {

        @Override
        public RevokeAllInvitesRequest build() {
            return new RevokeAllInvitesRequest(this);
        }
    }
}
