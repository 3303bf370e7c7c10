/*
 * Builds a POST that creates a user from a full name and an optional password, both copied from
 * the builder when the request is built. The JSON body carries "full_name", and "password" only
 * when one was set. The parsed reply is the new User, and the same password is stored on it.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserRequest extends LocationSharingRequest<User> {

    private final String fullName;
    private final String password;

    private CreateUserRequest(Builder builder) {
        super(builder, Method.POST, "/users");
        fullName = builder.fullName;
        password = builder.password;
    }

    @Override
    protected User parseJSON(JSONObject json) throws JSONException {
        return userWithPassword(User.fromJSON(json));
    }

    @Override
    User getUser() {
        // Gives the base request no user, because the user is what this request creates.
        return null;
    }

    @Override
    JSONObject getJSONBody() throws JSONException {
        JSONObject body = new JSONObject().put("full_name", fullName);
        // With no password set, the body is only {"full_name": ...}.
        return password != null ? body.put("password", password) : body;
    }

    /** The server answers with the new user; the password it was given is kept with it. */
    private User userWithPassword(User user) {
        // The password set on the builder is stored on the User, so the caller has it after
        // creation.
        if (password != null) user.setPassword(password);
        return user;
    }

    public static class Builder extends MeridianRequest.Builder<User, CreateUserRequest, Builder> {
        private String fullName;
        private String password;

        public Builder setFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        @Override
        public CreateUserRequest build() {
            return new CreateUserRequest(this);
        }
    }
}
