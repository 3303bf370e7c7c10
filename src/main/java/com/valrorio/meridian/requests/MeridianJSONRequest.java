package com.valrorio.meridian.requests;

import com.android.volley.NetworkResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose response is a JSON object. A response holding a "next" URL is a page of a
 * longer list: with a PageListener each page is delivered and the next one fetched, with a plain
 * Listener only the first page is.
 */
public abstract class MeridianJSONRequest<T> extends MeridianRequest<T> {

    private volatile String nextUrl;

    protected MeridianJSONRequest(Builder<T, ?, ?> builder) {
        super(builder);
    }

    protected abstract T parseJSON(JSONObject json) throws JSONException;

    protected interface ItemParser<I> {
        I parse(JSONObject item) throws JSONException;
    }

    /** The items of the response's "results" list, each parsed. */
    protected static <I> List<I> parseResults(JSONObject json, ItemParser<I> parser) throws JSONException {
        List<I> items = new ArrayList<>();
        // A response without "results" throws here, and send turns that into a ParseError for the
        // error listener.
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            items.add(parser.parse(results.getJSONObject(i)));
        }
        return items;
    }

    @Override
    protected T parseResponse(NetworkResponse response) throws JSONException {
        JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
        // A missing "next" and a JSON null both mean this is the last page. Set on the network
        // thread, read on the main thread, hence volatile.
        nextUrl = json.has("next") && !json.isNull("next") ? json.getString("next") : null;
        return parseJSON(json);
    }

    @Override
    protected void deliverResponse(T response) {
        // Each page but the last goes straight to onResponse and the next page is fetched; the
        // last falls through to super, which adds onComplete. A plain Listener gets the first page
        // only.
        if (nextUrl != null && getListener() instanceof PageListener) {
            getListener().onResponse(response);
            send(nextUrl);
        } else {
            super.deliverResponse(response);
        }
    }
}
