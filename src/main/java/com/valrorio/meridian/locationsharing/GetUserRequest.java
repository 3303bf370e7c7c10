/*
 * Reads the current user's record with a GET to /api/sharing/users/me and parses it into a User.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserRequest extends LocationSharingRequest<User> {

    private GetUserRequest(Builder builder) {
        super(builder, Method.GET, "/users/me");

    }

    @Override
    protected User parseJSON(JSONObject json) throws JSONException {
        // "key" is required; the other fields, password included, stay null when the answer lacks
        // them.
        return User.fromJSON(json);
    }

    public static class Builder extends MeridianRequest.Builder<User, GetUserRequest, Builder> {

        @Override
        public GetUserRequest build() {
            return new GetUserRequest(this);
        }
    }
}
