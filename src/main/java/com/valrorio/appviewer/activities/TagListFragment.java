/*
 * Lists the tags that carry one label and opens a tapped tag through an OpenLinkEvent. A search
 * request built from the label id given to newInstance fills allTags with Link results. Both its
 * success and error paths post a private UpdateUIEvent, whose subscriber hides the progress bar,
 * sets the screen title to the label and refreshes LinksAdapter. onResume chooses between
 * redrawing stored results and searching again.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.SearchRequest;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TagListFragment extends BaseEventedMainActivityFragment {

    private static final String TAG_LABEL_ID = "TAG_LABEL_ID";
    private static final String TAG_LABEL = "TAG_LABEL";
    /**
     * Held so cancelRequests and a new search can cancel the one in flight.
     */
    SearchRequest searchRequest;

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void cancelRequests() {
        if (searchRequest != null)
            searchRequest.cancel();

        super.cancelRequests();
    }

    /**
     * Null before the first search, replaced by a fresh empty list each time a search starts, and
     * read by the adapter.
     */
    List<Link> allTags;

    RecyclerView tagRecyclerView;

    /**
     * Stores both the label shown as the title and the id used in the search query; a new fragment
     * normally has no arguments, so a Bundle is created.
     */
    public static TagListFragment newInstance(@NonNull  String tagLabel, @NonNull String tagLabelId) {

        TagListFragment tagListFragment = new TagListFragment();
        Bundle arguments = tagListFragment.getArguments();

        if (arguments == null) {
            arguments = new Bundle();
        }

        arguments.putString(TAG_LABEL_ID, tagLabelId);
        arguments.putString(TAG_LABEL, tagLabel);
        tagListFragment.setArguments(arguments);

        return tagListFragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tagRecyclerView = (RecyclerView) view.findViewById(R.id.ftl_list);

        tagRecyclerView.setHasFixedSize(true);
        tagRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter field is built with the fragment, so it already exists when the view is
        // created.
        tagRecyclerView.setAdapter(adapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a search has found tags, later resumes redraw from the stored list without a new
        // request; an empty list (a cancelled or failed search) is searched again.
        if (allTags != null && !allTags.isEmpty()) {
            new UpdateUIEvent().post();
        } else {
            sendSearchRequest();
        }

    }

    private void sendSearchRequest() {

        // The progress bar is shown here and hidden only by onUpdateUIEvent, which both listener
        // paths trigger.
        ProgressBarEvent.show().post();

        // Emptied before the request, so a redraw during the search shows no stale rows.
        allTags = new ArrayList<>();

        if (searchRequest != null) {
            searchRequest.cancel();
        }

        // Limits results to asset beacons with the label id: an id of abc gives tag_ids:(abc) AND
        // kind=assetbeacon.
        String queryString = "tag_ids:(" + getArguments().getString(TAG_LABEL_ID)  + ") AND kind=assetbeacon";

        searchRequest = new SearchRequest.Builder()
                .setQuery(queryString)
                .setAppKey(MeridianApplication.getCurrentAppKey())
                .setListener(new MeridianRequest.Listener<List<Link>>() {
                    @Override
                    public void onResponse(List<Link> response) {
                        // Results are appended to the list in the allTags field and then drawn
                        // through the event.
                        allTags.addAll(response);
                        new UpdateUIEvent().post();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable ex) {
                        // Posting on error still hides the progress bar and sets the title; the
                        // list stays empty.
                        new UpdateUIEvent().post();
                        LOG.d("Error", ex);
                    }
                })
                .build();

        searchRequest.sendRequest();

    }

    class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout relativeLayout;
            ImageView iconView;
            TextView titleView;

            public ViewHolder(RelativeLayout v) {
                super(v);

                relativeLayout = v;
                iconView = (ImageView) v.findViewById(R.id.ft_li_icon);
                titleView = (TextView) v.findViewById(R.id.ft_li_link_title);

            }
        }

        @Override
        public LinksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_tag_list_item, parent, false);

            return new LinksAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(LinksAdapter.ViewHolder holder, int position) {

            final Link link = allTags.get(position);

            // Every row shows the tag icon.
            holder.iconView.setImageResource(R.drawable.ic_tag);

            ViewUtils.tintImageView(holder.iconView, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

            holder.titleView.setText(link.getName());
            holder.titleView.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

            holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records a screen named after the tag, such as tagList/Pump 3, before the
                    // link opens.
                    MeridianAnalytics.screen("tagList/" + link.getName());
                    OpenLinkEvent.link(link).fromSearch().fromView(v).post();
                }
            });
        }



        @Override
        public int getItemCount() {
            // Returns 0 before the first search has created the list.
            return allTags != null ? allTags.size() : 0;
        }
    }


    LinksAdapter adapter = new LinksAdapter();
    /**
     * Private to this fragment, so other classes can't create and post it.
     */
    private class UpdateUIEvent extends BaseEvent {}

    /**
     * ThreadMode.MAIN delivers this on the main thread, where the adapter and title are updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(UpdateUIEvent ev) {

        LOG.d("onUpdateUIEvent");
        ProgressBarEvent.hide().post();

        setTitle(getArguments().getString(TAG_LABEL));

        adapter.notifyDataSetChanged();

    }
}
