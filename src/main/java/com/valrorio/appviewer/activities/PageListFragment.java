/*
 * Shows one page's sections as a scrolling list of link cells, fetched from the server by page id.
 * newInstance stores the page id and a tabbed flag in the arguments, and onResume either requests
 * the page or, when a page is already held, rebuilds the view from it. Once a response stores the
 * page, updateView uses the page style to choose between a slim-cell list adapter and a two-column
 * fat-cell grid adapter. Both adapters share the base adapter's position arithmetic: each section
 * becomes a header row followed by its links, and headers are dropped when there is only one
 * section. Tabbed instances never set the title or show the progress bar.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageListRequest;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class PageListFragment extends BaseMainActivityFragment {
    private static final String PAGE_ID = "PAGE_ID";
    private static final String TABBED = "TABBED";

    /**
     * Kept on the fragment instance across view recreation, so onResume can redraw from it instead
     * of requesting the page again.
     */
    Page page;
    List<Link> links;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    SectionsAdapter adapter;
    RelativeLayout container;
    /**
     * Read from the arguments in onCreateView; PageTabsContentFragment passes true, and then the
     * title and progress bar are left alone.
     */
    boolean tabbed;
    /**
     * Set by updateView to whether at least 90% of links have a valid image URL; the slim adapter
     * reads it to choose between thumbnails, font icons or no image area.
     */
    boolean shouldShowThumbnails = true;

    /**
     * Held so that cancelRequests and a repeated sendPageRequest can cancel the request still in
     * flight.
     */
    MeridianJSONRequest pageRequest;

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void cancelRequests() {
        if (pageRequest != null) {
            pageRequest.cancel();
        }

        super.cancelRequests();
    }

    public static PageListFragment newInstance(@NonNull String pageId) {
        return newInstance(pageId, false);
    }

    public static PageListFragment newInstance(@NonNull String pageId, boolean tabbed) {
        PageListFragment pageFragment = new PageListFragment();

        Bundle args = pageFragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(PAGE_ID, pageId);
        args.putBoolean(TABBED, tabbed);
        pageFragment.setArguments(args);

        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_list, container, false);

        // Relies on the arguments bundle that newInstance sets.
        tabbed = getArguments().getBoolean(TABBED);

        recyclerView = (RecyclerView) view.findViewById(R.id.fpl_sections);
        // Starts as a vertical list; updateView swaps in a grid only for the fat-cell style.
        layoutManager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // updateView builds the grid manager from this layout's context, so it must not run before
        // the view is created.
        container = (RelativeLayout) view.findViewById(R.id.fpl_content);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume fetches the page; later resumes redraw the page already held.
        if (page == null) {
            sendPageRequest();
        } else {
            updateView();
        }
    }

    private void sendPageRequest() {
        // The progress bar is shown here and hidden in both the response and the error callback,
        // each time only when not tabbed, so show and hide stay paired.
        if (!tabbed) {
            ProgressBarEvent.show().post();
        }
        // Cancelling the previous request means only the newest request can deliver a page into
        // the field.
        if (pageRequest != null) {
            pageRequest.cancel();
        }

        pageRequest = new PageListRequest.Builder()
                .setAppId(MeridianApplication.getCurrentAppId())
                .setPageId(getArguments().getString(PAGE_ID))
                .setListener(new MeridianRequest.Listener<Page>() {
                    @Override
                    public void onResponse(Page page) {
                        // The field must be set before updateView, because updateView and both
                        // adapters read the page field rather than the callback argument.
                        PageListFragment.this.page = page;
                        updateView();
                        if (!tabbed) {
                            ProgressBarEvent.hide().post();
                        }

                        //Send Analytics
                        MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());

                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        // page stays null on error, so the next onResume sends the request again.
                        LOG.e("Error retrieving the sections", throwable);
                        if (!tabbed) {
                            ProgressBarEvent.hide().post();
                        }
                    }
                })
                .build();

        pageRequest.sendRequest();
    }

    private void updateView() {
        if (!tabbed) {
            setTitle(page.getName());
        }

        // The page's style picks the cells: "cell_style_2" gives fat cells, anything else slim ones.
        String pageStyle = page.getStyle();
        // The links of all sections are flattened here only to count image links; the adapters
        // walk the page's sections themselves.
        links = new ArrayList<>();
        for (Page.Section section : page.getSections()) {
            links.addAll(section.getLinks());
        }

        if ("cell_style_2".equals(pageStyle)) {
            // Two columns, vertical, replacing the linear manager set in onCreateView.
            layoutManager = new GridLayoutManager(container.getContext(), 2, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new SectionsFatCellsAdapter();

        } else { // default
            // The slim branch keeps whatever layout manager the recycler already has, which is the
            // linear one from onCreateView.
            adapter = new SectionsSlimCellsAdapter();
        }

        int itemsWithImage = 0;
        for (Link link : links) {
            if (Validator.isURLValid(link.getImageURL())) {
                itemsWithImage++;
            }
        }
        // Example: 10 links with 9 valid image URLs gives 9 >= 9.0, so thumbnails show; with 8
        // they are hidden. With no links, 0 >= 0 is true.
        shouldShowThumbnails = (itemsWithImage >= links.size() * .90);

        // The adapter is attached last, so the thumbnail flag is already computed before any cell
        // binds.
        recyclerView.setAdapter(adapter);

    }

    /**
     * Maps adapter positions onto the page's sections. With a single section there are no headers
     * and position n is link n. With several sections, each section takes a header row and then
     * its links in order.
     */
    public abstract class SectionsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        private final static int HEADER = 0;
        private final static int CONTENT = 1;

        @Override
        public int getItemViewType(int position) {
            if (page.getSections().size() == 1) {
                return CONTENT;
            } else if (position == 0) {
                return HEADER;
            }

            // Each section takes one header row followed by its links
            int currentPosition = 0;
            // Example with sections of 2 and 3 links: headers sit at 0 and 3 (0+2+1), and links at
            // 1-2 and 4-6. The final sum of 7 equals getItemCount, so it never matches a valid
            // position.
            for (Page.Section section : page.getSections()) {
                currentPosition += section.getLinks().size() + 1;
                if (currentPosition == position) {
                    return HEADER;
                }
            }

            return CONTENT;
        }

        @Override
        public int getItemCount() {
            int itemCount = 0;

            // With several sections the count is one row per section header plus every link; with
            // no sections the else branch gives 0.
            if (page.getSections().size() == 1) {
                itemCount = page.getSections().get(0).getLinks().size();

            } else {
                itemCount = page.getSections().size();

                for (Page.Section section : page.getSections()) {
                    itemCount += section.getLinks().size();
                }
            }

            return itemCount;
        }

        /**
         * Placemark links send the tapped view along with the event; links of other kinds post
         * without it.
         */
        protected void onClickHandler(int position, View view) {
            final Link link = getLinkForPosition(position);

            //If the item is a Placemark open it as a Placemark
            if (link.getKind() == Link.Kind.PLACEMARK) {
                OpenLinkEvent.link(link).fromView(view).post();
            } else {
                OpenLinkEvent.link(link).post();
            }
        }

        @Override
        public void onBindViewHolder(T holder, int position) {
            // setAnimation has an empty body both here and in the fat-cell subclass.
            setAnimation(holder.itemView, position);

            int type = getItemViewType(position);
            if (type == HEADER) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

                // The header at position 0 hides its separator, so nothing is drawn above the
                // list's top row.
                int visibility = position == 0 ? View.GONE : View.VISIBLE;
                headerHolder.separator.setVisibility(visibility);
            }
        }

        protected void setAnimation(View viewToAnimate, int position) {
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ViewHolder(View v) {
                super(v);
            }

        }

        public class HeaderViewHolder extends ViewHolder {

            TextView title;
            View separator;

            HeaderViewHolder(View v) {
                super(v);

                title = (TextView) v.findViewById(R.id.fpl_section_header);
                title.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());

                separator = v.findViewById(R.id.fpl_section_separator);
            }

        }

        /**
         * Walks the same layout as getItemViewType: each section's header takes one position, then
         * its links take the next positions in turn. A header position returns null. Example with
         * sections of 2 and 3 links: position 4 skips header 0, links 1-2 and header 3, and
         * returns the second section's first link.
         */
        protected Link getLinkForPosition(int position) {
            if (page.getSections().size() != 1) {
                int currentPosition = 0;
                for (Page.Section section : page.getSections()) {
                    currentPosition += 1;
                    for (Link link : section.getLinks()) {
                        if (currentPosition == position) {
                            return link;
                        }
                        currentPosition++;
                    }
                }
                return null;
            }
            // With a single section there are no header rows, so the position indexes that
            // section's links directly.
            return page.getSections().get(0).getLinks().get(position);
        }

        /**
         * Compares before advancing, so it matches exactly the header positions that
         * getItemViewType reports; any other position gives the empty string.
         */
        protected String getSectionTitleForPosition(int position) {
            int currentPosition = 0;
            for (Page.Section section : page.getSections()) {
                if (currentPosition == position) {
                    return section.getTitle();
                }
                currentPosition += section.getLinks().size() + 1;
            }
            return "";
        }

    }

    /**
     * Vertical list rows that show each link's name beside a circular thumbnail, a font icon or no
     * image area, chosen per row with shouldShowThumbnails.
     */
    public class SectionsSlimCellsAdapter extends SectionsAdapter<SectionsAdapter.ViewHolder> {

        @Override
        public SectionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SectionsAdapter.ViewHolder holder;

            if (viewType == SectionsAdapter.HEADER) {
                View rl = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_page_list_section_header, parent, false);
                holder = new HeaderViewHolder(rl);

            } else {
                RippleView rl = (RippleView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_page_list_item, parent, false);
                // ViewHolder here resolves to this adapter's inner class, which shadows the base
                // one and looks up the image, icon and name views.
                holder = new ViewHolder(rl);

            }

            return holder;
        }

        @Override
        public void onBindViewHolder(SectionsAdapter.ViewHolder viewHolder, final int position) {
            // The base bind sets the header separator's visibility before the title is filled in
            // below.
            super.onBindViewHolder(viewHolder, position);

            int type = getItemViewType(position);
            if (type == SectionsAdapter.HEADER) {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

                String sectionTitle = getSectionTitleForPosition(position);
                holder.title.setText(sectionTitle);

            } else {


                final ViewHolder holder = (ViewHolder) viewHolder;
                final Link item = getLinkForPosition(position);
                // hasImage is false when item is null, so the thumbnail branch is never taken
                // without a link.
                boolean hasImage = item != null && Validator.isURLValid(item.getImageURL());

                holder.sectionNameTV.setText(item.getName());

                // With thumbnails on and a valid image URL the image is loaded; with thumbnails on
                // but no image a font icon takes its place; with thumbnails off the whole image
                // area is hidden.
                if (hasImage && shouldShowThumbnails) {
                    holder.imageContainer.setVisibility(View.VISIBLE);

                    // Loading with the application context ties the image request to the app
                    // rather than to this fragment's lifecycle.
                    Glide.with(holder.imageView.getContext().getApplicationContext())
                            .load(item.getImageURL())
                            .bitmapTransform(new CropCircleTransformation(Glide.get(holder.imageView.getContext()).getBitmapPool()))
                            .into(holder.imageView);

                    holder.imageView.setVisibility(View.VISIBLE);

                    ViewUtils.tintBackground(holder.imageView, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
                    // Both the image and the icon get an explicit visibility on every bind,
                    // because recycled holders can come from rows of the other kind.
                    holder.fontIconView.setVisibility(View.GONE);


                } else if (shouldShowThumbnails) {
                    // A facility type with no string id (0 or less) gets the generic icon, so a
                    // recycled holder does not keep the previous icon.
                    if (getActivity() != null && item.getPlacemark() != null && item.getPlacemark().getType() != null) {
                        Facility.Type facilityType = Facility.Type.fromString(item.getPlacemark().getType());

                        //Set the Icon
                        int stringId = facilityType.getStringId(getActivity());
                        if (stringId > 0) {
                            holder.fontIconView.setText(getString(stringId));
                        } else {
                            holder.fontIconView.setText(getString(R.string.ic_generic));
                        }
                    } else {
                        holder.fontIconView.setText(getString(R.string.ic_generic));
                    }

                    // The icon's outline and background both use the theme's secondary colour, the
                    // same one used for the name text.
                    holder.fontIconView.setStrokeColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
                    holder.fontIconView.setStrokeWidth(3);

                    ViewUtils.tintBackground(holder.fontIconView, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

                    holder.imageView.setVisibility(View.GONE);
                    holder.fontIconView.setVisibility(View.VISIBLE);

                } else {
                    holder.imageContainer.setVisibility(View.GONE);
                }

                // A new listener is set on each bind, so a tap uses the position from this bind.
                holder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickHandler(position, holder.rippleView);
                    }
                });
            }
        }

        public class ViewHolder extends SectionsAdapter.ViewHolder {

            public ImageView imageView;
            public TextView sectionNameTV;
            public RelativeLayout imageContainer;
            public IconView fontIconView;
            public RippleView rippleView;

            public ViewHolder(RippleView rl) {
                super(rl);

                rippleView = rl;
                imageContainer = (RelativeLayout) rl.findViewById(R.id.fpc_section_image_container);
                imageView = (ImageView) rl.findViewById(R.id.fpc_section_image);
                fontIconView = (IconView) rl.findViewById(R.id.fpc_section_icon);
                sectionNameTV = (TextView) rl.findViewById(R.id.fpc_section_name);

                sectionNameTV.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            }

        }
    }

    /**
     * Two-column grid of cards, each showing a link's image and name; tapping either one opens the
     * link.
     */
    public class SectionsFatCellsAdapter extends SectionsAdapter<SectionsAdapter.ViewHolder> {

        @Override
        protected void setAnimation(View viewToAnimate, int position) {
        }

        @Override
        public SectionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == SectionsAdapter.HEADER) {
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_page_list_section_header, parent, false));
            }
            CardView cv = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_page_list_card, parent, false);

            return new ViewHolder(cv);
        }

        @Override
        public void onBindViewHolder(SectionsAdapter.ViewHolder viewHolder, final int position) {
            // A header row, one for each section when there are several, shows the section title.
            if (getItemViewType(position) == SectionsAdapter.HEADER) {
                ((HeaderViewHolder) viewHolder).title.setText(getSectionTitleForPosition(position));
                // Header rows return here, after the base bind sets their separator, so no image
                // load or click wiring is done for them.
                super.onBindViewHolder(viewHolder, position);
                return;
            }
            final ViewHolder holder = (ViewHolder) viewHolder;

            final Link item = getLinkForPosition(position);

            holder.sectionNameTV.setText(item.getName());
            holder.sectionNameTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both taps pass the image view as the source view, which onClickHandler uses
                    // only for placemark links.
                    onClickHandler(position, holder.imageView);
                }
            });

            // Unlike the slim cells, the URL is not checked and no crop is applied; it goes
            // straight to Glide.
            Glide.with(holder.imageView.getContext().getApplicationContext())
                    .load(item.getImageURL())
                    .into(holder.imageView);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHandler(position, holder.imageView);
                }
            });
                
            super.onBindViewHolder(viewHolder, position);
        }

        public class ViewHolder extends SectionsAdapter.ViewHolder {

            public ImageView imageView;
            public TextView sectionNameTV;

            public ViewHolder(CardView cv) {
                super(cv);

                imageView = (ImageView) cv.findViewById(R.id.fpc_section_image);
                sectionNameTV = (TextView) cv.findViewById(R.id.fpc_section_name);
            }

        }
    }

}
