/*
 * Fetches one asset tag of an app by its MAC address and builds a TagBeacon from the answer,
 * together with the app's key. The URL is built on each getUrl() call from the stored key and MAC.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.tags.TagBeacon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one of a location's asset tags by its MAC address.
 */
public class TagBeaconRequest extends MeridianJSONRequest<TagBeacon> {

    private final EditorKey appKey;
    private final String tagMac;

    private TagBeaconRequest(Builder builder) {
        super(builder);
        appKey = builder.appKey;
        tagMac = builder.tagMac;
    }

    @Override
    protected String getUrl() {
        // The MAC is encoded as one path segment, so its colons are escaped: "AA:BB" gives
        // /tags/AA%3ABB.
        return "/api/apps/" + Uri.encode(appKey.getId()) + "/tags/" + Uri.encode(tagMac);
    }

    @Override
    protected TagBeacon parseJSON(JSONObject json) throws JSONException {
        // The whole EditorKey, not only its id, goes to the parsed TagBeacon.
        return TagBeacon.fromJSON(json, appKey);
    }

    public static class Builder extends MeridianRequest.Builder<TagBeacon, TagBeaconRequest, Builder> {
        private EditorKey appKey;
        private String tagMac;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setTagMac(String tagMac) {
            this.tagMac = tagMac;
            return this;
        }

        @Override
        public TagBeaconRequest build() {
            return new TagBeaconRequest(this);
        }
    }
}
