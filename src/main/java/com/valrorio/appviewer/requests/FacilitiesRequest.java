/*
 * Requests a location's placemarks of one category. Each item is parsed with
 * WhitelabelPlacemark.fromJSON, passing the request's app key id so that every placemark is parsed
 * against the same location.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists a location's placemarks of one facility category, a page at a time.
 */
public class FacilitiesRequest extends MeridianJSONRequest<List<WhitelabelPlacemark>> {

    private final EditorKey appKey;
    private final String category;

    private FacilitiesRequest(Builder builder) {
        super(builder);
        appKey = builder.appKey;
        category = builder.category;
    }

    @Override
    protected String getUrl() {
        // Both the key id and the category are URL-encoded, e.g. category "food & drink" gives
        // "category=food%20%26%20drink".
        return "/api/apps/" + Uri.encode(appKey.getId()) + "/placemarks?category=" + Uri.encode(category);
    }

    @Override
    protected List<WhitelabelPlacemark> parseJSON(JSONObject json) throws JSONException {
        return parseResults(json, new ItemParser<WhitelabelPlacemark>() {
            @Override
            public WhitelabelPlacemark parse(JSONObject item) throws JSONException {
                // The app id handed to each placemark comes from the request's key, not from the
                // item's JSON.
                return WhitelabelPlacemark.fromJSON(item, appKey.getId());
            }
        });
    }

    /**
     * Set appKey and category before build; the request reads them when the URL is built and when
     * items are parsed.
     */
    public static class Builder extends MeridianRequest.Builder<List<WhitelabelPlacemark>, FacilitiesRequest, Builder> {
        private EditorKey appKey;
        private String category;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        @Override
        public FacilitiesRequest build() {
            return new FacilitiesRequest(this);
        }
    }
}
