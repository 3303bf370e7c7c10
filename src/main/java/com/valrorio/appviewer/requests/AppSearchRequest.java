/*
 * Sends an organization id and a position to the organization's apps endpoint. It parses each
 * result item with AppRequest.parse through the base class's parseResults, then keeps only the
 * apps whose shouldShowApp returns true.
 */
package com.valrorio.appviewer.requests;

import android.location.Location;
import android.net.Uri;

import com.valrorio.appviewer.app.App;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists an organization's locations, nearest to the given position first, a page at a time.
 * Locations that are locked or incomplete are left out.
 */
public class AppSearchRequest extends MeridianJSONRequest<List<App>> {

    private final String orgId;
    private final Location location;

    private AppSearchRequest(Builder builder) {
        super(builder);
        orgId = builder.orgId;
        location = builder.location;
    }

    @Override
    protected String getUrl() {
        // Latitude and longitude are appended as plain doubles, e.g. "lat=52.5&lon=13.4".
        return "/api/organizations/" + Uri.encode(orgId) + "/apps?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
    }

    @Override
    protected List<App> parseJSON(JSONObject json) throws JSONException {
        // parseResults in the base request walks the result items; each item gets the same parsing
        // as a single location fetch.
        List<App> results = parseResults(json, new ItemParser<App>() {
            @Override
            public App parse(JSONObject item) throws JSONException {
                return AppRequest.parse(item);
            }
        });
        List<App> apps = new ArrayList<>();
        for (App app : results) {
            // Filtering happens after parsing, so a page can return fewer apps than the server
            // sent.
            if (app.shouldShowApp()) {
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * Both orgId and location are read by getUrl, so set them before the request runs.
     */
    public static class Builder extends MeridianRequest.Builder<List<App>, AppSearchRequest, Builder> {
        private String orgId;
        private Location location;

        public Builder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        @Override
        public AppSearchRequest build() {
            return new AppSearchRequest(this);
        }
    }
}
