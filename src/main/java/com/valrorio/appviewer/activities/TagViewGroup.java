/*
 * Posts an open-link event that shows the assigned TagBeacon on the map whenever a touch begins
 * anywhere inside this layout, while leaving the touch itself to the child views.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.tags.TagBeacon;

public class TagViewGroup extends RelativeLayout {
    private TagBeacon tag;

    public TagViewGroup(Context context) {
        super(context);
    }

    public TagViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTag(TagBeacon tag) {
        this.tag = tag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN posts, so one gesture (down, moves, up) sends one event rather than
            // one per motion event.
            OpenLinkEvent.link(Link.forShowOnMapTag(tag)).post();
        }
        // Returning false never takes over the gesture, so children still receive every event
        // after the link is posted.
        return false;
    }
}
