package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

public class ViewUtils {

    /** Tints the view's background, or gives a view without one that colour. */
    public static void tintBackground(View view, int color) {
        // A tint list has nothing to act on without a background, so the colour itself becomes the
        // background.
        if (view.getBackground() == null) {
            view.setBackgroundColor(color);
        } else {
            view.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }

    public static void tintImageView(ImageView imageView, int color) {
        imageView.setImageTintList(ColorStateList.valueOf(color));
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // Mutating first keeps the tint off other drawables that share the same state. A null
            // drawable is ignored.
            drawable.mutate().setTint(color);
        }
    }

    /** The colour with the given alpha, from 0 to 255. */
    public static int alphaColor(int color, int alpha) {
        // Keeps red, green and blue and replaces the alpha. For example, alpha 128 makes an opaque
        // colour about half transparent.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The screen's width and height in pixels. */
    public static Integer[] screenDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Integer[]{metrics.widthPixels, metrics.heightPixels};
    }
}
