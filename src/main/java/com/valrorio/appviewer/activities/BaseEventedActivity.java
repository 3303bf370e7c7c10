package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import org.greenrobot.eventbus.EventBus;

/**
 * An activity that receives the app's events while it is started.
 */
public class BaseEventedActivity extends BaseActivity {

    protected final WhitelabelLogger LOG = WhitelabelLogger.forTag(getClass().getSimpleName()).andFeature(WhitelabelLogger.Feature.UI);

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
