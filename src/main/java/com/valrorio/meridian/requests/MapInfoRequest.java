/*
 * Fetches one map's metadata: the builder takes the map key, getUrl builds the path from that key
 * and its parent app key, and parseJSON turns the response into a MapInfo.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a map's metadata by its key.
 */
public class MapInfoRequest extends MeridianJSONRequest<MapInfo> {

    private final EditorKey mapKey;

    private MapInfoRequest(Builder builder) {
        super(builder);
        mapKey = builder.mapKey;
    }

    @Override
    protected String getUrl() {
        // The map key must be set before sending, since its parent gives the app id; app A and map
        // M give /api/apps/A/maps/M.
        return "/api/apps/" + mapKey.getParent().getId() + "/maps/" + mapKey.getId();
    }

    @Override
    protected MapInfo parseJSON(JSONObject json) throws JSONException {
        return MapInfo.fromJSON(json, mapKey.getParent());
    }

    public static class Builder extends MeridianRequest.Builder<MapInfo, MapInfoRequest, Builder> {
        private EditorKey mapKey;

        public Builder setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
            return this;
        }

        @Override
        public MapInfoRequest build() {
            return new MapInfoRequest(this);
        }
    }
}
