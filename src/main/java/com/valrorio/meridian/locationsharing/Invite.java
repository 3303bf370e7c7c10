package com.valrorio.meridian.locationsharing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invitation to become the current user's friend, shared as a URL.
 */
public class Invite {

    private String shareUrl;

    static Invite fromJSON(JSONObject json) throws JSONException {
        Invite invite = new Invite();
        // getString throws JSONException when share_url is absent, so every Invite has one.
        invite.shareUrl = json.getString("share_url");
        return invite;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
