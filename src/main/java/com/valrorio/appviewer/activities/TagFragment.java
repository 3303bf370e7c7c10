/*
 * Shows one tag, looked up by its MAC address, as a detail screen with either a live map or an
 * image header, a title and location strip, and a short list of action rows. onStart requests the
 * tag. The response is stored in tagBeacon, handed to the inner adapter and the tag view group,
 * and drives updateView, which picks map or image, fills the header and runs the slide-in
 * animation. When the map is shown, the fragment listens to its load events, starts a TagStream
 * for the map when loading starts, and moves one marker as tag updates arrive. A failed map load
 * clears showMap and reruns updateView, so the image header is shown instead.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelTagMarker;
import com.valrorio.appviewer.requests.TagBeaconRequest;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Transaction;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.tags.TagStream;
import com.bumptech.glide.Glide;

import java.util.List;

public class TagFragment extends BaseMainActivityFragment implements TagStream.Listener, MapView.MapEventListener {

/*
    |-------------------------------------------------------------------------
    | Static Content
    |-------------------------------------------------------------------------
*/

    private static final String TAG_KEY = "TAG";

    /**
     * Shared by every slide-in animation in animateViews, so all views ease out the same way.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

/*
    |-------------------------------------------------------------------------
    | Initialization
    |-------------------------------------------------------------------------
*/

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Stores the tag's MAC under TAG_KEY, where onStart reads it back, so a fragment made here can
     * load its tag. A fresh fragment normally has no arguments, in which case a new Bundle is
     * made.
     */
    public static TagFragment newInstance(@NonNull String tagBeaconMac) {
        TagFragment tagFragment = new TagFragment();

        Bundle arguments = tagFragment.getArguments();

        if (arguments == null) {
            arguments = new Bundle();
        }

        arguments.putString(TAG_KEY, tagBeaconMac);

        tagFragment.setArguments(arguments);

        return tagFragment;
    }

/*
    |-------------------------------------------------------------------------
    | View - Stuff
    |-------------------------------------------------------------------------
*/

    RelativeLayout imageViewContainer;

    ImageView imageView;

    View imageViewTintLayer;

    IconView assetIcon;

    View lineSeparator;

    TextView assetTitle;

    private LinearLayout titleLocationContainer;

    private TextView tagLocation;

    private View titleLocationSeparator;

    RecyclerView linksList;

    private MapView mapView;

    /**
     * Created with the fragment so onCreateView can attach it; it counts no rows until setTag
     * gives it a tag.
     */
    TagsSectionsAdapter adapter = new TagsSectionsAdapter();

/*
    |-------------------------------------------------------------------------
    | Data - Stuff
    |-------------------------------------------------------------------------
*/

    private TagBeacon tagBeacon;

    private TagBeaconRequest tagBeaconRequest;

    private WhitelabelTagMarker tagMarker;

    private TagStream tagStream;

    /**
     * Key of the tag's map, set in updateView and reused when onMapLoadStart builds the TagStream.
     */
    private EditorKey mapKey;

    /**
     * View types returned by the adapter's getItemViewType and compared in onBindViewHolder; they
     * only need to differ from each other.
     */
    private static final int TYPE_LINK = 0;
    private static final int TYPE_DIRECTIONS_TO_HERE = 3;
    private static final int TYPE_SHOW_ON_MAP = 4;

    /**
     * Starts true and is only ever set to false, by updateView when maps can't be shown or by
     * onMapLoadFail, so once the image header replaces the map it stays for this fragment
     * instance.
     */
    private boolean showMap = true;

    /**
     * Receives the loaded tag alongside the adapter.
     */
    private TagViewGroup tagViewGroup;

/*
    |-------------------------------------------------------------------------
    | Lifecycle
    |-------------------------------------------------------------------------
*/

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_asset, container, false);

        imageViewContainer = (RelativeLayout) view.findViewById(R.id.fass_image_container);
        imageView = (ImageView) view.findViewById(R.id.fass_image);
        imageViewTintLayer = view.findViewById(R.id.fass_image_tint_layer);


        assetIcon = (IconView) view.findViewById(R.id.fass_icon);
        assetIcon.setStrokeColor(getResources().getColor(R.color.white));

        lineSeparator = view.findViewById(R.id.fass_divider);

        assetTitle = (TextView) view.findViewById(R.id.fass_name);

        titleLocationContainer =(LinearLayout) view.findViewById(R.id.fass_name_location);
        tagLocation =(TextView) view.findViewById(R.id.fass_location);

        titleLocationSeparator = view.findViewById(R.id.fass_name_location_separator);


        linksList = (RecyclerView) view.findViewById(R.id.fass_links);

        linksList.setHasFixedSize(true);
        linksList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        linksList.setAdapter(adapter);


        mapView = (MapView) view.findViewById(R.id.fass_mapview);
        // This fragment handles map load and render events only; it registers for no directions or
        // marker events.
        mapView.setMapEventListener(this);
        mapView.setDirectionsEventListener(null);
        mapView.setMarkerEventListener(null);

        tagViewGroup = (TagViewGroup)view.findViewById(R.id.fass_map_layout);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();


        // Set by newInstance. The request is rebuilt and sent on every start, so returning to the
        // screen fetches the tag again.
        final String tagBeaconMac = getArguments().getString(TAG_KEY);

        tagBeaconRequest = new TagBeaconRequest.Builder()
                .setAppKey(MeridianApplication.getCurrentAppKey())
                .setTagMac(tagBeaconMac)
                .setListener(new MeridianRequest.Listener<TagBeacon>() {
                    @Override
                    public void onResponse(TagBeacon response) {
                        // Stored before updateView runs because updateView, the adapter and the
                        // map callbacks all read the tag from this field.
                        tagBeacon = response;
                        adapter.setTag(tagBeacon);
                        tagViewGroup.setTag(tagBeacon);

                        updateView();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    // On failure tagBeacon stays null and updateView is never reached; the error
                    // is shown over the screen's inflated state.
                    @Override
                    public void onError(Throwable ex) {
                        showGenericError();
                    }
                })
                .build();

        tagBeaconRequest.sendRequest();

    }

/*
    |-------------------------------------------------------------------------
    | Animations
    |-------------------------------------------------------------------------
*/

    /**
     * Moves the views above their resting position before they slide in.
     */
    private void prepareViewsForAnimation() {
        // Only on the first load are the views pushed above their resting place; on later
        // updateView calls they stay at rest, and animateViews leaves them at translationY 0.
        // Offsets scale with the image height: with a height of 300px, the image, tint, icon and
        // divider start at -300, the links list at -900 and the title strip at -600 minus its own
        // height, so the list and strip travel furthest.
        if (firstTimeLoadingFragment == true) {
            // Translate the views up
            imageView.setTranslationY(-imageView.getHeight());
            imageViewTintLayer.setTranslationY(-imageView.getHeight());
            assetIcon.setTranslationY(-imageView.getHeight());
            lineSeparator.setTranslationY(-imageView.getHeight());
            linksList.setTranslationY(-imageView.getHeight() * 3);
            titleLocationContainer.setTranslationY(-imageView.getHeight() * 2 - titleLocationContainer.getHeight());
        }
    }

    /**
     * Makes the header views visible and slides each back to translationY 0 with staggered starts:
     * image, tint and icon after 100 ms, divider 200 ms, title strip 300 ms, and links list 400 ms
     * over a longer 700 ms, so they arrive one after another.
     */
    private void animateViews() {
        // Show the views

        imageView.setVisibility(View.VISIBLE);
        assetIcon.setVisibility(View.VISIBLE);
        lineSeparator.setVisibility(View.VISIBLE);
        linksList.setVisibility(View.VISIBLE);
        titleLocationContainer.setVisibility(View.VISIBLE);


        imageView.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        imageViewTintLayer.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        assetIcon.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        lineSeparator.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(200)
                .setInterpolator(INTERPOLATOR);

        linksList.animate()
                .translationY(0)
                .setDuration(700)
                .setStartDelay(400)
                .setInterpolator(INTERPOLATOR);

        titleLocationContainer.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(300)
                .setInterpolator(INTERPOLATOR);
    }


/*
    |-------------------------------------------------------------------------
    | View Updates
    |-------------------------------------------------------------------------
*/

    private void updateView() {
        // Does nothing until the tag request has answered, since the error path never sets
        // tagBeacon.
        if (tagBeacon != null) {

            // The map path needs maps enabled in the SDK, a non-null and non-empty map list for
            // the app, and a map id on the tag; only then are the directions and show-on-map rows
            // offered.
            if (Meridian.getShared().showMaps() == true &&
                    MeridianApplication.getCurrentApp().getMaps() != null &&
                    !Strings.isNullOrEmpty(tagBeacon.getMapId()) &&
                    !MeridianApplication.getCurrentApp().getMaps().isEmpty()) {

                adapter.setHasDirectionsToHere(true);
                adapter.setHasShowOnMap(true);

                // Keeps an app key already on the map view, so a second updateView, as after a map
                // failure, doesn't replace it.
                if (mapView.getAppKey() == null) {
                    EditorKey appKey = EditorKey.forApp(MeridianApplication.getCurrentAppId());
                    mapView.setAppKey(appKey);
                }

                mapKey = EditorKey.forMap(tagBeacon.getMapId(), MeridianApplication.getCurrentAppId());
                mapView.setMapKey(mapKey);
                // If either key is still missing, the map header is dropped and the image header
                // is used instead.
                if (mapView.getAppKey() == null || mapKey == null) {
                    showMap = false;
                }
                // Strips the map down to a plain preview: label, level picker, location and
                // accessibility buttons are hidden, and the accent comes from the app theme's
                // primary color.
                MapOptions options = MapOptions.getDefaultOptions();
                options.HIDE_MAP_LABEL = true;
                options.HIDE_LEVELS_CONTROL = true;
                options.HIDE_LOCATION_BUTTON = true;
                options.HIDE_ACCESSIBILITY_BUTTON = true;
                options.ACCENT_COLOR  = MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor();

                mapView.setOptions(options);

            } else {
                adapter.setHasDirectionsToHere(false);
                adapter.setHasShowOnMap(false);
                // The adapter flags are set before the notifyDataSetChanged call further down, so
                // the row count refreshed there matches this decision.
                showMap = false;
            }


            // Runs before animateViews makes the views visible, so the first frame already shows
            // them offset.
            prepareViewsForAnimation();

            setTitle(tagBeacon.getTitle());

            // Exactly one header is visible: either the map or the image container.
            if (showMap) {
                mapView.setVisibility(View.VISIBLE);
                imageViewContainer.setVisibility(View.GONE);
            } else {
                mapView.setVisibility(View.GONE);
                imageViewContainer.setVisibility(View.VISIBLE);

                // Load Image
                if (Validator.isURLValid(tagBeacon.getImageURL())) {

                    // Skipped while the fragment has no context. Glide is given the application
                    // context, so the load is bound to the application rather than the activity.
                    if (getContext() != null) {
                        Glide.with(getContext().getApplicationContext())
                                .load(tagBeacon.getImageURL())
                                .centerCrop()
                                .into(imageView);
                    }

                    // A tag's own image is shown untinted; the tint layer only colors the fallback
                    // background.
                    imageViewTintLayer.setVisibility(View.GONE);
                } else {

                    // Load Featured Background
                    if (getContext() != null && Validator.isURLValid(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl())) {
                        Glide.with(getContext().getApplicationContext())
                                .load(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl())
                                .centerCrop()
                                .into(imageView);
                    }

                    // Set the Icon
                    int iconStringId = Facility.Type.ASSET.getStringId(getActivity());
                    // Only a positive string id is used; otherwise the icon keeps its current
                    // text.
                    if (iconStringId > 0) {
                        assetIcon.setText(getString(iconStringId));
                    }

                    imageViewTintLayer.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
                }
            }

            // Tint the divider line
            ViewUtils.tintBackground(lineSeparator, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());

            titleLocationContainer.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

            assetTitle.setText(tagBeacon.getTitle());

            // Location
            String building = tagBeacon.getMapName();
            // Without a map name, both the location text and its separator are hidden. With one,
            // the group name is put in front: group "Level 2" and map "North Wing" give "Level 2 -
            // North Wing", and with no group only "North Wing" is shown.
            if (Strings.isNullOrEmpty(building)) {
                titleLocationSeparator.setVisibility(View.GONE);
                tagLocation.setVisibility(View.GONE);
            } else {
                String level = tagBeacon.getGroupName();
                if (Strings.isNullOrEmpty(level)) {
                    tagLocation.setText(tagBeacon.getMapName());
                } else {
                    tagLocation.setText(tagBeacon.getGroupName() + " - " + tagBeacon.getMapName());
                }
                titleLocationSeparator.setVisibility(View.VISIBLE);
                tagLocation.setVisibility(View.VISIBLE);
            }

            // Refreshes the action rows using the flags set above.
            adapter.notifyDataSetChanged();

            animateViews();

            // Cleared only after a tag has been shown, so a call that finds no tag keeps the
            // first-load offsets for later.
            firstTimeLoadingFragment = false;
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // Forwards the resume to the map. The tag stream is restarted only when the map view
        // exists and onMapLoadStart has already built a stream.
        if (mapView != null) {
            mapView.onResume();
            if (tagStream != null) {
                tagStream.startUpdatingTags();
            }
        }
    }

    @Override
    public void onPause() {
        // The map pause is forwarded before super, and the stream is stopped so tag updates stop
        // while paused.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
        if (tagStream != null) {
            tagStream.stopUpdatingTags();
        }
    }

    @Override
    protected void cancelRequests() {


        // Cancels the pending tag lookup before the base class cancels its own requests.
        if (tagBeaconRequest != null)
            tagBeaconRequest.cancel();

        super.cancelRequests();
    }

    /**
     * MapView methods
     */

    @Override
    public void onMapLoadStart() {

        // Tag streaming runs only while the map is the header, the app has tag tracking on and the
        // tag has a MAC. Any earlier stream is stopped first, so repeated map loads leave one
        // stream running, scoped to mapKey and reporting to this fragment.
        if (showMap &&
                MeridianApplication.getCurrentApp().isTagTrackingEnabled() &&
                !Strings.isNullOrEmpty(tagBeacon.getMac())) {
            if (tagStream != null) {
                tagStream.stopUpdatingTags();
            }
            tagStream = new TagStream.Builder()
                    .setMapKey(mapKey)
                    .setListener(this)
                    .build();
            tagStream.startUpdatingTags();
        }
    }

    @Override
    public void onMapLoadFinish() {

    }


    @Override
    public void onMapLoadFail(Throwable error) {

        // Falls back to the image header: the stream is stopped, and updateView reruns with
        // showMap false, which hides the map view and loads the image.
        showMap = false;
        if (tagStream != null) {
            tagStream.stopUpdatingTags();
        }
        updateView();
    }


    @Override
    public void onLocationUpdated(MeridianLocation location) {

    }

    @Override
    public boolean onLocationButtonClick() {
        return true;
    }

    @Override
    public void onOrientationUpdated(MeridianOrientation orientation) {

    }

    @Override
    public void onPlacemarksLoadFinish() {
    }

    @Override
    public void onMapRenderFinish() {
        // Once the map is drawn, it is moved to the location that came with the tag lookup.
        mapView.updateForLocation(tagBeacon.getLocation());
    }

    @Override
    public void onMapTransformChange(Matrix transform) {

    }

    /**
     * TagStream methods
     */

    @Override
    public void onTagsUpdated(List<TagBeacon> tags) {
        // Each tag whose MAC differs from this screen's tag is skipped; if this screen's tag has
        // no MAC, every reported tag passes and moves the same marker. The first match builds the
        // marker from the tag, and later matches only move it to the tag's point. Both cases
        // commit an UPDATE transaction holding the marker, one for each matching tag.
        for (TagBeacon tag : tags) {
            final String tagMac = tagBeacon.getMac();
            if (Strings.isNullOrEmpty(tagMac) == false && tag.getMac().equals(tagMac) == false) {
                continue;
            }
            final Transaction.Builder transaction = new Transaction.Builder().setType(Transaction.Type.UPDATE);
            if (tagMarker == null) {
                Context context = getContext();
                // Without a context no marker can be built, so the rest of the batch is dropped.
                if (context == null)
                    return;
                tagMarker = new WhitelabelTagMarker(getContext(), tag, getActivity());
            } else {
                PointF point = tag.getLocation().getPoint();
                tagMarker.setPosition(point.x, point.y);
            }
            transaction.addMarker(tagMarker);
            mapView.commitTransaction(transaction.build());
        }
    }

    @Override
    public void onTagsRemoved(List<TagBeacon> tags) {
        // Removes the marker once its tag is reported gone and clears the field, so the next
        // onTagsUpdated builds a fresh marker; break stops after the first match.
        final String tagMac = tagBeacon.getMac();
        for (TagBeacon tag : tags) {
            if (Strings.isNullOrEmpty(tagMac) == false && tagMarker != null
                    && tag.getMac().equals(tagMac)) {
                final Transaction.Builder transaction = new Transaction.Builder().setType(Transaction.Type.REMOVE);
                transaction.addMarker(tagMarker);
                mapView.commitTransaction(transaction.build());
                tagMarker = null;
                break;
            }
        }
    }

    /**
     * Lists action rows for the tag. Their order is fixed by getItemViewType, and which rows
     * appear depends on the two flags set in updateView.
     */
    class TagsSectionsAdapter extends RecyclerView.Adapter<TagsSectionsAdapter.ViewHolder> {

        private boolean hasDirectionsToHere = false;
        private boolean hasShowOnMap = false;

        private TagBeacon tag = null;

        public void setTag(TagBeacon tag) {
            this.tag = tag;
        }

        void setHasDirectionsToHere(boolean hasDirectionsToHere) {
            this.hasDirectionsToHere = hasDirectionsToHere;
        }

        void setHasShowOnMap(boolean hasShowOnMap) {
            this.hasShowOnMap = hasShowOnMap;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            RippleView rv;

            ImageView sectionIcon;
            TextView sectionName;

            public ViewHolder(RippleView v) {
                super(v);
                rv = v;
                sectionIcon = (ImageView) rv.findViewById(R.id.fpli_section_icon);
                sectionName = (TextView) rv.findViewById(R.id.fpli_section_name);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Context context = holder.rv.getContext();
            final int type = getItemViewType(position);
            // Both action rows post an OpenLinkEvent built from the stored tag when clicked.
            if (type == TYPE_DIRECTIONS_TO_HERE) {
                holder.sectionName.setText(context.getString(R.string.fplk_get_directions));
                holder.sectionIcon.setImageResource(R.drawable.ic_directions);
                holder.rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenLinkEvent.link(Link.forDirectionsToTag(tag)).post();
                    }
                });
            } else if (type == TYPE_SHOW_ON_MAP) {
                holder.sectionName.setText(context.getString(R.string.fplk_show_on_map));
                holder.sectionIcon.setImageResource(R.drawable.ic_placemark);
                holder.rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenLinkEvent.link(Link.forShowOnMapTag(tag)).post();
                    }
                });
            } else { // normal link
                int offsetPosition = position;
                if (hasDirectionsToHere) {
                    offsetPosition--;
                }
                if (hasShowOnMap) {
                    offsetPosition--;
                }
                LOG.d("Unhandled type %s", type);
            }
            // The theme color is applied to every row, whatever its type, after its text and icon
            // are chosen.
            holder.sectionName.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            ViewUtils.tintImageView(holder.sectionIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RippleView v = (RippleView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_placemark_list_item, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public int getItemViewType(int position) {
            // Directions, when enabled, takes position 0 and shifts the rest down by one. With
            // both flags on, 0 is directions, and 1 becomes 0 after the shift and is show-on-map;
            // with only show-on-map, 0 is show-on-map. Every other position is a link.
            if (hasDirectionsToHere) {
                if (position == 0) {
                    return TYPE_DIRECTIONS_TO_HERE;
                }
                position--;
            }
            if (hasShowOnMap && position == 0) {
                return TYPE_SHOW_ON_MAP;
            } else {
                return TYPE_LINK;
            }
        }

        @Override
        public int getItemCount() {
            // Only the two action rows are counted, and only once a tag is set, so the count is
            // zero to two.
            int count = 0;
            if (tag != null) {
                if (hasDirectionsToHere) count++;
                if (hasShowOnMap) count++;
            }
            return count;
        }
    }
}
