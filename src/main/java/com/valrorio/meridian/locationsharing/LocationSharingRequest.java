/*
 * Base for location-sharing calls: a subclass fixes the HTTP method and a path under /api/sharing,
 * and may override getUser and getJSONBody. The request signs itself with HTTP Basic credentials
 * built from that user's key and password, and sends the JSON body as UTF-8.
 */
package com.valrorio.meridian.locationsharing;

import android.util.Base64;

import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the location-sharing API, made as a user: the current one unless the request names
 * another. It authenticates with the user's key and password.
 */
abstract class LocationSharingRequest<T> extends MeridianJSONRequest<T> {

    private final int method;
    private final String path;

    LocationSharingRequest(Builder<T, ?, ?> builder, int method, String path) {
        super(builder);
        this.method = method;
        this.path = path;
    }

    /**
     * Subclasses acting for a given user override this; a null user means no Authorization header
     * is added.
     */
    User getUser() {
        return LocationSharing.shared().getCurrentUser();
    }

    JSONObject getJSONBody() throws JSONException {
        return null;
    }

    @Override
    protected String getUrl() {
        return "/api/sharing" + path;
    }

    @Override
    protected int getMethod() {
        return method;
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        User user = getUser();
        if (user != null) {
            String credentials = user.getKey() + ":" + user.getPassword();
            // NO_WRAP keeps the Base64 text on one line, as a header value needs; key "k1" with
            // password "p" gives "Basic azE6cA==".
            headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        return headers;
    }

    @Override
    protected byte[] getBody() {
        try {
            JSONObject body = getJSONBody();
            // getJSONBody returns null unless overridden, which sends no body; a JSONException
            // while building it becomes IllegalStateException.
            return body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

}
