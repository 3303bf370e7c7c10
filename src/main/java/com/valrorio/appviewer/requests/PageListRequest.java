/*
 * Requests a page by a plain app id string instead of an EditorKey, reusing PageRequest's URL and
 * parsing through its package-private constructor.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Fetches a list page, with its sections, by the location's id.
 */
public class PageListRequest extends PageRequest {

    private PageListRequest(Builder builder) {
        // The builder's appId and pageId go straight into the URL; e.g. "a1" and "p1" give
        // /api/apps/a1/pages/p1.
        super(builder, builder.appId, builder.pageId);
    }

    public static class Builder extends MeridianRequest.Builder<Page, PageListRequest, Builder> {
        private String appId;
        private String pageId;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        @Override
        public PageListRequest build() {
            return new PageListRequest(this);
        }
    }
}
