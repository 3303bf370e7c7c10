/*
 * Deletes the current user's photo with a DELETE to /api/sharing/users/me/photo; the result is the
 * "ok" boolean of the answer.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RemovePhotoRequest extends LocationSharingRequest<Boolean> {

    private RemovePhotoRequest(Builder builder) {
        super(builder, Method.DELETE, "/users/me/photo");

    }

    @Override
    protected Boolean parseJSON(JSONObject json) throws JSONException {
        // getBoolean throws JSONException when "ok" is missing or not readable as a boolean.
        return json.getBoolean("ok");
    }

    public static class Builder extends MeridianRequest.Builder<Boolean, RemovePhotoRequest, Builder> {

        @Override
        public RemovePhotoRequest build() {
            return new RemovePhotoRequest(this);
        }
    }
}
