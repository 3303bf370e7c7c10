/*
 * Asks the server for routes between a source and a destination under one app and reports the
 * outcome through a DirectionsRequestListener. A Builder collects the app key, endpoints,
 * transport type and reroute flag; calculate wraps them in a private RouteRequest that POSTs them
 * as JSON and parses the answer into Routes of RouteSteps. The Directions object holds the Builder
 * itself, so setters called after build() still change what the next calculate sends, and it keeps
 * the in-flight request so cancel can stop it.
 */
package com.valrorio.meridian.maps.directions;

import android.net.Uri;

import com.android.volley.Request.Method;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a route between a source and a destination in a location.
 */
public class Directions {

    public interface DirectionsRequestListener {
        void onDirectionsRequestStart();
        void onDirectionsRequestComplete(DirectionsResponse response);
        void onDirectionsRequestError(Throwable tr);
        void onDirectionsRequestCanceled();
    }

    private final Builder builder;
    private RouteRequest request;

    private Directions(Builder builder) {
        this.builder = builder;
    }

    public DirectionsDestination getDestination() {
        return builder.destination;
    }

    public void calculate() {
        // The start callback fires before the request is built or sent.
        if (builder.listener != null) builder.listener.onDirectionsRequestStart();
        // The listener is read once into a final local for the anonymous callbacks, so a later
        // setListener on the builder does not redirect this request's results.
        final DirectionsRequestListener listener = builder.listener;
        request = new RouteRequest.Listeners(builder)
                .setListener(new MeridianRequest.Listener<DirectionsResponse>() {
                    @Override
                    public void onResponse(DirectionsResponse response) {
                        if (listener != null) listener.onDirectionsRequestComplete(response);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable tr) {
                        if (listener != null) listener.onDirectionsRequestError(tr);
                    }
                })
                .build();
        request.sendRequest();
    }

    public void cancel() {
        // Cancelling clears the request, so a second cancel, or one before calculate, does nothing
        // and fires no callback.
        if (request != null) {
            request.cancel();
            request = null;
            if (builder.listener != null) builder.listener.onDirectionsRequestCanceled();
        }
    }

    static JSONObject endpoint(EditorKey mapKey, float x, float y, EditorKey placemarkKey) throws JSONException {
        JSONObject json = new JSONObject().put("map_id", mapKey.getId());
        // A placemark key replaces the point: map "m" with placemark "p" gives
        // {"map_id":"m","placemark_id":"p"}; without one, x and y are written instead.
        return placemarkKey != null ? json.put("placemark_id", placemarkKey.getId()) : json.put("x", x).put("y", y);
    }

    /** POSTs the source and destination and reads the routes. */
    private static class RouteRequest extends MeridianJSONRequest<DirectionsResponse> {
        private final Directions.Builder builder;

        private RouteRequest(Listeners listeners) {
            super(listeners);
            // The route request reads the app key, endpoints and options from the Directions
            // builder when the URL and body are produced.
            builder = listeners.directions;
        }

        /** The request's listeners, around the directions' own. */
        static class Listeners extends MeridianRequest.Builder<DirectionsResponse, RouteRequest, Listeners> {
            private final Directions.Builder directions;

            Listeners(Directions.Builder directions) {
                this.directions = directions;
            }

            @Override
            public RouteRequest build() {
                return new RouteRequest(this);
            }
        }

        @Override
        protected String getUrl() {
            // Uri.encode percent-encodes the app id so it stays one path segment.
            return "/api/apps/" + Uri.encode(builder.appKey.getId()) + "/directions";
        }

        @Override
        protected int getMethod() {
            return Method.POST;
        }

        @Override
        protected byte[] getBody() {
            try {
                // Locale.ENGLISH keeps lower-casing independent of the device language, so WALKING
                // is always sent as "walking"; a JSONException while building the body becomes
                // IllegalStateException.
                return new JSONObject()
                        .put("source", builder.source.toJSON())
                        .put("destination", builder.destination.toJSON())
                        .put("transport", builder.transportType.name().toLowerCase(Locale.ENGLISH))
                        .put("reroute", builder.reroute)
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected DirectionsResponse parseJSON(JSONObject json) throws JSONException {
            List<Route> routes = new ArrayList<>();
            JSONArray routesJSON = json.getJSONArray("routes");
            for (int r = 0; r < routesJSON.length(); r++) {
                List<RouteStep> steps = new ArrayList<>();
                JSONArray stepsJSON = routesJSON.getJSONObject(r).getJSONArray("steps");
                for (int s = 0; s < stepsJSON.length(); s++) {
                    JSONObject step = stepsJSON.getJSONObject(s);
                    JSONArray path = step.getJSONArray("path");
                    float[] points = new float[path.length()];
                    // Each step's "path" is flattened into one float array in answer order; a path
                    // [1.5, 2, 3, 4.5] gives four floats, each narrowed from double.
                    for (int i = 0; i < points.length; i++) points[i] = (float) path.getDouble(i);
                    // Step map keys combine the step's "map_id" with the request's app key; a
                    // missing "map_id" or "description" throws JSONException.
                    steps.add(new RouteStep(EditorKey.forMap(step.getString("map_id"), builder.appKey), step.getString("description"), points));
                }
                routes.add(new Route(steps));
            }
            return new DirectionsResponse(routes);
        }
    }

    public static class Builder {
        private EditorKey appKey;
        private DirectionsDestination destination;
        private DirectionsSource source;
        private DirectionsRequestListener listener;
        /**
         * Walking unless set; reroute defaults to false.
         */
        private TransportType transportType = TransportType.WALKING;
        private boolean reroute;

        public Builder() {}

        /**
         * Copies each setting of an existing Directions, listener included; the endpoint objects
         * are shared, not cloned.
         */
        public Builder(Directions directions) {
            Builder other = directions.builder;
            appKey = other.appKey;
            destination = other.destination;
            source = other.source;
            listener = other.listener;
            transportType = other.transportType;
            reroute = other.reroute;
        }

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setDestination(DirectionsDestination destination) {
            this.destination = destination;
            return this;
        }

        public Builder setSource(DirectionsSource source) {
            this.source = source;
            return this;
        }

        public Builder setListener(DirectionsRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTransportType(TransportType transportType) {
            this.transportType = transportType;
            return this;
        }

        public Builder setReroute(boolean reroute) {
            this.reroute = reroute;
            return this;
        }

        public Directions build() {
            return new Directions(this);
        }
    }
}
