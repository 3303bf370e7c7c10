/*
 * Holds an app's catalogue fields, parsed by fromJSONObject: identity, naming, level, place,
 * distance, features and publish state. Only "id" is required; other keys use the org.json opt
 * defaults, which are empty strings, 0, false, and NaN for a missing distance. Feature strings are
 * upper-cased and matched to App.Feature, and unknown ones are logged and skipped.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("AppInfo");

    private EditorKey appKey;
    private String domain;
    private String orgId;
    private String name;
    private String versionName;
    private int appLevel;
    private boolean standardUI;
    private String location;
    private String address;
    /**
     * fromJSONObject always overwrites this value, with NaN when "distance" is missing, so -1
     * remains only on instances built some other way.
     */
    private double distance = -1;
    /**
     * The set that getFeatures returns, so adding to or removing from either one changes the same
     * set.
     */
    private Set<App.Feature> features = new HashSet<>();
    private boolean published;
    private boolean locked;
    private boolean incomplete;
    private boolean locationSharingEnabled;

    static public AppInfo fromJSONObject(JSONObject json) throws JSONException {
        AppInfo app = new AppInfo();

        if (json.has("id")) {
            app.setAppKey(EditorKey.forApp(json.optString("id")));
        } else {
            // This exception stops App.fromJSON, so no App is produced without an id.
            throw new JSONException("Trying to retrieve AppInfo from JSON, but no id specified (" + json.toString() + ")");
        }

        app.setDomain(json.optString("domain"));
        app.setOrgId(json.optString("organization_id"));

        app.setName(json.optString("name"));
        app.setVersionName(json.optString("version_name"));
        app.setAppLevel(json.optInt("app_level"));
        app.setStandardUI(json.optBoolean("standard_ui"));

        app.setLocation(json.optString("location"));
        app.setAddress(json.optString("address"));
        app.setDistance(json.optDouble("distance"));

        // Written straight to the field because it has no setter; it is false unless the key holds
        // true.
        app.locationSharingEnabled = json.optBoolean("is_location_sharing_enabled", false);

        JSONArray featureJSONArray = json.optJSONArray("features");
        if (featureJSONArray != null) {
            for (int i=0; i < featureJSONArray.length(); i++) {
                try {
                    // "nav_kit" and "Nav_Kit" both give NAV_KIT; repeats collapse in the set;
                    // "foo" makes valueOf throw, which is logged while the loop goes on.
                    app.addFeature(App.Feature.valueOf(featureJSONArray.getString(i).toUpperCase(Locale.ENGLISH)));
                } catch (IllegalArgumentException e) {
                    LOG.e("Couldnt find feature %s", featureJSONArray.getString(i));
                }
            }
        }

        // These three flags decide App.shouldShowApp.
        app.setPublished(json.optBoolean("is_published"));
        app.setLocked(json.optBoolean("is_locked"));
        app.setIncomplete(json.optBoolean("is_incomplete"));

        return app;
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getAppLevel() {
        return appLevel;
    }

    public void setAppLevel(int appLevel) {
        this.appLevel = appLevel;
    }

    public boolean isStandardUI() {
        return standardUI;
    }

    public void setStandardUI(boolean standardUI) {
        this.standardUI = standardUI;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Set<App.Feature> getFeatures() {
        return features;
    }

    /**
     * Replaces the set, so later calls to addFeature and removeFeature change the set passed in
     * here.
     */
    public void setFeatures(Set<App.Feature> features) {
        this.features = features;
    }

    public void addFeature(App.Feature feature) {
        this.features.add(feature);
    }

    public void removeFeature(App.Feature feature) {
        this.features.remove(feature);
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isIncomplete() {
        return incomplete;
    }

    public void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Only fromJSONObject sets this value.
     */
    public boolean isLocationSharingEnabled() {
        return locationSharingEnabled;
    }

    @Override
    public String toString() {
        // Publish, lock, incomplete and location-sharing flags are left out of the text.
        return "App{" +
                "appKey='" + appKey + '\'' +
                ", domain='" + domain + '\'' +
                ", orgId='" + orgId + '\'' +
                ", name='" + name + '\'' +
                ", versionName='" + versionName + '\'' +
                ", appLevel=" + appLevel +
                ", standardUI=" + standardUI +
                ", location='" + location + '\'' +
                ", address='" + address + '\'' +
                ", distance=" + distance +
                ", features=" + features +
                '}';
    }
}
