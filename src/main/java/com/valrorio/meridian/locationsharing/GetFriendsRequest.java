/*
 * Builds a GET of the current user's friends and parses the reply into a list of Friend objects.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFriendsRequest extends LocationSharingRequest<List<Friend>> {

    private GetFriendsRequest(Builder builder) {
        super(builder, Method.GET, "/friends");

    }

    @Override
    protected List<Friend> parseJSON(JSONObject json) throws JSONException {
        // The inherited parseResults builds the list, turning each item object into a Friend
        // through this parser. An item without "key" makes the parse throw.
        return parseResults(json, new ItemParser<Friend>() {
            @Override
            public Friend parse(JSONObject item) throws JSONException {
                return Friend.fromJSON(item);
            }
        });
    }

    public static class Builder extends MeridianRequest.Builder<List<Friend>, GetFriendsRequest, Builder> {

        @Override
        public GetFriendsRequest build() {
            return new GetFriendsRequest(this);
        }
    }
}
