/*
 * Builds a DELETE of the current user's profile and returns the reply's "ok" flag.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteProfileRequest extends LocationSharingRequest<Boolean> {

    private DeleteProfileRequest(Builder builder) {
        super(builder, Method.DELETE, "/users/me");

    }

    @Override
    protected Boolean parseJSON(JSONObject json) throws JSONException {
        // Throws JSONException when "ok" is absent or cannot be read as a boolean. JSONObject also
        // accepts the strings "true" and "false".
        return json.getBoolean("ok");
    }

    public static class Builder extends MeridianRequest.Builder<Boolean, DeleteProfileRequest, Builder> {

        @Override
        public DeleteProfileRequest build() {
            return new DeleteProfileRequest(this);
        }
    }
}
