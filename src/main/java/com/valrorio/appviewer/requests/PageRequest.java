/*
 * Fetches one page by app and page id and parses it with Page.fromJSON. The URL is fixed in the
 * constructor, so Builder changes after build() have no effect. The package-private constructor
 * lets subclasses such as PageListRequest supply the ids without an EditorKey.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one of a location's pages.
 */
public class PageRequest extends MeridianJSONRequest<Page> {

    private final String url;

    private PageRequest(Builder builder) {
        // Takes the app id from the EditorKey, so appKey must be set before build() or getId()
        // throws NullPointerException.
        this(builder, builder.appKey.getId(), builder.pageId);
    }

    PageRequest(MeridianRequest.Builder<Page, ?, ?> builder, String appId, String pageId) {
        super(builder);
        // Both ids are encoded, so a slash stays inside one path segment: page "x/y" gives
        // /pages/x%2Fy.
        url = "/api/apps/" + Uri.encode(appId) + "/pages/" + Uri.encode(pageId);
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected Page parseJSON(JSONObject json) throws JSONException {
        return Page.fromJSON(json);
    }

    public static class Builder extends MeridianRequest.Builder<Page, PageRequest, Builder> {
        private EditorKey appKey;
        private String pageId;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        @Override
        public PageRequest build() {
            return new PageRequest(this);
        }
    }
}
