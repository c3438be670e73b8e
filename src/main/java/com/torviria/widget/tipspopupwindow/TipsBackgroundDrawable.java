/*
 * Paints a rounded rectangle in the fill color with a thin ring of the stroke color around it,
 * used as the tip content's background. Neither paint is set to a stroke style, so the ring comes
 * from layering: the whole bounds are filled in the stroke color, then a rectangle inset by
 * strokeWidth is filled again in the fill color.
 */
package com.torviria.widget.tipspopupwindow;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import utils.CanvasHelper;
import utils.DensityHelper;

public class TipsBackgroundDrawable extends Drawable {
    /**
     * Ring thickness in pixels: the inner fill is inset by this amount on every side, so the
     * stroke color shows only in that band.
     */
    private static final int strokeWidth = DensityHelper.dp2px(1);
    private int fillColor;
    private int strokeColor;
    private float radius;

    private Paint fillPaint;
    private Paint strokePaint;

    public TipsBackgroundDrawable(int fillColor, int strokeColor) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;

        fillPaint = new Paint();
        fillPaint.setColor(this.fillColor);
        strokePaint = new Paint();
        strokePaint.setColor(this.strokeColor);
        fillPaint.setAntiAlias(true);
        strokePaint.setAntiAlias(true);
    }

    public void setColors(int fillColor, int strokeColor) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        fillPaint.setColor(fillColor);
        strokePaint.setColor(this.strokeColor);
        invalidateSelf();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public void draw(Canvas canvas) {
        CanvasHelper.setCanvasNightMode(canvas, 0);
        Rect rect = getBounds();
        RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        // Example: bounds 0,0-200,80 with strokeWidth 2 give an inner rectangle 2,2-198,78, and
        // both rectangles use the same corner radius.
        RectF rectF1 = new RectF(rect.left + strokeWidth, rect.top + strokeWidth, rect.right - strokeWidth, rect.bottom - strokeWidth); // 填充用

        // 绘制填充色
        canvas.drawRoundRect(rectF, radius, radius, fillPaint);
        // 绘制边框
        canvas.drawRoundRect(rectF, radius, radius, strokePaint);
        // 重新绘制内缩的填充区
        canvas.drawRoundRect(rectF1, radius, radius, fillPaint);
    }
}
