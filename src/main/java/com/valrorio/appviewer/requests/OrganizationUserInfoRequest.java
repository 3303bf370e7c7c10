/*
 * Fetches the current user's profile as a UserInfo from a URL the Builder gives. getHeaders adds
 * the bearer token of the session held by MeridianApplication, and parseJSON hands the answer to
 * UserInfo.fromJSON.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the logged-in user's profile from the organization's user info URL, with the session's
 * bearer token.
 */
public class OrganizationUserInfoRequest extends MeridianJSONRequest<UserInfo> {

    private final String url;

    private OrganizationUserInfoRequest(Builder builder) {
        super(builder);
        url = builder.url;
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected Map<String, String> getHeaders() {
        // The token is read here, each time headers are asked for, not at build(), so a session
        // replaced after the request was made still supplies its current token.
        Map<String, String> headers = super.getHeaders();
        // Without a session the request carries only the superclass headers, with no Authorization
        // header.
        if (MeridianApplication.getUserSession() != null) {
            headers.put("Authorization", "Bearer " + MeridianApplication.getUserSession().getAccessToken());
        }
        return headers;
    }

    @Override
    protected UserInfo parseJSON(JSONObject json) throws JSONException {
        return UserInfo.fromJSON(json);
    }

    public static class Builder extends MeridianRequest.Builder<UserInfo, OrganizationUserInfoRequest, Builder> {
        private String url;

        public Builder setURL(String url) {
            this.url = url;
            return this;
        }

        public Builder setContext(Context context) {
            return this;
        }

        @Override
        public OrganizationUserInfoRequest build() {
            return new OrganizationUserInfoRequest(this);
        }
    }
}
