/*
 * Wraps a backend call in a Volley request. sendRequest passes getUrl to send, which resolves it
 * against the base URI, builds a Volley request and adds it to one process-wide queue. That
 * request's method, headers, body, parsing and delivery all call back into this object's
 * overridable methods. parseResponse runs on a network thread; any exception it throws becomes a
 * ParseError for the error listener, while a parsed value reaches deliverResponse and then the
 * listener. Subclasses supply the URL and parsing, and the Builder supplies the listeners.
 */
package com.valrorio.meridian.requests;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.valrorio.meridian.Meridian;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the backend, sent through Volley. Listeners are called on the main thread, and not
 * at all once the request is cancelled. The error listener receives the VolleyError, and it may
 * be left unset.
 */
public abstract class MeridianRequest<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    /** Receives one onResponse a page, then onComplete after the last page. */
    public interface PageListener<T> extends Listener<T> {
        void onComplete();
    }

    public interface ErrorListener {
        void onError(Throwable tr);
    }

    /**
     * Created on first use by queue(), shared by every request, and backed by no cache.
     */
    private static RequestQueue queue;

    private final Listener<T> listener;
    private final ErrorListener errorListener;
    /**
     * The latest Volley request sent; send replaces it, so cancel reaches only the request most
     * recently sent.
     */
    private Request<T> request;

    protected MeridianRequest(Builder<T, ?, ?> builder) {
        listener = builder.listener;
        errorListener = builder.errorListener;
    }

    /** The path under the base URI, with its query, or an absolute URL. */
    protected abstract String getUrl();

    /** Parses the response body; runs on a network thread. */
    protected abstract T parseResponse(NetworkResponse response) throws Exception;

    protected int getMethod() {
        return Request.Method.GET;
    }

    protected Map<String, String> getHeaders() {
        return new HashMap<>();
    }

    protected byte[] getBody() {
        return null;
    }

    protected String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    protected Uri getBaseUri() {
        return Meridian.getShared().getAPIBaseUri();
    }

    protected Listener<T> getListener() {
        return listener;
    }

    /** Called on the main thread with the parsed response. */
    protected void deliverResponse(T response) {
        // With a PageListener, onComplete follows the response, so a single-page result still ends
        // with onComplete.
        if (listener != null) {
            listener.onResponse(response);
            if (listener instanceof PageListener) {
                ((PageListener<T>) listener).onComplete();
            }
        }
    }

    public void sendRequest() {
        send(getUrl());
    }

    /**
     * Does nothing before the first send; once cancelled, Volley calls neither listener.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }

    protected void send(String url) {
        // A URL with a scheme, such as a next-page URL, is used as is; a relative path is prefixed
        // with the base URI after its trailing slashes are removed, so a base ending in "/" plus
        // "/api/x" yields one slash between them.
        if (Uri.parse(url).getScheme() == null) {
            url = getBaseUri().toString().replaceAll("/+$", "") + url;
        }
        request = new Request<T>(getMethod(), url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.onError(error);
                }
            }
        }) {
            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(parseResponse(response), null);
                } catch (Exception e) {
                    // Any parsing failure, including a JSONException, becomes a ParseError and
                    // goes to the error listener instead of the listener.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T response) {
                MeridianRequest.this.deliverResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                return MeridianRequest.this.getHeaders();
            }

            @Override
            public byte[] getBody() {
                return MeridianRequest.this.getBody();
            }

            @Override
            public String getBodyContentType() {
                return MeridianRequest.this.getBodyContentType();
            }
        };
        // Responses are never cached: the queue uses NoCache and the request opts out too.
        request.setShouldCache(false);
        queue().add(request);
    }

    /**
     * Synchronized so that concurrent first calls create and start only one queue.
     */
    private static synchronized RequestQueue queue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    /**
     * Request-specific setters come first; setListener, setErrorListener and build keep the
     * concrete builder and request types.
     */
    public abstract static class Builder<T, R extends MeridianRequest<T>, B extends Builder<T, R, B>> {
        private Listener<T> listener;
        private ErrorListener errorListener;

        public B setListener(Listener<T> listener) {
            this.listener = listener;
            return self();
        }

        public B setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return self();
        }

        /**
         * The unchecked cast holds as long as each subclass passes itself as B, as
         * MapInfoRequest.Builder does.
         */
        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        public abstract R build();
    }
}
