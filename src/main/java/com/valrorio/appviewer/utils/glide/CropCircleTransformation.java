/*
 * Glide transformation that paints the source through a shader onto a new square of its shorter
 * side, so only a centred circle is drawn and the corners stay transparent. A positive border
 * shrinks the circle and strokes a white ring in the freed margin.
 */
package com.valrorio.appviewer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops an image to a centred circle, optionally inside a white border of the given width.
 */
public class CropCircleTransformation extends BitmapTransformation {

    private final int borderWidth;

    public CropCircleTransformation(BitmapPool pool) {
        this(pool, 0);
    }

    public CropCircleTransformation(BitmapPool pool, int borderWidth) {
        super(pool);
        this.borderWidth = borderWidth;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Shifts the source so its centre meets the square's centre: a 200×100 source gives size
        // 100 and an offset of (-50, 0), so columns 50 to 149 show.
        shader.setLocalMatrix(translation((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f));
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius - borderWidth, paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.WHITE);
            border.setStrokeWidth(borderWidth);
            // The stroke is centred half a width in, so it covers exactly the margin: size 100 and
            // border 4 give a fill radius of 46 and a ring from 46 to 50.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
        }
        return result;
    }

    private static android.graphics.Matrix translation(float dx, float dy) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(dx, dy);
        return matrix;
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache key, so the border width is part of it to keep results
        // of different widths apart.
        return "CropCircleTransformation(" + borderWidth + ")";
    }
}
