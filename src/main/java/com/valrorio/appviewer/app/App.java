/*
 * Holds one app's parsed configuration (info, organization, theme and featured home page) plus
 * maps and facilities that callers set later, and answers feature questions from it. fromJSON
 * builds it from the app JSON and, as a side effect, feeds any computed_sku block into the shared
 * Sku instance. The map and facility getters return null whenever the shared Meridian instance
 * reports maps hidden, whatever was set. isTagTrackingEnabled and shouldShowApp read appInfo
 * without a null check, so they need an App built by fromJSON or given an AppInfo.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.maps.MapInfo;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class App {
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("App");

    /**
     * Set by fromJSON; the methods that use it dereference it directly.
     */
    private AppInfo appInfo;
    private Organization organization;
    private AppTheme appTheme;
    private AppFeatured appFeatured;
    /**
     * Not filled by fromJSON; only setMaps and setFacilities supply maps and facilities.
     */
    private List<MapInfo> maps;
    private List<Facility> facilities;
    /**
     * The raw JSON the app was parsed from, stored before any field is read.
     */
    private JSONObject appJSONObject;

    /**
     * AppInfo fills its feature set by upper-casing each string in the "features" array and
     * matching it to these names.
     */
    public enum Feature {
        ASSET_TRACKING,
        APP_MAKER,
        APPLE_LOCATION,
        BEACONS,
        BLU_DOT_KIT,
        DEMO,
        LEGACY_PLACEMARKS,
        LEGACY_ROUTING,
        LOCATION_SHARING,
        NAV_KIT,
        NEW_SDK,
        REPORTS,
        TRIAL,
        ZONES
    }


    /**
     * Returns null for null JSON. Throws if AppInfo finds no "id". Without a "featured" section the
     * home page is the CLASSIC dummy.
     */
    public static App fromJSON(JSONObject json) throws JSONException {
        App app = null;
        
        if (json != null) {
            LOG.d("Got this JSON for an app object: %s", json.toString());

            app = new App();

            app.setAppJSONObject(json);

            AppInfo appInfo = AppInfo.fromJSONObject(json);
            app.setAppInfo(appInfo);
            // This changes state held by Sku, not a field of this App, so the effect lasts beyond
            // this object.
            if (json.has("computed_sku")) {
                Sku.getShared().processJSONObject(json.getJSONObject("computed_sku"));
            }

            // Null when the JSON has no "organization"; isLocationSharingEnabled and
            // isAccountEnabled check for that.
            Organization organization = organizationFromJSON(json);
            app.setOrganization(organization);

            AppTheme appTheme = appThemeFromJSON(json);
            app.setAppTheme(appTheme);

            AppFeatured appFeatured = json.has("featured") ? AppFeatured.fromJSON(json.getJSONObject("featured")) : AppFeatured.dummy();
            app.setAppFeatured(appFeatured);

            LOG.d("GOT THIS APP: %s", app);
        }

        return app;
    }

    /**
     * A top-level "theme" takes precedence over properties.theme; with neither present, the theme
     * is an empty one, since every screen reads it.
     */
    private static AppTheme appThemeFromJSON(JSONObject json) throws JSONException {
        // Built from an empty object first so that this default stands when neither branch below
        // matches.
        AppTheme appTheme = AppTheme.fromJSON(new JSONObject());
        if (json.has("theme")) {
            JSONObject themeObj = json.getJSONObject("theme");
            appTheme = AppTheme.fromJSON(themeObj);
        } else if (json.has("properties") && json.getJSONObject("properties").has("theme")) {
            JSONObject themeObj = json.getJSONObject("properties").getJSONObject("theme");
            appTheme = AppTheme.fromJSON(themeObj);
        }

        return appTheme;
    }

    private static Organization organizationFromJSON(JSONObject json) throws JSONException {
        // Stays null when "organization" is absent.
        Organization organization = null;
        if (json.has("organization")) {
            JSONObject organizationJSON = json.getJSONObject("organization");
            organization = Organization.fromJSON(organizationJSON);
        }
        return organization;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }

    public void setAppTheme(AppTheme appTheme) {
        this.appTheme = appTheme;
    }

    public AppFeatured getAppFeatured() {
        return appFeatured;
    }

    public void setAppFeatured(AppFeatured appFeatured) {
        this.appFeatured = appFeatured;
    }

    public List<MapInfo> getMaps() {

        // With maps hidden, callers get null even if a list was set.
        if (Meridian.getShared().showMaps()) {
            return maps;
        } else {
            return null;
        }
    }

    public void setMaps(List<MapInfo> maps) {
        this.maps = maps;
    }

    public JSONObject getAppJSONObject() {
        return appJSONObject;
    }

    public void setAppJSONObject(JSONObject appJSONObject) {
        this.appJSONObject = appJSONObject;
    }

    /**
     * Returns the first map flagged as default, so for [A, B(default), C(default)] it returns B;
     * it returns null when maps are hidden, unset, empty or none is flagged.
     */
    public MapInfo getDefaultMap() {

        if (Meridian.getShared().showMaps() && maps != null && !maps.isEmpty()) {
            Iterator<MapInfo> iterator = maps.iterator();
            while (iterator.hasNext()) {
                MapInfo map = iterator.next();
                if (map.isDefaultMap()) {
                    return map;
                }
            }
        }

        return null;
    }

    public List<Facility> getFacilities() {

        // Gated on showMaps in the same way as getMaps.
        if (Meridian.getShared().showMaps()) {
            return facilities;
        } else {
            return null;
        }
    }

    public void setFacilities(List<Facility> facilities) {
        this.facilities = facilities;
    }

    /**
     * Needs an organization, sharing enabled on either the organization or the app, and both maps
     * and the blue dot shown; for example, sharing off for the organization but on for the app,
     * with maps and blue dot shown, gives true. A null organization returns false before appInfo
     * is read.
     */
    public boolean isLocationSharingEnabled() {
        return organization != null
                && (organization.isLocationSharingEnabled() || appInfo.isLocationSharingEnabled())
                && Meridian.getShared().showMaps()
                && Meridian.getShared().showBlueDot();
    }


    public boolean isTagTrackingEnabled() {
        return appInfo.getFeatures().contains(Feature.ASSET_TRACKING);
    }

    /**
     * False when there is no organization.
     */
    public boolean isAccountEnabled() {
        return organization != null && organization.isAccountEnabled();
    }

    /**
     * An app is shown only when it is published and neither locked nor incomplete.
     */
    public boolean shouldShowApp() {
        return !appInfo.isIncomplete()
                && !appInfo.isLocked()
                && appInfo.isPublished();
    }

    @Override
    public String toString() {
        // The raw app JSON is left out of the text.
        return "App{" +
                "appInfo=" + appInfo +
                ", organization=" + organization +
                ", appTheme=" + appTheme +
                ", appFeatured=" + appFeatured +
                ", maps=" + maps +
                ", facilities=" + facilities +
                '}';
    }
}
