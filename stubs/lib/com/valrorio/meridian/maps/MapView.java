package com.valrorio.meridian.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.requests.MapInfoRequest;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the SDK's map renderer (OpenGL), which this machine can't run. It loads the map's
 * info and placemarks through the SDK's requests and shows each marker as a small labelled view
 * at its point; a tapped marker shows a callout with a directions action, and a route shows its
 * steps as text, with a switch to accessible paths, and asks for a new route when the device's
 * position leaves it; it passes on the device's compass heading. It calls its listeners in the
 * order the real view does.
 */
public class MapView extends FrameLayout {

    public static class OpenGLNotSupportedException extends RuntimeException {}

    public interface MapEventListener {
        void onMapLoadStart();
        void onMapLoadFinish();
        void onPlacemarksLoadFinish();
        void onMapRenderFinish();
        void onMapLoadFail(Throwable tr);
        void onMapTransformChange(Matrix transform);
        boolean onLocationButtonClick();
        void onLocationUpdated(MeridianLocation location);
        void onOrientationUpdated(MeridianOrientation orientation);
    }

    public interface MarkerEventListener {
        boolean onMarkerSelect(Marker marker);
        boolean onMarkerDeselect(Marker marker);
        Marker markerForPlacemark(Placemark placemark);
        boolean onCalloutClick(Marker marker);
    }

    public interface DirectionsEventListener {
        boolean onDirectionsClick(Marker marker);
        boolean onDirectionsStart();
        boolean onRouteStepIndexChange(int index);
        boolean onDirectionsError(Throwable tr);
        boolean onDirectionsClosed();
        void onUseAccessiblePathsChange();
        void onDirectionsReroute();
    }

    /** The level picker: the location's maps, with the friends on each. */
    public class LevelPickerControl {
        private Map<EditorKey, List<Friend>> friends = new LinkedHashMap<>();

        public void showFriends(Map<EditorKey, List<Friend>> friends) {
            this.friends = friends;
        }
    }

    private static final float SCALE = 0.5f;
    private static final String ACCESSIBLE_PATHS = "meridian_accessible_paths";

    private MapEventListener mapListener;
    private MarkerEventListener markerListener;
    private DirectionsEventListener directionsListener;
    private EditorKey appKey;
    private EditorKey mapKey;
    private MapInfo mapInfo;
    private MapOptions options = MapOptions.getDefaultOptions();
    private boolean showsUserLocation;
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Marker, TextView> markerViews = new LinkedHashMap<>();
    private Route route;
    private int routeStepIndex;
    private final LevelPickerControl levelPicker = new LevelPickerControl();
    private MeridianRequest<?> loading;
    private MeridianLocationManager positionWatcher;

    private final TextView label;
    private final TextView banner;
    private final FrameLayout canvas;
    private final LinearLayout panel;
    private final TextView panelText;
    private final LinearLayout panelButtons;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(236, 236, 230));
        canvas = new FrameLayout(context);
        addView(canvas, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        label = text(context, 14, Color.DKGRAY);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        banner = text(context, 14, Color.WHITE);
        banner.setBackgroundColor(Color.rgb(198, 40, 40));
        banner.setVisibility(GONE);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setVisibility(GONE);
        panelText = text(context, 15, Color.BLACK);
        panelButtons = new LinearLayout(context);
        panel.addView(panelText);
        panel.addView(panelButtons);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static TextView text(Context context, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(16, 8, 16, 8);
        return view;
    }

    private Button button(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        panelButtons.addView(button);
        return button;
    }

    // Configuration

    public void setMapEventListener(MapEventListener listener) { mapListener = listener; }
    public void setMarkerEventListener(MarkerEventListener listener) { markerListener = listener; }
    public void setDirectionsEventListener(DirectionsEventListener listener) { directionsListener = listener; }
    public void setAppKey(EditorKey appKey) { this.appKey = appKey; }
    public EditorKey getAppKey() { return appKey; }
    public EditorKey getMapKey() { return mapKey; }
    public MapInfo getMapInfo() { return mapInfo; }
    public MapOptions getOptions() { return new MapOptions(options); }
    public LevelPickerControl getLevelPickerControl() { return levelPicker; }
    public Iterable<? extends Marker> getAllMarkers() { return new ArrayList<>(markers); }
    public Route getRoute() { return route; }
    public int getRouteStepIndex() { return routeStepIndex; }

    public void setOptions(MapOptions options) {
        this.options = new MapOptions(options);
        label.setVisibility(options.HIDE_MAP_LABEL ? GONE : VISIBLE);
    }

    public void setShowsUserLocation(boolean showsUserLocation) {
        this.showsUserLocation = showsUserLocation;
    }

    /** Whether routes should use accessible paths, as the user chose. */
    public static boolean isAccessible(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ACCESSIBLE_PATHS, false);
    }

    public void onResume() {
        if (showsUserLocation && mapKey != null) showUserLocation();
        MeridianLocationManager.addOrientationListener(compass);
    }

    public void onPause() {
        MeridianLocationManager.removeOrientationListener(compass);
    }

    private final MeridianLocationManager.OrientationListener compass = orientation -> {
        if (mapListener != null) mapListener.onOrientationUpdated(orientation);
    };

    public Matrix getCurrentScreenToMapTransform() {
        Matrix matrix = new Matrix();
        matrix.setScale(1 / density(), 1 / density());
        return matrix;
    }

    public void scrollToRect(RectF rect, boolean animated) {}

    public void showBannerMessage(String message) {
        banner.setText(message);
        banner.setVisibility(VISIBLE);
    }

    public void hideBannerMessage(String message) {
        banner.setVisibility(GONE);
    }

    private float density() {
        return getResources().getDisplayMetrics().density * SCALE;
    }

    // Loading

    /** Loads the map, then its placemarks: onMapLoadStart, onMapLoadFinish or onMapLoadFail, onPlacemarksLoadFinish, onMapRenderFinish. */
    public void setMapKey(final EditorKey mapKey) {
        this.mapKey = mapKey;
        mapInfo = null;
        for (Marker marker : new ArrayList<>(markers)) remove(marker);
        label.setText(null);
        if (loading != null) loading.cancel();
        if (mapListener != null) mapListener.onMapLoadStart();
        loading = new MapInfoRequest.Builder().setMapKey(mapKey)
                .setListener(info -> {
                    if (info.isInvalid()) {
                        fail(new IllegalStateException("The map " + mapKey + " has no image"));
                        return;
                    }
                    mapInfo = info;
                    label.setText(info.getGroupName() + " · " + info.getName());
                    if (mapListener != null) mapListener.onMapLoadFinish();
                    loadPlacemarks();
                })
                .setErrorListener(this::fail).build();
        loading.sendRequest();
    }

    private void fail(Throwable tr) {
        if (mapListener != null) mapListener.onMapLoadFail(tr);
    }

    private void loadPlacemarks() {
        loading = new MapPlacemarksRequest.Listeners(mapKey)
                .setListener(placemarks -> {
                    for (Placemark placemark : placemarks) {
                        Marker marker = markerListener != null ? markerListener.markerForPlacemark(placemark) : null;
                        if (marker == null && PlacemarkMarker.isDrawable(getContext(), placemark)) {
                            marker = new PlacemarkMarker.Builder(getContext(), placemark).build();
                        }
                        if (marker != null) add(marker);
                    }
                    if (showsUserLocation) showUserLocation();
                    if (mapListener != null) {
                        mapListener.onPlacemarksLoadFinish();
                        mapListener.onMapRenderFinish();
                    }
                })
                .setErrorListener(this::fail).build();
        loading.sendRequest();
    }

    // Markers

    public void commitTransaction(Transaction transaction) {
        for (Marker marker : transaction.getMarkers()) {
            if (transaction.getType() == Transaction.Type.REMOVE) {
                remove(marker);
            } else if (!markers.contains(marker)) {
                add(marker);
            } else {
                refresh(marker);
            }
        }
    }

    private void add(final Marker marker) {
        markers.add(marker);
        marker.mapView = this;
        TextView view = text(getContext(), 12, options.ACCENT_COLOR);
        view.setOnClickListener(v -> onMarkerClick(marker));
        markerViews.put(marker, view);
        canvas.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        refresh(marker);
    }

    private void remove(Marker marker) {
        markers.remove(marker);
        marker.mapView = null;
        View view = markerViews.remove(marker);
        if (view != null) canvas.removeView(view);
    }

    /** Places and labels a marker's view. */
    void refresh(Marker marker) {
        TextView view = markerViews.get(marker);
        if (view != null) {
            view.setText("● " + (marker.getName() != null ? marker.getName() : ""));
            view.setTranslationX(marker.getPosition()[0] * density());
            view.setTranslationY(marker.getPosition()[1] * density() + 40 * getResources().getDisplayMetrics().density);
        }
    }

    /** Selects a marker: its callout shows unless the listener takes the selection. */
    public void onMarkerClick(final Marker marker) {
        if (markerListener != null && markerListener.onMarkerSelect(marker)) {
            return;
        }
        panelButtons.removeAllViews();
        String details = marker.getCalloutDetails();
        panelText.setText(marker.getName() + (details != null ? "\n" + details : ""));
        panelText.setOnClickListener(v -> {
            if (markerListener != null) markerListener.onCalloutClick(marker);
        });
        button("Directions", v -> {
            if (directionsListener != null) directionsListener.onDirectionsClick(marker);
        });
        button("Close", v -> {
            panel.setVisibility(GONE);
            if (markerListener != null) markerListener.onMarkerDeselect(marker);
        });
        panel.setVisibility(VISIBLE);
    }

    /** Centres the map on a position; this stand-in doesn't scroll. */
    public void updateForLocation(MeridianLocation location) {}

    /** Shows the device's position, as the positioning engine reports it, as a marker. */
    private void showUserLocation() {
        for (Marker marker : new ArrayList<>(markers)) {
            if (marker instanceof UserMarker) remove(marker);
        }
        MeridianLocation location = MeridianLocationManager.currentLocation(appKey);
        if (location != null && location.getMapKey().equals(mapKey)) {
            add(new UserMarker(location));
            if (mapListener != null) mapListener.onLocationUpdated(location);
        }
    }

    private static class UserMarker extends Marker {
        UserMarker(MeridianLocation location) {
            super(location.getPoint().x, location.getPoint().y);
            setName("You are here");
        }
    }

    /** The picker of the location's maps. */
    public void expandPicker() {
        new MapsRequest.Listeners(appKey).setListener(maps -> {
            String[] names = new String[maps.size()];
            for (int i = 0; i < names.length; i++) {
                List<Friend> friends = levelPicker.friends.get(maps.get(i).getKey());
                names[i] = maps.get(i).getGroupName() + " · " + maps.get(i).getName() + (friends != null ? " (" + friends.size() + ")" : "");
            }
            new AlertDialog.Builder(getContext()).setItems(names, (dialog, which) -> setMapKey(maps.get(which).getKey())).show();
        }).build().sendRequest();
    }

    // Directions

    public void onDirectionsRequestStart() {
        panelButtons.removeAllViews();
        panelText.setOnClickListener(null);
        panelText.setText("Finding a route…");
        panel.setVisibility(VISIBLE);
    }

    public void onDirectionsRequestComplete(DirectionsResponse response) {
        setRoute(response.getRoutes().get(0), 0);
        if (directionsListener != null) directionsListener.onDirectionsStart();
    }

    public void onDirectionsRequestError(Throwable tr) {
        panelButtons.removeAllViews();
        panelText.setText("No route could be found");
        button("Close", v -> panel.setVisibility(GONE));
        if (directionsListener != null) directionsListener.onDirectionsError(tr);
    }

    public void onDirectionsRequestCanceled() {
        if (route == null) panel.setVisibility(GONE);
    }

    /** Shows a route's steps, the current one marked; null closes it. */
    public void setRoute(Route route, int stepIndex) {
        this.route = route;
        routeStepIndex = stepIndex;
        if (route == null) {
            panel.setVisibility(GONE);
            followPosition();
            return;
        }
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < route.getSteps().size(); i++) {
            steps.append(i == stepIndex ? "▶ " : "   ").append(i + 1).append(". ").append(route.getSteps().get(i).getDescription()).append('\n');
        }
        panelText.setText(steps.toString().trim());
        panelText.setOnClickListener(null);
        panelButtons.removeAllViews();
        if (stepIndex + 1 < route.getSteps().size()) {
            button("Next step", v -> {
                int next = routeStepIndex + 1;
                if (directionsListener == null || !directionsListener.onRouteStepIndexChange(next)) {
                    EditorKey stepMap = route.getSteps().get(next).getMapKey();
                    if (!stepMap.equals(mapKey)) setMapKey(stepMap);
                    setRoute(this.route, next);
                }
            });
        }
        button(isAccessible(getContext()) ? "Any path" : "Accessible", v -> {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(ACCESSIBLE_PATHS, !isAccessible(getContext())).apply();
            if (directionsListener != null) directionsListener.onUseAccessiblePathsChange();
        });
        button("End", v -> {
            if (directionsListener == null || !directionsListener.onDirectionsClosed()) setRoute(null, 0);
        });
        panel.setVisibility(VISIBLE);
        followPosition();
    }

    /** While a route shows, a position off it by more than the snap distance asks for a new route. */
    private void followPosition() {
        if (positionWatcher != null) positionWatcher.stopListeningForLocation();
        positionWatcher = null;
        if (route == null || appKey == null) return;
        positionWatcher = new MeridianLocationManager(getContext(), appKey, new MeridianLocationManager.LocationUpdateListener() {
            @Override public void onLocationUpdate(MeridianLocation location) {
                if (route != null && directionsListener != null && distanceFromRoute(location) > Meridian.getShared().getRouteSnapDistance() * 2) {
                    positionWatcher.stopListeningForLocation();
                    directionsListener.onDirectionsReroute();
                }
            }
            @Override public void onLocationError(Throwable tr) {}
            @Override public void onEnableBluetoothRequest() {}
            @Override public void onEnableGPSRequest() {}
            @Override public void onEnableWiFiRequest() {}
        });
        positionWatcher.startListeningForLocation();
    }

    /** How far a position is from the route's path on its map, in map units; far when on another map. */
    private double distanceFromRoute(MeridianLocation location) {
        double nearest = Double.MAX_VALUE;
        for (RouteStep step : route.getSteps()) {
            float[] path = step.getPathPoints();
            if (!step.getMapKey().equals(location.getMapKey())) continue;
            for (int i = 0; i + 3 < path.length; i += 2) {
                nearest = Math.min(nearest, segmentDistance(location.getPoint(), path[i], path[i + 1], path[i + 2], path[i + 3]));
            }
        }
        return nearest;
    }

    private static double segmentDistance(PointF p, float x1, float y1, float x2, float y2) {
        double length = Math.hypot(x2 - x1, y2 - y1);
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - x1) * (x2 - x1) + (p.y - y1) * (y2 - y1)) / (length * length)));
        return Math.hypot(p.x - (x1 + t * (x2 - x1)), p.y - (y1 + t * (y2 - y1)));
    }

    /** The placemarks on a map. */
    private static class MapPlacemarksRequest extends MeridianJSONRequest<List<Placemark>> {
        private final EditorKey mapKey;

        private MapPlacemarksRequest(Listeners listeners) {
            super(listeners);
            mapKey = listeners.mapKey;
        }

        @Override
        protected String getUrl() {
            return "/api/apps/" + Uri.encode(mapKey.getParent().getId()) + "/maps/" + Uri.encode(mapKey.getId()) + "/placemarks";
        }

        @Override
        protected List<Placemark> parseJSON(JSONObject json) throws JSONException {
            return parseResults(json, item -> Placemark.fromJSONObject(item, mapKey.getParent().getId()));
        }

        static class Listeners extends MeridianRequest.Builder<List<Placemark>, MapPlacemarksRequest, Listeners> {
            private final EditorKey mapKey;

            Listeners(EditorKey mapKey) {
                this.mapKey = mapKey;
            }

            @Override
            public MapPlacemarksRequest build() {
                return new MapPlacemarksRequest(this);
            }
        }
    }

    /** The location's maps. */
    private static class MapsRequest extends MeridianJSONRequest<List<MapInfo>> {
        private final EditorKey appKey;

        private MapsRequest(Listeners listeners) {
            super(listeners);
            appKey = listeners.appKey;
        }

        @Override
        protected String getUrl() {
            return "/api/apps/" + Uri.encode(appKey.getId()) + "/maps";
        }

        @Override
        protected List<MapInfo> parseJSON(JSONObject json) throws JSONException {
            return parseResults(json, item -> MapInfo.fromJSON(item, appKey));
        }

        static class Listeners extends MeridianRequest.Builder<List<MapInfo>, MapsRequest, Listeners> {
            private final EditorKey appKey;

            Listeners(EditorKey appKey) {
                this.appKey = appKey;
            }

            @Override
            public MapsRequest build() {
                return new MapsRequest(this);
            }
        }
    }
}
