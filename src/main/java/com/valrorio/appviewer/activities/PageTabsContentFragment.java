/*
 * Hosts one page inside a tab. On resume it requests the page by its id, and the response comes
 * back as an event on the default EventBus instead of being handled directly. The subscriber runs
 * on the main thread, keeps only events for its own page id, picks a child fragment for the page's
 * type and swaps it into the frame if this fragment is resumed. The subscription lasts from
 * onStart to onStop.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.requests.MeridianRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PageTabsContentFragment extends Fragment {
    public static final String PAGE_ID = "PAGE_ID";

    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("PageTabsContentFragment");

    /**
     * Read from the arguments in onViewCreated; the event handler compares each response's page id
     * with it.
     */
    String pageId;
    /**
     * Set only while one event is being handled, then cleared to null.
     */
    Fragment pageFragment;

    PageRequest request;

    public static PageTabsContentFragment newInstance(@NonNull String pageId) {
        PageTabsContentFragment pageFragment = new PageTabsContentFragment();

        Bundle args = pageFragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(PAGE_ID, pageId);
        pageFragment.setArguments(args);

        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_tabs_content, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pageId = getArguments().getString(PAGE_ID);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register for event bus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister from event bus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The event handler resets pageFragment to null, so this condition holds on every resume:
        // each resume cancels any earlier request and fetches the page again.
        if (pageFragment == null || request != null) {
            if (request != null) {
                request.cancel();
            }
            request = new PageRequest.Builder()
                    .setAppKey(MeridianApplication.getCurrentAppKey())
                    .setPageId(pageId)
                    .setListener(new MeridianRequest.Listener<Page>() {
                        @Override
                        public void onResponse(Page page) {
                            // Posting the page rather than using it here sends the result to the
                            // main-thread subscriber and through its page-id filter.
                            new PageRequestEvent(page).post();
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable throwable) {
                            LOG.e("Error retrieving page", throwable);
                        }
                    })
                    .build();
            request.sendRequest();
        }
    }

    /**
     * DEFAULT and LIST reach the null check below, while EVENT_LIST, WEBPAGE and SLIDESHOW return
     * at once. A TABS page, or any type not listed, leaves the result null and posts an open-link
     * event for the home link.
     */
    private Fragment getFragmentForPage(Page page) {
        Fragment fragment = null;

        if (page.getType() == Page.Type.DEFAULT) {
            fragment = PageDefaultFragment.newInstance(page.getId());

        } else if (page.getType() == Page.Type.LIST) {
            // true makes the list fragment tabbed, so it leaves the title and progress bar alone.
            fragment = PageListFragment.newInstance(page.getId(), true);

        } else if (page.getType() == Page.Type.TABS) {
            // Do nothing because we cant open a TABS page inside another TABS page
            LOG.wtf("We cant open a TABS page inside another TABS page");

        } else if (page.getType() == Page.Type.EVENT_LIST) {
            return EventListFragment.newInstance(page.getId(), true);
        } else if (page.getType() == Page.Type.WEBPAGE) {
            return WebViewFragment.newInstance(page.getUrl());
        } else if (page.getType() == Page.Type.SLIDESHOW) {
            return SlideshowFragment.newInstance(page.getId());
        }

        if (fragment == null) {
            OpenLinkEvent.link(Link.home()).post();
        }

        return fragment;
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, where the child fragment transaction
     * below is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageRequestEvent(PageRequestEvent ev) {
        // Every tab gets every tab's response on the shared bus; each takes only its own page.
        if (!pageId.equals(ev.page.getId())) {
            return;
        }
        pageFragment = getFragmentForPage(ev.page);

        // The fragment is swapped in only when this fragment is resumed and still attached to an
        // activity; a null result from getFragmentForPage is skipped.
        if (isResumed() && pageFragment != null && getActivity() != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.fpt_frame, pageFragment).commit();
        }

        pageFragment = null; // reset to null
    }

    /**
     * Carries the fetched page over the bus; every PageTabsContentFragment instance subscribes to
     * this type, so the handler has to filter by page id.
     */
    private class PageRequestEvent extends BaseEvent {
        Page page;

        PageRequestEvent(Page page) {
            this.page = page;
        }
    }

}
