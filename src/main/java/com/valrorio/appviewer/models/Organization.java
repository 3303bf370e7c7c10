/*
 * Holds an organization's account flags and login service URLs, read once from JSON by fromJSON.
 * The class has no setters, so its values stay as parsed and are exposed only through getters.
 */
package com.valrorio.appviewer.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The organization that owns a location: its account settings and the URLs of its login service.
 */
public class Organization {

    private String id;
    private String name;
    private boolean accountEnabled;
    private boolean locationSharingEnabled;
    private boolean loginRequired;
    private String loginURL;
    private String loginText;
    private String loginNameLabel;
    private String createAccountURL;
    private String forgotPasswordURL;
    private String userInfoURL;

    public static Organization fromJSON(JSONObject json) throws JSONException {
        Organization organization = new Organization();
        // "id" is required: without it getString throws and the whole organization fails to parse.
        organization.id = json.getString("id");
        organization.name = json.optString("name");
        // Each flag defaults to false when its key is absent, so accounts, location sharing and
        // required login are all off unless the JSON turns them on.
        organization.accountEnabled = json.optBoolean("is_account_enabled");
        organization.locationSharingEnabled = json.optBoolean("is_location_sharing_enabled");
        organization.loginRequired = json.optBoolean("is_login_required");
        // Absent text and URL fields become empty strings rather than null, so callers test for
        // emptiness, not null.
        organization.loginURL = json.optString("login_url");
        organization.loginText = json.optString("login_text");
        organization.loginNameLabel = json.optString("login_name_label");
        organization.createAccountURL = json.optString("create_account_url");
        organization.forgotPasswordURL = json.optString("forgot_password_url");
        organization.userInfoURL = json.optString("user_info_url");
        return organization;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public boolean isLocationSharingEnabled() {
        return locationSharingEnabled;
    }

    /** Whether its locations show nothing before the user logs in. */
    public boolean isLoginRequired() {
        return loginRequired;
    }

    public String getLoginURL() {
        return loginURL;
    }

    public String getLoginText() {
        return loginText;
    }

    public String getLoginNameLabel() {
        return loginNameLabel;
    }

    public String getCreateAccountURL() {
        return createAccountURL;
    }

    public String getForgotPasswordURL() {
        return forgotPasswordURL;
    }

    public String getUserInfoURL() {
        return userInfoURL;
    }

    @Override
    public String toString() {
        // Only id and name are shown, e.g. "Organization{abc, City Zoo}".
        return "Organization{" + id + ", " + name + "}";
    }
}
