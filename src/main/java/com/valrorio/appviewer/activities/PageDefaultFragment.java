/*
 * Shows one content page: it fetches the page by id, resolves names and targets for its placemark
 * and page links, then fills a header, an HTML description and a list of action rows. onResume
 * starts a page request, and its listener may fire up to two follow-up batch requests, one for
 * placemarks and one for pages. The listener posts a private PageRequestEvent only once both
 * batches have answered or failed. onPageRequestEvent runs on the main thread and binds views,
 * computes the phone, email and website flags, refreshes the adapter and runs the entry animation.
 * The adapter turns the page's links and those flags into one flat list of rows.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.events.RequestPermissionResponseEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.requests.PlacemarksRequest;
import com.valrorio.appviewer.utils.Html;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.RecyclerViewDividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.AutofitTextView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment which displays a {@link Page}
 */
public class PageDefaultFragment extends BaseEventedMainActivityFragment {

    /**
     * Stays null until the page request answers. Once set, onResume reposts the event instead of
     * fetching again.
     */
    Page page;

    /**
     * Kept so that cancelRequests and the next onResume can cancel a request that is still in
     * flight.
     */
    MeridianJSONRequest pageRequest;

    // Views
    RelativeLayout imageViewContainer, imageWidescreenContainer, imageFullscreenContainer, headerLayout;
    ImageView imageView, imageWidescreenView, imageFullscreenView;
    TextView textPageName;
    AutofitTextView textPageNameNoImage, textPageNameWidescreen;
    WebView descriptionView;
    RecyclerView linksList;
    /**
     * Built with the fragment but reads page and the has* flags lazily, so it shows nothing until
     * page is set.
     */
    PageSectionsAdapter recyclerViewAdapter = new PageSectionsAdapter();
    View separator;

    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Argument bundle keys written by newInstance and read back in onViewCreated and onResume.
     */
    private static final String PAGE_ID = "PAGE_ID";
    private static final String TABBED = "TABBED";

    // Whether this fragment is shown as a tab
    boolean tabbed;

    /**
     * Recomputed in onPageRequestEvent before notifyDataSetChanged. Each true flag adds one row,
     * and both getItemCount and getItemViewType read them, so the two stay in step only if the
     * flags do not change between those calls.
     */
    boolean hasEmail = false, hasPhoneNumber = false, hasWebsite = false;

    /**
     * Same as the two-argument form with tabbed set to false, so the page title is pushed to the
     * toolbar.
     */
    public static PageDefaultFragment newInstance(@NonNull String pageId) {
        return newInstance(pageId, false);
    }

    public static PageDefaultFragment newInstance(@NonNull String pageId, boolean tabbed){
        PageDefaultFragment pageFragment = new PageDefaultFragment();
        // A new fragment normally has no arguments, so this usually creates a fresh bundle. Any
        // existing bundle is reused and extended.
        Bundle arguments = pageFragment.getArguments();

        if(arguments == null){
            arguments = new Bundle();
        }

        arguments.putString(PAGE_ID, pageId);
        arguments.putBoolean(TABBED, tabbed);

        pageFragment.setArguments(arguments);

        return pageFragment;
    }

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void cancelRequests() {

        // Only the page request is tracked here. The placemark and page batch requests are not
        // stored, so they are not cancelled.
        if(pageRequest != null){
            pageRequest.cancel();
        }

        super.cancelRequests();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_default, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Requires the arguments set by newInstance. A fragment built any other way has a null
        // bundle, and this call throws.
        tabbed = getArguments().getBoolean(TABBED);

        headerLayout = (RelativeLayout) view.findViewById(R.id.fpd_header);

        imageViewContainer = (RelativeLayout) view.findViewById(R.id.fpd_image_container);
        imageView = (ImageView) view.findViewById(R.id.fpd_image);

        imageWidescreenContainer = (RelativeLayout) view.findViewById(R.id.fpd_image_widescreen_container);
        // Each image container gets the app theme's primary colour behind it, which shows before
        // or without an image.
        ViewUtils.tintBackground(imageWidescreenContainer, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        imageWidescreenView = (ImageView) view.findViewById(R.id.fpd_image_widescreen);

        ViewUtils.tintBackground(imageViewContainer, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());

        imageFullscreenContainer = (RelativeLayout) view.findViewById(R.id.fpd_image_fullscreen_container);
        ViewUtils.tintBackground(imageFullscreenContainer, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        imageFullscreenView = (ImageView) view.findViewById(R.id.fpd_image_fullscreen);
        ViewUtils.tintBackground(imageFullscreenView, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());

        textPageName = (TextView) view.findViewById(R.id.fpd_page_name);
        textPageNameWidescreen = (AutofitTextView) view.findViewById(R.id.fpd_page_name_widescreen);
        textPageNameNoImage = (AutofitTextView) view.findViewById(R.id.fpd_page_name_no_image);

        descriptionView = (WebView) view.findViewById(R.id.fpd_text);

        linksList = (RecyclerView) view.findViewById(R.id.fpd_links);
        // Fixed size lets RecyclerView skip re-measuring the list when rows change.
        linksList.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        linksList.setLayoutManager(llm);
        linksList.setAdapter(recyclerViewAdapter);
        // Draws a divider under each row.
        linksList.addItemDecoration(new RecyclerViewDividerItemDecoration(getActivity(), RecyclerViewDividerItemDecoration.Style.BOTTOM));

        separator = view.findViewById(R.id.fpd_separator);
    }

    @Override
    public void onResume() {

        // Every path below hides the progress bar again: the cached-page branch, the page
        // request's error listener, and onPageRequestEvent.
        ProgressBarEvent.show().post();

        // Drops any earlier request so two responses cannot both write page.
        if(pageRequest != null){
            pageRequest.cancel();
        }

        // Page already loaded, for example after returning to this fragment, so the views are
        // rebuilt from memory.
        if(page != null){
            new PageRequestEvent().post();
            ProgressBarEvent.hide().post();
        } else {
            pageRequest = new PageRequest.Builder()
                    .setAppKey(MeridianApplication.getCurrentAppKey())
                    .setPageId(getArguments().getString(PAGE_ID))
                    .setListener(new MeridianRequest.Listener<Page>() {

                        // Ids still waiting for a batch answer. Each batch clears its own list on
                        // success or error, and checkAndUpdateUI posts the event only when both
                        // are empty. Each list is filled fully before either request is sent.
                        List<String> placemarkIds = Collections.synchronizedList(new ArrayList<String>());
                        List<String> pageIds = Collections.synchronizedList(new ArrayList<String>());

                        @Override
                        public void onResponse(Page newPage) {

                            // Stored before the extra lookups, so the link objects those callbacks
                            // edit are the ones the adapter later reads.
                            page = newPage;

                            // Let's try to get the names for the unnamed links
                            getNamesIfNeeded();
                        }

                        // Sorts the page's links into placemark links with no name and page links,
                        // named or not. It sends one batch request per non-empty group. With no
                        // links, or nothing to resolve, the UI event goes out at once.
                        private void getNamesIfNeeded() {

                            // Quick check no links situation
                            if(page.getLinks().isEmpty()){
                                checkAndUpdateUI();
                                return;
                            }

                            for(Link link : page.getLinks()){
                                if(isItAnUnnamedPMLink(link)){
                                    placemarkIds.add(getPlacemarkIdFromLink(link));
                                } else if(isItAPageLink(link)){
                                    pageIds.add(getPageIdFromLink(link));
                                }
                            }

                            if(pageIds.isEmpty() && placemarkIds.isEmpty()){
                                checkAndUpdateUI();
                                return;
                            }

                            if(!placemarkIds.isEmpty()){
                                new PlacemarksRequest.Builder()
                                        .setAppKey(MeridianApplication.getCurrentAppKey())
                                        .setPlacemarkIds(placemarkIds)
                                        .setListener(new MeridianRequest.Listener<List<Placemark>>() {
                                            @Override
                                            public void onResponse(List<Placemark> placemarks) {

                                                // Matches each unnamed placemark link to a returned
                                                // placemark by id. A match fills the link with the
                                                // map key, name and placemark and turns it into a
                                                // show-on-map link. Unmatched links are left as they
                                                // were.
                                                for(Link link : page.getLinks()){

                                                    if(isItAnUnnamedPMLink(link)){

                                                        String linkId = getPlacemarkIdFromLink(link);

                                                        for(Placemark pm : placemarks){

                                                            if(pm.getKey().getId().equals(linkId)){

                                                                link.setId(pm.getKey().getId());
                                                                link.setMapKey(pm.getKey().getParent());
                                                                link.setName(pm.getName());
                                                                link.setKind(Link.Kind.SHOW_ON_MAP);
                                                                link.setPlacemark(new WhitelabelPlacemark(pm));

                                                                // Ids are unique, so the first match is enough.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }

                                                // Marks the placemark batch as done. The UI only
                                                // updates here if the page batch is also done.
                                                placemarkIds.clear();

                                                checkAndUpdateUI();

                                            }
                                        }).setErrorListener(new MeridianRequest.ErrorListener() {
                                    // A failed lookup still clears its list, so the page is shown
                                    // with the links left unresolved.
                                    @Override
                                    public void onError(Throwable e) {
                                        LOG.e("Error getting the placemarks", e);
                                        placemarkIds.clear();
                                        checkAndUpdateUI();
                                    }
                                }).build().sendRequest();
                            }

                            if(!pageIds.isEmpty()){
                                // The list is copied into an array because this builder takes ids
                                // as a String array.
                                new PagesRequest.Builder()
                                        .setAppKey(MeridianApplication.getCurrentAppKey())
                                        .setPagesIds(pageIds.toArray(new String[0]))
                                        .setListener(new MeridianRequest.Listener<List<Page>>() {
                                            @Override
                                            public void onResponse(List<Page> linkedPages) {

                                                // Each page link, named or not, is matched to a
                                                // returned page by id. It takes that page's type,
                                                // url, mode and login rule and becomes a PAGE link.
                                                for(Link link : page.getLinks()){

                                                    if(isItAPageLink(link)){

                                                        String linkId = getPageIdFromLink(link);

                                                        for(Page lPage : linkedPages){

                                                            if(lPage.getId().equals(linkId)){

                                                                link.setId(lPage.getId());
                                                                // A name the link already has is kept.
                                                                if (Strings.isNullOrEmpty(link.getName())) {
                                                                    link.setName(lPage.getName());
                                                                }
                                                                link.setPageType(lPage.getType());
                                                                link.setUrl(lPage.getUrl());
                                                                link.setKind(Link.Kind.PAGE);
                                                                link.setMode(lPage.getMode());
                                                                link.setRequiresLogin(lPage.requiresLogin());

                                                                break;
                                                            }
                                                        }
                                                    }
                                                }

                                                // Marks the page batch as done, the partner of the
                                                // placemark clear above.
                                                pageIds.clear();

                                                checkAndUpdateUI();


                                            }
                                        }).setErrorListener(new MeridianRequest.ErrorListener() {
                                    @Override
                                    public void onError(Throwable e) {
                                        // As with placemarks, failure clears the pending ids so
                                        // the page is not left waiting forever.
                                        LOG.e("Error getting the placemarks", e);
                                        pageIds.clear();
                                        checkAndUpdateUI();
                                    }
                                }).build().sendRequest();
                            }
                        }

                        private boolean isItAnUnnamedPMLink(Link link){
                            // Expects a non-null url. Only links with no name count, so a named
                            // placemark link is shown as it stands.
                            return (Strings.isNullOrEmpty(link.getName()) && link.getUrl().startsWith("placemark/"));
                        }

                        private boolean isItAPageLink(Link link){
                            return link.getUrl().startsWith("page/");
                        }

                        private String getPlacemarkIdFromLink(Link link) {
                            // The url already starts with the prefix, so this strips it. For
                            // example, "placemark/abc" gives "abc" and "page/42" in the method
                            // below gives "42".
                            return link.getUrl().substring(link.getUrl().indexOf("placemark/") + "placemark/".length());
                        }

                        private String getPageIdFromLink(Link link){
                            return link.getUrl().substring(link.getUrl().indexOf("page/") + "page/".length());
                        }

                        // Called after each batch finishes. Whichever of the two finishes last
                        // finds both lists empty and triggers the UI build.
                        private void checkAndUpdateUI(){

                            LOG.d("Is this true? %s", placemarkIds.isEmpty() && pageIds.isEmpty());

                            // If all the unnamed links have been taken care of
                            if (placemarkIds.isEmpty() && pageIds.isEmpty()) {
                                new PageRequestEvent().post();
                            }
                        }

                    }).setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable e) {

                            // page stays null here, so the next onResume tries the request again.
                            LOG.e("Error retrieving the page", e);
                            ProgressBarEvent.hide().post();
                        }
                    }).build();

            pageRequest.sendRequest();
        }

        super.onResume();
    }

    /**
     * Private marker event. Background callbacks post it, and the main-thread subscriber below
     * does all the view work.
     */
    private class PageRequestEvent extends BaseEvent { }

    /**
     * Event when Page object was retrieved.
     * View setup and animations (if it's the first time).
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageRequestEvent(PageRequestEvent ev){
        // The screen name joins the id and name. For example, id "p1" and name "Lobby" give
        // "page/p1/Lobby".
        MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());
        // Must run before the views are made visible and animated, so that they start off-screen.
        prepareViewsForAnimation();

        // We only show the title on this fragment if this is not used as a tab
        if(!tabbed){
            setTitle(page.getName());
        }

        // These flags decide the phone, email and website rows, so they are set before
        // notifyDataSetChanged below.
        hasEmail = Validator.isEmailValid(page.getEmail());
        hasPhoneNumber = !Strings.isNullOrEmpty(page.getPhone());
        hasWebsite = Validator.isURLValid(page.getUrl());

        // Layout names other than these three load no image, even when the URL is valid.
        if(Validator.isURLValid(page.getImageURL())){
            switch(page.getLayout())
            {
                case "page_layout_1":
                    Glide
                            .with(getContext().getApplicationContext())
                            .load(page.getImageURL())
                            .into(imageView);
                    break;
                case "page_layout_2":
                    Glide.with(getContext().getApplicationContext())
                            .load(page.getImageURL())
                            .into(imageWidescreenView);
                    break;
                case "full_page":
                    Glide.with(getContext().getApplicationContext())
                            .load(page.getImageURL())
                            .into(imageFullscreenView);
                    break;

            }

        } else {
            // Without a valid image URL the image views are hidden, and animateViews shows the
            // no-image title instead.
            imageView.setVisibility(View.GONE);
            imageWidescreenContainer.setVisibility(View.GONE);
        }

        textPageName.setText(page.getName());
        textPageNameWidescreen.setText(page.getName());
        textPageNameNoImage.setText(page.getName());

        // Let WebView format the html file from assets
        descriptionView.loadData(Html.getFromFile(descriptionView.getContext(), page.getDescription()), "text/html; charset=utf-8", "UTF-8");

        recyclerViewAdapter.notifyDataSetChanged();

        animateViews();

        // Later events for this fragment skip the slide-in offsets, so views do not re-animate
        // from off-screen.
        firstTimeLoadingFragment = false;

        ProgressBarEvent.hide().post();
    }

    private void prepareViewsForAnimation() {

        if (firstTimeLoadingFragment) {
            // Every header view starts one header height above its place. For example, with a
            // header 200 px tall and a links list 300 px tall, the headers start at -200, the
            // separator at -600 and the list at -900.
            imageViewContainer.setTranslationY(-headerLayout.getHeight());
            imageWidescreenContainer.setTranslationY(-headerLayout.getHeight());
            imageFullscreenContainer.setTranslationY(-headerLayout.getHeight());
            textPageName.setTranslationY(-headerLayout.getHeight());
            textPageNameNoImage.setTranslationY(-headerLayout.getHeight());
            textPageNameWidescreen.setTranslationY(-headerLayout.getHeight());
            linksList.setTranslationY(-headerLayout.getHeight() * 3 - linksList.getHeight());
            separator.setTranslationY(-headerLayout.getHeight() * 3);
            // The description fades in rather than sliding.
            descriptionView.setAlpha(0);
        }
    }

    private void animateViews() {

        // Shows the image container and title that match the layout. The no-image title is hidden
        // whenever the image URL is valid.
        if(Validator.isURLValid(page.getImageURL())){
            switch (page.getLayout()){
                case "page_layout_1":
                    imageViewContainer.setVisibility(View.VISIBLE);
                    textPageName.setVisibility(View.VISIBLE);
                    break;
                case "page_layout_2":
                    imageWidescreenContainer.setVisibility(View.VISIBLE);
                    textPageNameWidescreen.setVisibility(View.VISIBLE);
                    break;
                case "full_page":
                    imageFullscreenContainer.setVisibility(View.VISIBLE);
                    // The title goes right below the fullscreen image
                    textPageNameWidescreen.setVisibility(View.VISIBLE);
                    // The full-page layout reuses the widescreen title and adds a rule that places
                    // it below the fullscreen image container.
                    RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) textPageNameWidescreen.getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, R.id.fpd_image_fullscreen_container);
                    break;
                default:
                    break;
            }
            textPageNameNoImage.setVisibility(View.GONE);

        } else {
            textPageName.setVisibility(View.GONE);
            textPageNameNoImage.setVisibility(View.VISIBLE);
        }

        linksList.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        // Headers slide in over 400 ms and the separator and list over 700 ms, all after 100 ms.
        // The description fades in over 400 ms after an 800 ms delay, so it appears once the
        // slides have mostly settled.
        imageViewContainer.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
        imageWidescreenContainer.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
        imageFullscreenContainer.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
        textPageName.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
        textPageNameWidescreen.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
        textPageNameNoImage.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
        separator.animate().translationY(0).setDuration(700).setStartDelay(100).setInterpolator(INTERPOLATOR);
        linksList.animate().translationY(0).setDuration(700).setStartDelay(100).setInterpolator(INTERPOLATOR);
        descriptionView.animate().alpha(1).setDuration(400).setStartDelay(800).setInterpolator(INTERPOLATOR).start();
    }

    /**
     * Call a phone number if phone call is granted.
     */
    @Subscribe
    public void onRequestPermissionResponseEvent(RequestPermissionResponseEvent ev) {
        // 202 matches the code passed in makeACall. Only one permission is requested, so only the
        // first grant result is checked.
        if (ev.getRequestCode() == 202) {
            if (ev.getGrantResults().length > 0 && ev.getGrantResults()[0] == PackageManager.PERMISSION_GRANTED) {
                makeACall(getContext());
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    private void makeACall(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // 202 is the request code checked in onRequestPermissionResponseEvent
            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CALL_PHONE}, 202);

        } else {
            // Only outer whitespace is removed. For example, " 555 1234 " becomes "tel:555 1234".
            // ACTION_CALL dials directly rather than opening the dialer.
            String uri = "tel:" + page.getPhone().trim();
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri));
            context.startActivity(intent);
        }
    }

    /**
     * Clone a {@link Link} object for click events
     * @param link link to clone
     * @return cloned link
     */
    private Link cloneLink(Link link) {
        Link newLink = new Link();
        newLink.setId(link.getId());
        newLink.setMapKey(link.getMapKey());
        newLink.setName(link.getName());
        newLink.setKind(link.getKind());
        newLink.setPlacemark(link.getPlacemark());
        return newLink;
    }

    /**
     * {@link RecyclerView.Adapter} for this Page's sections.
     */
    public class PageSectionsAdapter extends RecyclerView.Adapter<PageSectionsAdapter.ViewHolder> {

        private static final int TYPE_DIRECTIONS_OR_SHOW = 0;
        private static final int TYPE_PHONE = 1;
        private static final int TYPE_EMAIL = 2;
        private static final int TYPE_WEBSITE = 3;
        private static final int TYPE_LINK = 4;

        @Override
        public int getItemViewType(int position) {

            int type;
            // Check for view on map links first
            if (position <= ((page.getViewOnMapLinks().size() * 2) - 1)) {
                type = TYPE_DIRECTIONS_OR_SHOW;
            } else {
                // Subtract the total view on map links from the position, so we can correctly access the non view on map links list
                int newPosition = position - page.getViewOnMapLinks().size() * 2;

                if (hasPhoneNumber) {
                    if (newPosition == 0) {
                        return TYPE_PHONE;
                    } else {
                        newPosition--;
                    }
                }

                if (hasEmail) {
                    if (newPosition == 0) {
                        return TYPE_EMAIL;
                    } else {
                        newPosition--;
                    }
                }

                // The website slot is the last optional one, so no decrement follows it.
                if (hasWebsite && newPosition == 0) {
                    return TYPE_WEBSITE;
                }

                type = TYPE_LINK;
            }

            return type;
        }

        /**
         * {@link RecyclerView.ViewHolder} for an item on this Page's sections.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public RippleView rv;
            public ImageView sectionIcon;
            public TextView sectionName;

            public ViewHolder(final RippleView itemView) {
                super(itemView);
                rv = itemView;
                sectionIcon = (ImageView) itemView.findViewById(R.id.fpd_section_icon);
                sectionName = (TextView) itemView.findViewById(R.id.fpd_section_name);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // The click handlers below use this context.
            final Context context = holder.rv.getContext();

            final int type = getItemViewType(position);
            if (type == TYPE_DIRECTIONS_OR_SHOW) {

                // Two rows share one link. Rows 0 and 1 map to link 0, rows 2 and 3 to link 1, and
                // so on.
                final Link link = cloneLink(page.getViewOnMapLinks().get(position / 2));

                // View on map links are composed by two section names.
                // One of them is the action itself ("Get directions to" or "Show on map")
                // The other is the location name

                String locationName;

                // Falls back to the title when the name is null or empty. The same rule is used
                // for plain links below.
                if(!Strings.isNullOrEmpty(link.getName())){
                    locationName = link.getName();
                } else {
                    locationName = link.getTitle();
                }

                Spannable actionText;

                // Even rows are "get directions" and odd rows are "show on map". Each sets the
                // kind on its own clone, which is the kind the click event carries.
                if (position % 2 == 0) {
                    actionText = new SpannableString(getString(R.string.fplk_get_directions));
                    holder.sectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions));
                    link.setKind(Link.Kind.DIRECTIONS);
                } else {
                    actionText = new SpannableString(getString(R.string.fplk_show_on_map));
                    holder.sectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_placemark));
                    link.setKind(Link.Kind.SHOW_ON_MAP);
                }

                Spannable locationText = new SpannableString(locationName);
                // Greys only the location part of the two-line label.
                locationText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_grey_600)), 0, locationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Action text on the first line, location on the second.
                holder.sectionName.setText(TextUtils.concat(actionText, "\n", locationText));

                holder.rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenLinkEvent.link(link).post();
                    }
                });

            } else {
                // Offset into the rows after the map rows. Phone, email and website use no index,
                // and link rows adjust it further below.
                int newPosition = position - page.getViewOnMapLinks().size() * 2;

                if (type == TYPE_PHONE) {
                    holder.sectionName.setText(getString(R.string.fpd_call));
                    holder.sectionIcon.setImageResource(R.drawable.ic_phone);

                    // On click event for phone button
                    // If a phone number exists, we create a call intent
                    holder.rv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // On tablets the number is shown in a dialog instead of calling
                            if (context.getResources().getBoolean(R.bool.isTablet)) {
                                Dialogs.message(
                                        context,
                                        context.getString(R.string.fpd_call),
                                        page.getPhone().trim(),
                                        context.getString(R.string.fpd_close),
                                        new Dialogs.Callback() {
                                            @Override
                                            public void onPositiveButton(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                makeACall(context);
                            }
                        }
                    });

                } else if (type == TYPE_EMAIL) {

                    holder.sectionName.setText(getString(R.string.fpd_send_email));
                    holder.sectionIcon.setImageResource(R.drawable.ic_mail);

                    holder.rv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // SENDTO with a mailto URI targets email apps only.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:" + page.getEmail()));
                            startActivity(intent);
                        }
                    });

                } else if (type == TYPE_WEBSITE) {

                    holder.sectionName.setText(getString(R.string.fplk_visit_website));
                    holder.sectionIcon.setImageResource(R.drawable.ic_link);

                    holder.rv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds a webpage link with an empty name from the page's own url and
                            // mode.
                            OpenLinkEvent.link(Link.forWebpage("", page.getUrl(), page.getMode())).post();
                        }
                    });

                } else if (type == TYPE_LINK) {

                    // Skips the same optional slots that getItemViewType counted, so the index
                    // lands on the right link. In the earlier example, row 6 gives 2 - 1 - 1 = 0.
                    if (hasPhoneNumber) {
                        newPosition--;
                    }

                    if (hasEmail) {
                        newPosition--;
                    }

                    if (hasWebsite) {
                        newPosition--;
                    }

                    final Link link = page.getNonViewOnMapLinks().get(newPosition);
                    String name;

                    if(!Strings.isNullOrEmpty(link.getName())){
                        name = link.getName();
                    } else {
                        name = link.getTitle();
                    }

                    holder.sectionName.setText(name);
                    holder.sectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));

                    holder.rv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A link with a valid url is turned into a webpage PAGE link before
                            // opening, with browser mode when none is set. This changes the shared
                            // link held by page, so the change lasts for later clicks.
                            if(URLUtil.isValidUrl(link.getUrl())) {
                                link.setKind(Link.Kind.PAGE);
                                link.setPageType(Page.Type.WEBPAGE);
                                if(link.getMode() == null) {
                                    link.setMode(Link.Mode.BROWSER);
                                }
                            }
                            OpenLinkEvent.link(link).post();
                        }
                    });
                }
            }

            // Theme secondary colour is applied on every bind, after the icon is set, so recycled
            // rows are recoloured too.
            holder.sectionName.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            ViewUtils.tintImageView(holder.sectionIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The row layout's root must be a RippleView, or this cast fails.
            final RippleView rv = (RippleView) LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.fragment_page_default_list_item, parent, false);

            return new ViewHolder(rv);
        }

        @Override
        public int getItemCount() {

            int itemCount = 0;

            if (page != null) {
                itemCount = page.getViewOnMapLinks().size() * 2;
                itemCount += page.getNonViewOnMapLinks().size();

                if (hasEmail) {
                    itemCount++;
                }

                if (hasPhoneNumber) {
                    itemCount++;
                }

                if (hasWebsite) {
                    itemCount++;
                }
            }

            return itemCount;
        }
    }
}
