/*
 * Builds a named location from JSON, with its id, name and the list of App.Feature values it
 * enables. fromJSON fills all three, skipping any feature name that matches no App.Feature
 * constant and logging it. fromSearchJSON reads only id and name and leaves features null.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location {

    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("Location");
    String id;
    String name;
    List<App.Feature> features;

    public static Location fromJSON(JSONObject jsonObject) throws JSONException {
        Location location = new Location();
        if (jsonObject.has("id"))
            location.setId(jsonObject.getString("id"));
        if (jsonObject.has("name"))
            location.setName(jsonObject.getString("name"));

        // fromJSON always sets a non-null list, which is empty when "features" is absent or no
        // entry is recognised.
        List<App.Feature> features = new ArrayList<>();
        if (jsonObject.has("features")) {
            JSONArray featuresArray = jsonObject.getJSONArray("features");
            for (int i = 0; i < featuresArray.length(); i++) {
                try {
                    // Upper-cases with Locale.ENGLISH so the match does not depend on the device
                    // locale; for example "abc" is looked up as "ABC". An unmatched name is logged
                    // and skipped without failing the whole location.
                    features.add(App.Feature.valueOf(featuresArray.getString(i).toUpperCase(Locale.ENGLISH)));
                } catch (IllegalArgumentException e) {
                    LOG.e("Couldn't find feature %s", featuresArray.getString(i).toUpperCase(Locale.ENGLISH));
                }
            }
        }
        location.setFeatures(features);

        return location;
    }

    /**
     * Leaves features null, unlike fromJSON, so callers reading getFeatures on these results must
     * handle null.
     */
    public static Location fromSearchJSON(JSONObject jsonObject) throws JSONException {
        Location location = new Location();
        if (jsonObject.has("id"))
            location.setId(jsonObject.getString("id"));
        if (jsonObject.has("name"))
            location.setName(jsonObject.getString("name"));
        return location;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<App.Feature> getFeatures() {
        return features;
    }

    public void setFeatures(List<App.Feature> features) {
        this.features = features;
    }
}
