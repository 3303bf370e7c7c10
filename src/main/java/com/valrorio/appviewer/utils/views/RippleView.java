/*
 * Makes a RelativeLayout draw the theme's selectable-item background as its foreground, so the
 * touch feedback appears over its children.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

/**
 * A row container that shows the platform's touch ripple.
 */
public class RippleView extends RelativeLayout {

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, resourceId holds the drawable the attribute points to,
        // which the next line loads.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        setForeground(context.getDrawable(value.resourceId));
    }
}
