/*
 * Unfriends one friend of the current user with a DELETE to /api/sharing/friends/ followed by the
 * friend's key, and reports the server's "ok" flag.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveFriendRequest extends LocationSharingRequest<Boolean> {

    private RemoveFriendRequest(Builder builder) {
        // The key is fixed into the path here, so setFriendKey must be called before build; it is
        // appended as given.
        super(builder, Method.DELETE, "/friends/" + builder.friendKey);

    }

    @Override
    protected Boolean parseJSON(JSONObject json) throws JSONException {
        return json.getBoolean("ok");
    }

    public static class Builder extends MeridianRequest.Builder<Boolean, RemoveFriendRequest, Builder> {
        private String friendKey;

        public Builder setFriendKey(String friendKey) {
            this.friendKey = friendKey;
            return this;
        }

        @Override
        public RemoveFriendRequest build() {
            return new RemoveFriendRequest(this);
        }
    }
}
