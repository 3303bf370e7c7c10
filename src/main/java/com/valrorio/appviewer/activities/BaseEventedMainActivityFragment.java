package com.valrorio.appviewer.activities;

import org.greenrobot.eventbus.EventBus;

/**
 * A main-screen fragment that receives the app's events while it is started, so that events it
 * posts to itself on resume reach it.
 */
public abstract class BaseEventedMainActivityFragment extends BaseMainActivityFragment {

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
