/*
 * Builds a search URL with Uri.Builder in the constructor and parses the "results" array into
 * Links. The query text and the aggregate flag are always sent; one boolean filter and a page size
 * are added only when set on the Builder. Because the URL is fixed at construction, Builder
 * changes after build() have no effect.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches a location: free text over names and kinds, or a structured query such as
 * "tag_ids:(id) AND kind=assetbeacon". Facilities may come grouped by type. Hits of a kind the
 * app doesn't know are left out.
 */
public class SearchRequest extends MeridianJSONRequest<List<Link>> {

    private final Uri url;

    private SearchRequest(Builder builder) {
        super(builder);
        // The local Uri.Builder has the field's name, so the final assignment needs this.url.
        // appendQueryParameter encodes each key and value, e.g. the query "coffee shop" becomes
        // q=coffee%20shop.
        Uri.Builder url = Uri.parse("/api/apps/" + Uri.encode(builder.appKey.getId()) + "/search").buildUpon()
                .appendQueryParameter("q", builder.query)
                .appendQueryParameter("aggregate", String.valueOf(builder.aggregate));
        // Only one filter is kept, because a second filterBy call replaces the first. Its value is
        // sent as "true" or "false".
        if (builder.filterKey != null) url.appendQueryParameter(builder.filterKey, String.valueOf(builder.filterValue));
        // Zero, the default, or a negative size leaves page_size out; e.g. 20 adds &page_size=20.
        if (builder.pageSize > 0) url.appendQueryParameter("page_size", String.valueOf(builder.pageSize));
        this.url = url.build();
    }

    @Override
    protected String getUrl() {
        return url.toString();
    }

    @Override
    protected List<Link> parseJSON(JSONObject json) throws JSONException {
        // A missing "results" array makes getJSONArray throw JSONException.
        return Page.links(json.getJSONArray("results"));
    }

    public static class Builder extends MeridianRequest.Builder<List<Link>, SearchRequest, Builder> {
        private EditorKey appKey;
        private String query;
        private boolean aggregate;
        private String filterKey;
        private boolean filterValue;
        private int pageSize;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder aggregatePlacemarks(boolean aggregate) {
            this.aggregate = aggregate;
            return this;
        }

        public Builder filterBy(String key, boolean value) {
            filterKey = key;
            filterValue = value;
            return this;
        }

        public Builder setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        @Override
        public SearchRequest build() {
            return new SearchRequest(this);
        }
    }
}
