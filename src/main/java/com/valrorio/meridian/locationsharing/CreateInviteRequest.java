/*
 * Builds a POST that creates an invite, with a body naming the current location-sharing app, and
 * parses the reply into an Invite.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateInviteRequest extends LocationSharingRequest<Invite> {

    private CreateInviteRequest(Builder builder) {
        super(builder, Method.POST, "/invites");

    }

    /** The invite names the location it was made in, so that its link opens that location. */
    @Override
    JSONObject getJSONBody() throws JSONException {
        // The LocationSharing singleton must already hold an app key when the body is built. Its
        // id is sent as "app_id".
        return new JSONObject().put("app_id", LocationSharing.shared().getAppKey().getId());
    }

    @Override
    protected Invite parseJSON(JSONObject json) throws JSONException {
        return Invite.fromJSON(json);
    }

    public static class Builder extends MeridianRequest.Builder<Invite, CreateInviteRequest, Builder> {

        @Override
        public CreateInviteRequest build() {
            return new CreateInviteRequest(this);
        }
    }
}
