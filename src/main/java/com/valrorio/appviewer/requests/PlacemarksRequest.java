/*
 * Fetches several placemarks of one app in a single call and parses each result with the app's id.
 * Unlike the page requests, the URL is built on each getUrl() call from the stored key and list.
 * The list is held as given, not copied, so its contents when getUrl() runs decide which ids are
 * asked for.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;
import android.text.TextUtils;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches several of a location's placemarks by their ids.
 */
public class PlacemarksRequest extends MeridianJSONRequest<List<Placemark>> {

    private final EditorKey appKey;
    private final List<String> placemarkIds;

    private PlacemarksRequest(Builder builder) {
        super(builder);
        appKey = builder.appKey;
        placemarkIds = builder.placemarkIds;
    }

    @Override
    protected String getUrl() {
        // The ids are comma-joined and then encoded as one value, e.g. ["m1", "m2"] gives
        // ?ids=m1%2Cm2; an empty list gives an empty ids value.
        return "/api/apps/" + Uri.encode(appKey.getId()) + "/placemarks?ids=" + Uri.encode(TextUtils.join(",", placemarkIds));
    }

    @Override
    protected List<Placemark> parseJSON(JSONObject json) throws JSONException {
        return parseResults(json, new ItemParser<Placemark>() {
            @Override
            public Placemark parse(JSONObject item) throws JSONException {
                // Each Placemark gets the app id of this request's own appKey as it is parsed.
                return Placemark.fromJSONObject(item, appKey.getId());
            }
        });
    }

    public static class Builder extends MeridianRequest.Builder<List<Placemark>, PlacemarksRequest, Builder> {
        private EditorKey appKey;
        private List<String> placemarkIds;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPlacemarkIds(List<String> placemarkIds) {
            this.placemarkIds = placemarkIds;
            return this;
        }

        @Override
        public PlacemarksRequest build() {
            return new PlacemarksRequest(this);
        }
    }
}
