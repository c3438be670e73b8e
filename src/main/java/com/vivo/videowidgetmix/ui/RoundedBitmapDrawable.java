/*
 * Draws a bitmap clipped to a rounded rectangle. A clamped BitmapShader paints the bitmap at
 * canvas origin into a square whose side is the bitmap's shorter dimension. The square is inset
 * 7dp on every side and its corners are rounded by 10dp.
 */
package com.vivo.videowidgetmix.ui;

import app.common.DensityUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {
    private Paint paint;
    private int size;
    private RectF bounds;
    private float cornerRadius;

    public RoundedBitmapDrawable(Bitmap bitmap) {
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(bitmapShader);
        // A 200x300 bitmap gives size 200, so only its top-left 200x200 area can be shown.
        size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        bounds = new RectF();
        int inset = DensityUtil.dpToPx(7.0F);
        // The shader has no local matrix, so bitmap pixel (x,y) lands at canvas (x,y). The inset
        // therefore crops a border off the bitmap instead of scaling it. draw() uses these fixed
        // coordinates and never reads getBounds().
        bounds.set(inset, inset, size - inset, size - inset);
        cornerRadius = DensityUtil.dpToPx(10.0F);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getOpacity() {
        // Translucent because the pixels outside the rounded corners stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
