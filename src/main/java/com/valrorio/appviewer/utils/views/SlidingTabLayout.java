/*
 * Builds one tab per page of a ViewPager's adapter and lays them in a LinearLayout strip inside a
 * horizontal scroller. Tapping a tab sets the pager's current item. A page change redraws the
 * strip, and the strip's onDraw paints the underline under the child whose index equals the
 * current item. The strip reads the pager and the colorizer from the outer fields, so it draws
 * nothing until both are set.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager's pages: a tap selects its page, and the selected tab is
 * underlined in the colour the colorizer gives.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip strip;
    private boolean distributeEvenly;
    private int tabLayoutId;
    private int tabTextViewId;
    private TabColorizer colorizer;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroller's width, so that evenly weighted tabs have
        // space to share.
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Must be called before setViewPager, because the layout and text ids are read only while the
     * tabs are inflated.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabLayoutId = layoutResId;
        tabTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        strip.invalidate();
    }

    /**
     * Clears and rebuilds every tab. The pager must already have an adapter, and
     * setDistributeEvenly and setCustomTabView must already have been called.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing the strip as the parent, without attaching the tab, gives it
            // LinearLayout.LayoutParams, which the cast below depends on.
            View tab = LayoutInflater.from(getContext()).inflate(tabLayoutId, strip, false);
            ((TextView) tab.findViewById(tabTextViewId)).setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
                // Width 0 with weight 1 splits the strip's width equally. With 4 tabs, each gets a
                // quarter.
                params.width = 0;
                params.weight = 1;
            }
            // A final copy of the loop index, for the click listener to capture.
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the strip is redrawn, and its onDraw reads the new current item.
                strip.invalidate();
            }
        });
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so without this line the underline would never
            // be painted.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (viewPager == null || colorizer == null || getChildCount() == 0) return;
            int selected = viewPager.getCurrentItem();
            // A child's index matches its page position, because setViewPager adds the tabs in the
            // adapter's order.
            View tab = getChildAt(selected);
            paint.setColor(colorizer.getIndicatorColor(selected));
            // The underline is 3dp thick. At density 2 it spans the bottom 6 pixels.
            float thickness = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
        }
    }
}
