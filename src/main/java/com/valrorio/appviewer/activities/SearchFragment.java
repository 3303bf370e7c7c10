/*
 * Runs a two-stage search for each SearchEvent query and lists the merged results. A first
 * request, limited to facilities with placemarks aggregated, is sent; its response starts a second
 * request for up to 50 non-facility results, and those that are neither maps nor facilities are
 * appended. Either outcome is delivered as a RefreshUIEvent handled on the main thread, which
 * swaps the links list the adapter reads and toggles between the list and the placeholder text. A
 * progress bar shows between sending the first request and that event. Tapping a row logs the
 * choice and posts an OpenLinkEvent, turning facilities into directions links.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.SearchEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.SearchRequest;
import com.valrorio.appviewer.utils.collections.Lists;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends BaseEventedMainActivityFragment
{
    /**
     * Second-stage request, created inside the first stage's response. Both stages are cancelled
     * on each new query and in cancelRequests.
     */
    SearchRequest nonFacilitiesSearchRequest;
    SearchRequest aggregatedFacilitiesSearchRequest;
    /**
     * Trimmed query of the latest search, also used to build the analytics name when a result is
     * tapped.
     */
    String query;
    ProgressBar progressBar;
    TextView searchTextView;
    RecyclerView recyclerView;
    LinksAdapter adapter = new LinksAdapter();
    /**
     * Rows currently shown. It is null until the first refresh; after that, empty results become
     * an empty list rather than null.
     */
    private List<Link> links;

    @Override
    protected ChangeToolbarEvent getToolbarStyle()
    {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected boolean allowSearchViewToExpand()
    {
        return true;
    }

    @Override
    protected boolean menuIsExpanded()
    {
        return true;
    }


    @Override
    protected void cancelRequests()
    {
        // Cancels both search stages after the base class cancels its own requests.
        super.cancelRequests();
        if(aggregatedFacilitiesSearchRequest != null)
        {
            aggregatedFacilitiesSearchRequest.cancel();
        }
        if(nonFacilitiesSearchRequest != null)
        {
            nonFacilitiesSearchRequest.cancel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.fs_progress);
        searchTextView = (TextView) view.findViewById(R.id.fs_text);
        searchTextView.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
        searchTextView.setHintTextColor(getResources().getColor(R.color.white_06));
        recyclerView = (RecyclerView) view.findViewById(R.id.fs_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sets the title and logs the screen on every resume, not only the first.
        setTitle(getString(R.string.search));
        MeridianAnalytics.screen( "search");
    }

    @Subscribe
    public void onSearchEvent(final SearchEvent ev)
    {
        // Trims surrounding spaces, so a query made only of spaces counts as empty.
        query = ev.getQuery().trim();

        // Cancels both stages of the previous search before anything new is started.
        if(aggregatedFacilitiesSearchRequest != null)
        {
            aggregatedFacilitiesSearchRequest.cancel();
        }
        if(nonFacilitiesSearchRequest != null)
        {
            nonFacilitiesSearchRequest.cancel();
        }

        if(Strings.isNullOrEmpty(query))
        {
            // An empty query sends no request and clears the list, which shows the placeholder
            // text.
            RefreshUIEvent.refreshUI(null).post();
        }
        else
        {
            aggregatedFacilitiesSearchRequest = new SearchRequest.Builder()
                    .setAppKey(MeridianApplication.getCurrentAppKey())
                    .setQuery(query)
                    .aggregatePlacemarks(true)
                    .filterBy("is_facility", true) //Only facilities included
                    .setListener(new MeridianRequest.Listener<List<Link>>()
                    {
                        // A new listener, and with it a new list, is built for each search, so
                        // results never carry over. Facility results are collected first and
                        // non-facility results after them.
                        List<Link> results = new ArrayList<>();
                        @Override
                        public void onResponse(List<Link> response)
                        {
                            results.addAll(response);
                            // The second stage starts only after the first succeeds, so facilities
                            // head the merged list.
                            nonFacilitiesSearchRequest  = new SearchRequest.Builder()
                                    .setAppKey(MeridianApplication.getCurrentAppKey())
                                    .setQuery(query)
                                    .filterBy("is_facility", false) //Facilities excluded
                                    .setPageSize(50)
                                    .setListener(new MeridianRequest.Listener<List<Link>>()
                                    {

                                        @Override
                                        public void onResponse(List<Link> response)
                                        {
                                            for(Link result : response){
                                                //skip maps and facilities
                                                if(result.getKind() != Link.Kind.MAP && !result.isFacility()){
                                                    results.add(result);
                                                }
                                            }
                                            // Posts the merged list, e.g. 2 facilities followed by
                                            // 5 kept non-facility links gives 7 rows.
                                            RefreshUIEvent.refreshUI(results).post();
                                        }
                                    })
                                    .setErrorListener(new MeridianRequest.ErrorListener()
                                    {
                                        @Override
                                        public void onError(Throwable ex)
                                        {
                                            LOG.d("Error", ex);
                                            // A failed second stage still shows the facility
                                            // results already gathered.
                                            RefreshUIEvent.refreshUI(results).post();
                                        }
                                    })
                                    .build();
                            nonFacilitiesSearchRequest.sendRequest();
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener()
                    {
                        @Override
                        public void onError(Throwable ex)
                        {
                            LOG.d("Error", ex);
                            // A failed first stage shows no results, and the second stage is never
                            // sent.
                            RefreshUIEvent.refreshUI(null).post();
                        }
                    }).build();

            // Hides both the text and the list while requests run, leaving only the progress bar.
            searchTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            aggregatedFacilitiesSearchRequest.sendRequest();
        }
    }

    /**
     * Runs on the main thread because it updates views. It replaces the rows with the event's
     * list; null or empty becomes an empty list and shows the placeholder text instead of the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshUIEvent(final RefreshUIEvent ev)
    {
        progressBar.setVisibility(View.GONE);
        links = ev.links;
        if(links == null || links.isEmpty())
        {
            links = Lists.newArrayList();
            searchTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else
        {
            searchTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Carries the result list, or null for none, from the request callbacks to the main-thread
     * handler.
     */
    private static class RefreshUIEvent extends BaseEvent
    {
        List<Link> links;

        RefreshUIEvent(List<Link> links)
        {
            this.links = links;
        }

        static RefreshUIEvent refreshUI(List<Link> links)
        {
            return new RefreshUIEvent(links);
        }
    }

    /**
     * Binds rows from the fragment's links field, so it picks up each new list after
     * notifyDataSetChanged.
     */
    public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.ViewHolder>
    {

        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            RelativeLayout relativeLayout;
            ImageView iconView;
            TextView titleView;
            ImageView directionsIcon;

            public ViewHolder(RelativeLayout v)
            {
                super(v);
                relativeLayout = v;
                iconView = (ImageView) v.findViewById(R.id.fs_li_icon);
                titleView = (TextView) v.findViewById(R.id.fs_li_link_title);
                directionsIcon = (ImageView) v.findViewById(R.id.fs_li_directions_icon);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // create a new view
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_search_list_item, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            final Link link = links.get(position);

            // Picks the icon by link kind; each icon is then tinted with the theme's secondary
            // colour.
            if(link.getKind() == Link.Kind.PAGE || link.getKind() == Link.Kind.FEATUREDPAGE)
            {
                holder.iconView.setImageResource(R.drawable.ic_page);
            }
            else if(link.getKind() == Link.Kind.PLACEMARK)
            {
                holder.iconView.setImageResource(R.drawable.ic_placemark);
            }
            else if(link.getKind() == Link.Kind.EVENT)
            {
                holder.iconView.setImageResource(R.drawable.ic_calendar);
            }
            else if (link.getKind() == Link.Kind.ASSETBEACON)
            {
                holder.iconView.setImageResource(R.drawable.ic_tag);
            }
            else if (link.getKind() == Link.Kind.BEACONTAG)
            {
                holder.iconView.setImageResource(R.drawable.ic_tag_label);
            }

            ViewUtils.tintImageView(holder.iconView, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            String title = link.getName();
            // Facilities show a directions icon and, when they have a type name, a title from the
            // amenities_nearest string with that type name instead of the link name.
            // Non-facilities hide the icon but keep its space in the layout.
            if(link.isFacility())
            {
                holder.directionsIcon.setVisibility(View.VISIBLE);
                ViewUtils.tintImageView(holder.directionsIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
                if(!Strings.isNullOrEmpty(link.getTypeName()))
                {
                    title = getString(R.string.amenities_nearest, link.getTypeName());
                }
            }
            else
            {
                holder.directionsIcon.setVisibility(View.INVISIBLE);
            }
            holder.titleView.setText(title);
            holder.titleView.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            holder.relativeLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Logs the query, plus " - " and the link name when there is one, e.g. query
                    // "cafe" and name "Hall" give screen "search/cafe - Hall".
                    String searchTerm = query;
                    if(!Strings.isNullOrEmpty(link.getName()))
                    {
                         searchTerm = query + " - " + link.getName();
                    }
                    MeridianAnalytics.screen("search/" + searchTerm);
                    // A grouped facility leads to directions built from its facility type rather
                    // than from one placemark.
                    if(!Strings.isNullOrEmpty(link.getGroupedBy()) && link.isFacility())
                    {
                        Link packedLink = Link.forDirectionsToPlacemarkType(link.getFacilityType());
                        OpenLinkEvent.link(packedLink).post();
                    }
                    else if(link.isFacility())
                    {
                        // The map id is the part of the link id before the first underscore, e.g.
                        // "m1_p7" gives "m1"; with no underscore it is the whole id.
                        String mapId = link.getId().split("_")[0];
                        EditorKey mapKey = EditorKey.forMap(mapId, MeridianApplication.getCurrentAppKey());
                        Link packedLink = Link.forDirectionsToPlacemark(link.getTypeName(), link.getId(), mapKey);
                        OpenLinkEvent.link(packedLink).post();
                    }
                    else
                    {
                        // Other links open as they are, marked as coming from search and tied to
                        // the tapped view.
                        OpenLinkEvent.link(link).fromSearch().fromView(v).post();
                    }
                }
            });
        }

        // Return the size of your data set (invoked by the layout manager)
        @Override
        public int getItemCount()
        {
            // Zero before the first refresh, while links is still null.
            return links != null ? links.size() : 0;
        }
    }
}
