/*
 * Polls the tags API for one map and reports changes on the main thread. startUpdatingTags sends
 * the first request. Each response is compared with the previous list to report departed tags,
 * then the full list is reported. A response or an error then schedules the next poll on a
 * main-looper Handler, so the next poll is scheduled only after the previous one answers.
 * stopUpdatingTags clears both the scheduled poll and the pending request.
 */
package com.valrorio.meridian.tags;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the asset tags on a map: it asks the tags API for their positions every few seconds,
 * and reports the tags it found and those that left, on the main thread.
 */
public class TagStream {

    public interface Listener {
        void onTagsUpdated(List<TagBeacon> tags);
        void onTagsRemoved(List<TagBeacon> tags);
    }

    /**
     * The gap is counted from each answer, not from each send, so with a slow server polls come
     * less often than every 5 s.
     */
    static final long INTERVAL_MILLIS = 5000;

    private final EditorKey mapKey;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The list from the last response, compared with the next one to find departed tags.
     */
    private List<TagBeacon> tags = new ArrayList<>();
    private TagsRequest request;
    /**
     * Guards against a second start and ends the chain: next() schedules nothing once it is false.
     */
    private boolean updating;

    private TagStream(Builder builder) {
        mapKey = builder.mapKey;
        listener = builder.listener;
    }

    public void startUpdatingTags() {
        if (!updating) {
            updating = true;
            poll();
        }
    }

    public void stopUpdatingTags() {
        updating = false;
        handler.removeCallbacksAndMessages(null);
        // A cancelled request calls neither listener, so no later next() can restart polling.
        if (request != null) request.cancel();
    }

    private void poll() {
        request = new TagsRequest.Listeners(mapKey)
                .setListener(new MeridianRequest.Listener<List<TagBeacon>>() {
                    @Override
                    public void onResponse(List<TagBeacon> found) {
                        // Old tags missing from the new list, matched by MAC: old [A, B] and found
                        // [B, C] give removed [A], then onTagsUpdated gets [B, C].
                        List<TagBeacon> removed = new ArrayList<>(tags);
                        removed.removeAll(found);
                        tags = found;
                        // The listener is called with no null check, so the builder must be given
                        // one.
                        if (!removed.isEmpty()) listener.onTagsRemoved(removed);
                        listener.onTagsUpdated(found);
                        next();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable tr) {
                        // A failed poll keeps the previous tags and tries again after the
                        // interval.
                        next();
                    }
                })
                .build();
        request.sendRequest();
    }

    private void next() {
        if (updating) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, INTERVAL_MILLIS);
        }
    }

    /** The tags on a map, from the tags API. */
    private static class TagsRequest extends MeridianJSONRequest<List<TagBeacon>> {
        private final EditorKey mapKey;

        private TagsRequest(Listeners listeners) {
            super(listeners);
            mapKey = listeners.mapKey;
        }

        @Override
        protected Uri getBaseUri() {
            // Relative URLs resolve against the tags base URI instead of the API base URI.
            return Meridian.getShared().getTagsBaseUri();
        }

        @Override
        protected String getUrl() {
            // The map key's parent is the app key, and both ids are percent-encoded into the
            // query.
            return "/api/tags?app=" + Uri.encode(mapKey.getParent().getId()) + "&map=" + Uri.encode(mapKey.getId());
        }

        @Override
        protected List<TagBeacon> parseJSON(JSONObject json) throws JSONException {
            return parseResults(json, new ItemParser<TagBeacon>() {
                @Override
                public TagBeacon parse(JSONObject item) throws JSONException {
                    return TagBeacon.fromJSON(item, mapKey.getParent());
                }
            });
        }

        static class Listeners extends MeridianRequest.Builder<List<TagBeacon>, TagsRequest, Listeners> {
            private final EditorKey mapKey;

            Listeners(EditorKey mapKey) {
                this.mapKey = mapKey;
            }

            @Override
            public TagsRequest build() {
                return new TagsRequest(this);
            }
        }
    }

    public static class Builder {
        private EditorKey mapKey;
        private Listener listener;

        public Builder setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public TagStream build() {
            return new TagStream(this);
        }
    }
}
