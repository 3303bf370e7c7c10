/*
 * Shows a page's sub-pages as swipeable tabs. On resume it fetches the main page by the id stored
 * in its arguments, then fetches every page its tabs point to, keeps those of the five supported
 * types, renames each after its tab title and stores them in tabbedPagesList. Each stage posts a
 * PageRequestEvent, and the main-thread handler rebuilds ScreenSlidePagerAdapter over that list
 * and binds the SlidingTabLayout once the list is non-empty. The adapter creates one child
 * fragment per tab when first asked, picked by page type, and reuses it afterwards.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.utils.views.SlidingTabLayout;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PageTabsFragment extends BaseEventedMainActivityFragment
{
    /**
     * Argument key under which newInstance stores the page id and sendPageRequest reads it back.
     */
    private static final String PAGE_ID = "PAGE_ID";
    /**
     * Main page from the last successful response. While it is null, onResume starts a fresh
     * fetch; once set, onResume reuses the tabs already loaded.
     */
    private Page page;
    private PagerAdapter pagerAdapter;
    ViewPager viewPager;
    SlidingTabLayout slidingTabLayout;
    PagesRequest tabbedPagesRequest;
    PageRequest pageRequest;
    /**
     * Tab pages filled by the pages response and read by the adapter for count, titles and
     * fragments; cleared at the start of every fetch.
     */
    List<Page> tabbedPagesList = new ArrayList<>();


    @Override
    protected ChangeToolbarEvent getToolbarStyle()
    {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void cancelRequests()
    {
        // Cancels the main page request, if one was sent, before the base class cancels its own
        // requests.
        if(pageRequest != null)
        {
            pageRequest.cancel();
        }
        super.cancelRequests();
    }

    /**
     * Puts the page id in the fragment's arguments, reusing an existing Bundle if there is one, so
     * the id is still there when sendPageRequest reads it.
     */
    public static PageTabsFragment newInstance(@NonNull String pageId)
    {
        PageTabsFragment f = new PageTabsFragment();
        Bundle b = f.getArguments();
        if(b == null)
        {
            b = new Bundle();
        }
        b.putString(PAGE_ID, pageId);
        f.setArguments(b);
        return f;
    }

    /**
     * Serves one child fragment per entry in tabbedPagesList. The cache array's size is fixed at
     * construction, which is why the handler builds a new adapter each time it runs.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter
    {
        //cached fragments, one per tab
        private Fragment[] fragments;

        public ScreenSlidePagerAdapter(FragmentManager fm, int numOfFragments)
        {
            super(fm);
            fragments = new Fragment[numOfFragments];
        }

        @Override
        public Fragment getItem(int position)
        {
            // Creates the fragment only the first time a position is asked for, then returns the
            // cached one. Every type kept by the pages filter has a branch here: web pages are
            // built from the URL, the others from the tab's page id with the flag set to true.
            if (fragments[position] == null) {
                Fragment f = null;
                Page tab = tabbedPagesList.get(position);

                if(tab.getType() == Page.Type.DEFAULT) {
                    f = PageDefaultFragment.newInstance(tab.getId(), true);
                } else if(tab.getType() == Page.Type.LIST) {
                    f = PageListFragment.newInstance(tab.getId(), true);
                } else if(tab.getType() == Page.Type.EVENT_LIST) {
                    f = EventListFragment.newInstance(tab.getId(), true);
                } else if(tab.getType() == Page.Type.WEBPAGE) {
                    f = WebViewFragment.newInstance(tab.getUrl());
                } else if(tab.getType() == Page.Type.SLIDESHOW) {
                    f = SlideshowFragment.newInstance(tab.getId(), true);
                }
                fragments[position] = f;
            }
            return fragments[position];
        }

        @Override
        public int getCount()
        {
            return tabbedPagesList.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabbedPagesList.get(position).getName();
        }

        @Override
        public long getItemId(int position){
            // Appends the position to the main page id as text and parses the result, e.g. id "42"
            // at position 3 gives "423", i.e. 423. Without a loaded page or page id it falls back
            // to the default item id.
            return page != null && page.getId() != null ? Long.valueOf(page.getId() + position) : super.getItemId(position);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_page_tabs, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.fpt_pager);
        slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.fpt_sliding_tabs);
        // Colours the tab strip from the app theme: primary colour for the background, secondary
        // colour for the indicator on every tab.
        slidingTabLayout.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                return MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor();
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A loaded page means the tab list was already filled, so posting the event only rebinds
        // the views; otherwise the whole chain is fetched again.
        if(page != null)
        {
            new PageRequestEvent().post();
        }
        else
        {
            sendPageRequest();
        }
    }

    private void sendPageRequest()
    {
        // Cancels any fetch still pending and empties the list so results from two fetches are not
        // mixed.
        if(pageRequest != null)
        {
            pageRequest.cancel();
        }
        if(tabbedPagesRequest != null)
        {
            tabbedPagesRequest.cancel();
        }

        tabbedPagesList.clear();
        pageRequest = new PageRequest.Builder()
                .setAppKey(MeridianApplication.getCurrentAppKey())
                .setPageId(getArguments().getString(PAGE_ID))
                .setListener(new MeridianRequest.Listener<Page>()
                {
                    @Override
                    public void onResponse(final Page mainPage)
                    {
                        // Only a page with tabs triggers the second request; a page without tabs
                        // leaves the list empty, so the event handler shows nothing.
                        if (mainPage.getTabs() != null && !mainPage.getTabs().isEmpty())
                        {
                            List<String> pagesId = new ArrayList<>();
                            for (Page.Tab tab : mainPage.getTabs())
                            {
                                pagesId.add(tab.getPageId());
                            }
                            //get the pages of the section
                            tabbedPagesRequest = new PagesRequest.Builder()
                                    .setAppKey(MeridianApplication.getCurrentAppKey())
                                    .setPagesIds(pagesId.toArray(new String[0]))
                                    .setListener(new MeridianRequest.Listener<List<Page>>()
                                    {
                                        @Override
                                        public void onResponse(List<Page> pages)
                                        {
                                            for(Page page : pages)
                                            {
                                                //only supported page types become tabs, named after their tab title
                                                if(page.getType() == Page.Type.DEFAULT || page.getType() == Page.Type.LIST || page.getType() == Page.Type.EVENT_LIST || page.getType() == Page.Type.SLIDESHOW || page.getType() == Page.Type.WEBPAGE)
                                                {
                                                    // Matches the page to its tab by page id and uses
                                                    // the tab title as the name shown in the tab strip.
                                                    for(Page.Tab tab : mainPage.getTabs())
                                                    {
                                                        if(tab.getPageId().equals(page.getId()))
                                                        {
                                                            page.setName(tab.getTitle());
                                                        }
                                                    }
                                                    //add to the adapter
                                                    tabbedPagesList.add(page);
                                                }

                                                // Posted once per returned page, so the handler may
                                                // rebuild the adapter several times as the list
                                                // fills.
                                                new PageRequestEvent().post();
                                            };
                                        }
                                    })
                                    .setErrorListener(new MeridianRequest.ErrorListener()
                                    {
                                        @Override
                                        public void onError(Throwable throwable)
                                        {
                                            LOG.e("Error retrieving pages", throwable);
                                            // Posts even on failure so that any pages already in
                                            // the list are still shown.
                                            new PageRequestEvent().post();
                                        }
                                    })
                                    .build();
                            tabbedPagesRequest.sendRequest();
                        }
                        // The page is stored whether or not it has tabs. The event posted next
                        // does nothing while the list is still empty, but a later onResume skips
                        // refetching because page is set.
                        page = mainPage;
                        new PageRequestEvent().post();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener()
                {
                    @Override
                    public void onError(Throwable throwable)
                    {
                        LOG.e("Error retrieving the sections", throwable);
                    }
                })
                .build();

        pageRequest.sendRequest();
    }

    private class PageRequestEvent extends BaseEvent
    {
        PageRequestEvent()
        {
        }
    } ;

    /**
     * Runs on the main thread because it touches views. Analytics record the screen once, by page
     * id and name, the first time tabs appear. Each call then sets the title and replaces the
     * adapter with a new one sized to the current list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageRequestEvent(final PageRequestEvent ev)
    {
        if(!tabbedPagesList.isEmpty())
        {
            if(firstTimeLoadingFragment)
            {
                MeridianAnalytics.screen( "page/" + page.getId() + "/" + page.getName());
                firstTimeLoadingFragment = false;
            }
            setTitle(page.getName());
            pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), tabbedPagesList.size());
            viewPager.setAdapter(pagerAdapter);
            if(!tabbedPagesList.isEmpty())
            {
                slidingTabLayout.setViewPager(viewPager);
            }
        }
    }
}
