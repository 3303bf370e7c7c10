/*
 * Fetches several pages of one app in a single call, with the ids joined into one query value, and
 * parses each result item into a Page. The URL is fixed in the constructor, so appKey must be set
 * on the Builder before build() and later Builder changes have no effect.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;
import android.text.TextUtils;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches several of a location's pages by their ids.
 */
public class PagesRequest extends MeridianJSONRequest<List<Page>> {

    private final String url;

    private PagesRequest(Builder builder) {
        super(builder);
        // The ids are comma-joined and then encoded as one value, so the comma is escaped too:
        // {"p1", "p2"} gives ?ids=p1%2Cp2.
        url = "/api/apps/" + Uri.encode(builder.appKey.getId()) + "/pages?ids=" + Uri.encode(TextUtils.join(",", builder.pageIds));
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected List<Page> parseJSON(JSONObject json) throws JSONException {
        // The parser gets one result item at a time and only maps that item's JSON with
        // Page.fromJSON.
        return parseResults(json, new ItemParser<Page>() {
            @Override
            public Page parse(JSONObject item) throws JSONException {
                return Page.fromJSON(item);
            }
        });
    }

    public static class Builder extends MeridianRequest.Builder<List<Page>, PagesRequest, Builder> {
        private EditorKey appKey;
        private String[] pageIds;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPagesIds(String[] pageIds) {
            this.pageIds = pageIds;
            return this;
        }

        @Override
        public PagesRequest build() {
            return new PagesRequest(this);
        }
    }
}
