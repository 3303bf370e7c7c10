/*
 * Posts an OAuth token request as a URL-encoded form and turns the JSON answer into a UserSession.
 * Subclasses supply only getGrant(); getBody appends the app's client id to it, and the URL comes
 * from the Builder. The Builder's self type B lets setURL, called on a subclass builder, still
 * return that subclass builder.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request.Method;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * An OAuth token request to the organization's login URL, as the app's client; answers a session.
 */
abstract class OrganizationTokenRequest extends MeridianJSONRequest<UserSession> {

    private final String url;

    OrganizationTokenRequest(Builder<?, ?> builder) {
        super(builder);
        url = builder.url;
    }

    /** The grant's form fields, encoded. */
    abstract String getGrant();

    /**
     * Percent-encodes one form value with Uri.encode; null becomes an empty value, e.g. a null
     * username is sent as "username=".
     */
    static String encode(String value) {
        return Uri.encode(value != null ? value : "");
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected int getMethod() {
        return Method.POST;
    }

    @Override
    protected String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=utf-8";
    }

    @Override
    protected byte[] getBody() {
        // The client id follows the grant, e.g.
        // "grant_type=refresh_token&refresh_token=x&client_id=" plus the id, sent as UTF-8 bytes
        // to match the declared charset.
        return (getGrant() + "&client_id=" + UserSession.MERIDIAN_OAUTH_CLIENT_ID).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected UserSession parseJSON(JSONObject json) {
        return UserSession.fromJSON(json);
    }

    abstract static class Builder<R extends OrganizationTokenRequest, B extends Builder<R, B>> extends MeridianRequest.Builder<UserSession, R, B> {
        private String url;

        public B setContext(Context context) {
            return self();
        }

        public B setURL(String url) {
            this.url = url;
            return self();
        }
    }
}
