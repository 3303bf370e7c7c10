/*
 * Sends a PUT to /api/sharing/users/me that changes the user's full name, authenticating as the
 * User given to the builder instead of the current one, and returns the user the server answers
 * with.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserRequest extends LocationSharingRequest<User> {

    private final User user;

    private UpdateUserRequest(Builder builder) {
        super(builder, Method.PUT, "/users/me");
        user = builder.user;
    }

    @Override
    protected User parseJSON(JSONObject json) throws JSONException {
        return withPassword(User.fromJSON(json));
    }

    @Override
    User getUser() {
        return user;
    }

    @Override
    JSONObject getJSONBody() throws JSONException {
        // Only the full name is sent; changes to key, password or photo URL on the User are not.
        return new JSONObject().put("full_name", user.getFullName());
    }

    /** The server answers with the user; the password stays the one known locally. */
    private User withPassword(User updated) {
        // A sent user with password "p" and an answer without one gives a result whose password is
        // "p".
        updated.setPassword(user.getPassword());
        return updated;
    }

    public static class Builder extends MeridianRequest.Builder<User, UpdateUserRequest, Builder> {
        private User user;

        public Builder setUser(User user) {
            this.user = user;
            return this;
        }

        @Override
        public UpdateUserRequest build() {
            return new UpdateUserRequest(this);
        }
    }
}
