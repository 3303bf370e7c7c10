/*
 * Fetches one placemark of an app by its id and parses it into a WhitelabelPlacemark that carries
 * that app's id. The key and id are stored from the Builder, and the URL is built from them on
 * each getUrl() call. An unset appKey fails there with a NullPointerException.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one of a location's placemarks with its details.
 */
public class WhitelabelPlacemarkRequest extends MeridianJSONRequest<WhitelabelPlacemark> {

    private final EditorKey appKey;
    private final String placemarkId;

    private WhitelabelPlacemarkRequest(Builder builder) {
        super(builder);
        appKey = builder.appKey;
        placemarkId = builder.placemarkId;
    }

    @Override
    protected String getUrl() {
        // The id is encoded as one path segment, so a slash or a space can't change the path: "a
        // b" gives /placemarks/a%20b.
        return "/api/apps/" + Uri.encode(appKey.getId()) + "/placemarks/" + Uri.encode(placemarkId);
    }

    @Override
    protected WhitelabelPlacemark parseJSON(JSONObject json) throws JSONException {
        // Only the key's id string reaches the model, unlike TagBeaconRequest, which passes the
        // whole key.
        return WhitelabelPlacemark.fromJSON(json, appKey.getId());
    }

    public static class Builder extends MeridianRequest.Builder<WhitelabelPlacemark, WhitelabelPlacemarkRequest, Builder> {
        private EditorKey appKey;
        private String placemarkId;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        @Override
        public WhitelabelPlacemarkRequest build() {
            return new WhitelabelPlacemarkRequest(this);
        }
    }
}
