/*
 * Fetches the invites of the user the request authenticates as, by a GET to /api/sharing/invites,
 * and turns the answer into a list of Invite objects.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInvitesRequest extends LocationSharingRequest<List<Invite>> {

    private GetInvitesRequest(Builder builder) {
        super(builder, Method.GET, "/invites");

    }

    @Override
    protected List<Invite> parseJSON(JSONObject json) throws JSONException {
        // Each result item goes through Invite.fromJSON via the inherited parseResults; an item
        // without "share_url" throws JSONException.
        return parseResults(json, new ItemParser<Invite>() {
            @Override
            public Invite parse(JSONObject item) throws JSONException {
                return Invite.fromJSON(item);
            }
        });
    }

    public static class Builder extends MeridianRequest.Builder<List<Invite>, GetInvitesRequest, Builder> {

        @Override
        public GetInvitesRequest build() {
            return new GetInvitesRequest(this);
        }
    }
}
