package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateInviteRequest extends LocationSharingRequest<Invite> {

    private CreateInviteRequest(Builder builder) {
        super(builder, Method.POST, "/invites");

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
