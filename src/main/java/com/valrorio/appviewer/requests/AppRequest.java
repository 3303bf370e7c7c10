/*
 * Fetches a location by its key or its domain and turns the response into an App through the
 * static parse method, which AppSearchRequest also calls for each search result. parse lets
 * App.fromJSON build the app, then adds its maps, tied to the app's own key, and its facilities.
 * The Builder collects the key or the domain, and getUrl picks the path from whichever is set.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a location by its key or its domain, with its maps and facilities.
 */
public class AppRequest extends MeridianJSONRequest<App> {

    private final EditorKey appKey;
    private final String domain;

    private AppRequest(Builder builder) {
        super(builder);
        appKey = builder.appKey;
        domain = builder.domain;
    }

    @Override
    protected String getUrl() {
        // The key wins when both are set; a key id "a b" gives "/api/apps/a%20b", while with only
        // a domain the encoded domain goes into the query string.
        return appKey != null ? "/api/apps/" + Uri.encode(appKey.getId()) : "/api/apps?domain=" + Uri.encode(domain);
    }

    @Override
    protected App parseJSON(JSONObject json) throws JSONException {
        return parse(json);
    }

    /** The app with the maps and facilities that its JSON lists. */
    public static App parse(JSONObject json) throws JSONException {
        App app = App.fromJSON(json);
        // When App.fromJSON returns null, no maps or facilities are read and null goes back to the
        // caller.
        if (app != null) {
            List<MapInfo> maps = new ArrayList<>();
            JSONArray mapsJSON = json.optJSONArray("maps");
            for (int i = 0; mapsJSON != null && i < mapsJSON.length(); i++) {
                // Each map is tied to the parsed app's key, not to the key the request was built
                // with, so a fetch by domain still gets keyed maps.
                maps.add(MapInfo.fromJSON(mapsJSON.getJSONObject(i), app.getAppInfo().getAppKey()));
            }
            // setMaps and setFacilities always receive a list, empty when the JSON array is
            // absent.
            app.setMaps(maps);
            List<Facility> facilities = new ArrayList<>();
            JSONArray facilitiesJSON = json.optJSONArray("facilities");
            for (int i = 0; facilitiesJSON != null && i < facilitiesJSON.length(); i++) {
                facilities.add(Facility.fromJSON(facilitiesJSON.getJSONObject(i)));
            }
            app.setFacilities(facilities);
        }
        return app;
    }

    /**
     * Set appKey or domain before build; getUrl uses the key whenever it is non-null and otherwise
     * the domain.
     */
    public static class Builder extends MeridianRequest.Builder<App, AppRequest, Builder> {
        private EditorKey appKey;
        private String domain;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        @Override
        public AppRequest build() {
            return new AppRequest(this);
        }
    }
}
