package com.valrorio.appviewer.activities;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;

import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeMenuEvent;
import com.valrorio.appviewer.events.ChangeTitleEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.CollapseSearchViewEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

/**
 * Base for the main activity's fragments; on resume it pushes toolbar, menu and search-view state
 * as events, and it cancels requests when detached.
 */
public abstract class BaseMainActivityFragment extends Fragment {

    protected final WhitelabelLogger LOG = WhitelabelLogger.forTag(getClass().getSimpleName()).andFeature(WhitelabelLogger.Feature.UI);

    protected boolean firstTimeLoadingFragment = true;

    @Override
    public void onResume() {
        super.onResume();

        if (getToolbarStyle() != null) {
            getToolbarStyle().post();
        }

        // Screens that do not allow search expansion also collapse any open search view, so it
        // does not carry over from the previous fragment.
        if (!allowSearchViewToExpand()) {
            ChangeMenuEvent.expanded(menuIsExpanded()).post();

            CollapseSearchViewEvent.get().post();
        } else {
            ChangeMenuEvent.expandedForSearchScreen(menuIsExpanded()).post();
        }
    }

    @Override public void onDetach() {
        // Requests are cancelled before detaching so that listeners do not fire against a fragment
        // that is no longer attached.
        cancelRequests();
        super.onDetach();
    }

    protected abstract ChangeToolbarEvent getToolbarStyle();

    /** Tells of a failed request over the screen, while the screen still has its view. */
    protected void showGenericError() {
        if (getView() != null) {
            Snackbar.make(getView(), getString(R.string.wl_error_generic), Snackbar.LENGTH_LONG).show();
        }
    }

    protected String getFragmentId() {
        return getClass().getSimpleName();
    }

    protected boolean menuIsExpanded() {
        return false;
    }

    protected boolean allowSearchViewToExpand() {
        return false;
    }

    protected boolean addToBackStack() {
        return true;
    }

    /**
     * If the fragment wants to override the default behavior of the action bar back button, the subclass may
     * override this function and return true to consume the event.
     *
     * @return true if the fragment wishes to consume the event
     */
    protected boolean onBackButtonPressed() {
        return false;
    }

    protected void setTitle(String title) {
        ChangeTitleEvent.title(title).post();
    }

    protected void cancelRequests() {
        // Hiding the progress bar here keeps it from staying visible after an in-flight request is
        // dropped; subclasses should call through after cancelling their own requests.
        ProgressBarEvent.hide().post();
    }
}
