package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.Dates;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * An event list page: its events under a header for each day; a tap opens the event.
 */
public class EventListFragment extends BaseMainActivityFragment {

    private static final String PAGE_ID = "PAGE_ID";
    private static final String TABBED = "TABBED";
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EVENT = 1;

    /** Day headers (Strings) and events (Links), in order. */
    private final List<Object> rows = new ArrayList<>();
    private final EventsAdapter adapter = new EventsAdapter();
    private PageRequest pageRequest;

    public static EventListFragment newInstance(@NonNull String pageId) {
        return newInstance(pageId, false);
    }

    public static EventListFragment newInstance(@NonNull String pageId, boolean tabbed) {
        EventListFragment fragment = new EventListFragment();
        Bundle arguments = new Bundle();
        arguments.putString(PAGE_ID, pageId);
        arguments.putBoolean(TABBED, tabbed);
        fragment.setArguments(arguments);
        return fragment;
    }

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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_event_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        ProgressBarEvent.show().post();
        pageRequest = new PageRequest.Builder()
                .setAppKey(MeridianApplication.getCurrentAppKey())
                .setPageId(getArguments().getString(PAGE_ID))
                .setListener(new MeridianRequest.Listener<Page>() {
                    @Override
                    public void onResponse(Page page) {
                        ProgressBarEvent.hide().post();
                        if (!getArguments().getBoolean(TABBED)) {
                            setTitle(page.getName());
                        }
                        MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());
                        showEvents(page.getLinks());
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable tr) {
                        LOG.e("Error retrieving the events", tr);
                        ProgressBarEvent.hide().post();
                    }
                })
                .build();
        pageRequest.sendRequest();
    }

    private void showEvents(List<Link> links) {
        rows.clear();
        String day = null;
        for (Link link : links) {
            String linkDay = Dates.formatDate(link.getStartDate(), "EEEE, MMMM d");
            if (!linkDay.equals(day)) {
                day = linkDay;
                rows.add(day);
            }
            rows.add(link);
        }
        adapter.notifyDataSetChanged();
    }

    /** The event's hours, or "All day". */
    private String timeOf(Link event) {
        if (event.isAllDay() || event.getStartDate() == null) {
            return getString(R.string.event_allday);
        }
        String time = Dates.formatDate(event.getStartDate(), "HH:mm");
        return event.getEndDate() != null ? time + " - " + Dates.formatDate(event.getEndDate(), "HH:mm") : time;
    }

    private class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof String ? TYPE_HEADER : TYPE_EVENT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == TYPE_HEADER ? R.layout.fragment_event_list_section_title : R.layout.fragment_event_list_item;
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            if (rows.get(position) instanceof String) {
                ((TextView) view.findViewById(R.id.fel_section_name)).setText((String) rows.get(position));
                return;
            }
            final Link event = (Link) rows.get(position);
            ((TextView) view.findViewById(R.id.fel_event_name)).setText(event.getName());
            ((TextView) view.findViewById(R.id.fel_event_time)).setText(timeOf(event));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLinkEvent.link(Link.forEvent(event.getId(), event.getName())).post();
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
