/*
 * Paints one light-grey line along the bottom edge of each visible RecyclerView child. It is drawn
 * after the items, over their content. The line is about one density-independent pixel thick.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin divider line under each row.
 */
public class RecyclerViewDividerItemDecoration extends RecyclerView.ItemDecoration {

    public enum Style { BOTTOM }

    private final Paint paint = new Paint();

    public RecyclerViewDividerItemDecoration(Context context, Style style) {
        paint.setColor(Color.LTGRAY);
        // The width is the screen density but never below 1px. Density 0.75 gives 1px, and density
        // 3 gives 3px.
        paint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            canvas.drawLine(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom(), paint);
        }
    }
}
