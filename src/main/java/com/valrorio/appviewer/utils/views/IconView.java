/*
 * Draws a TextView's text centred, with an optional circular outline ring around it. The outline's
 * colour and width live in one stroke Paint, and each setter redraws the view. A width of 0, the
 * starting value, means no ring.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An icon drawn as text (the icon strings' glyphs), centred in a circle with an optional outline.
 */
public class IconView extends TextView {

    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(0);
    }

    public void setStrokeColor(int color) {
        stroke.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(int width) {
        stroke.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stroke.getStrokeWidth() > 0) {
            // The stroke is drawn centred on the circle's path, so half its width is removed from
            // each side. For a 100×80 view with width 4, the radius is (80−4)/2 = 38, and the
            // ring's outer edge reaches 40, the view's half height.
            float radius = (Math.min(getWidth(), getHeight()) - stroke.getStrokeWidth()) / 2;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, stroke);
        }
    }
}
