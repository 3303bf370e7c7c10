package com.valrorio.meridian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * STAND-IN for the SDK's text view that shrinks its text to fit: a plain TextView.
 */
public class AutofitTextView extends TextView {

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
