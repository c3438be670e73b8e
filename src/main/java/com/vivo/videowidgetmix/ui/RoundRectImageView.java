/*
 * Draws the image's bitmap as a rounded rectangle inset from every edge, scaled so the bitmap's
 * width matches the view's width. The bitmap and its shader are captured once from the drawable
 * present at construction. onSizeChanged computes the scale and the inset rectangle, and onDraw
 * paints that rectangle through the scaled shader. Without a bitmap drawable, normal ImageView
 * drawing is used.
 */
package com.vivo.videowidgetmix.ui;

import app.common.VideoWidgetLog;
import app.common.DensityUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.vivo.videowidgetmix.R;

public class RoundRectImageView extends AppCompatImageView {
    private static final String TAG = "RoundRectImageView";
    private Paint mPaint;
    private Bitmap mBitmap;
    private BitmapShader mBitmapShader;
    private Matrix mMatrix;
    private RectF mDrawBitMapRectF;
    private float mBitmapScale = 1;
    private float mWhiteSpace;
    private int mRoundRectRadius;

    public RoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundRectImageView);
        // Radius and margin default to 10 dp and 7 dp in pixels. The margin is multiplied by the
        // bitmap scale in onSizeChanged, so it is measured against the bitmap, not the view.
        mRoundRectRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundRectImageView_radius, DensityUtil.dpToPx(10.0f));
        mWhiteSpace = typedArray.getDimension(R.styleable.RoundRectImageView_whiteSpace, DensityUtil.dpToPx(7.0f));
        typedArray.recycle();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        obtainBitmap();
        if (mBitmap != null) {
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        mMatrix = new Matrix();
        mDrawBitMapRectF = new RectF();
    }

    private void obtainBitmap() {
        Drawable imageViewDrawable = getDrawable();
        // Only a BitmapDrawable yields a bitmap; any other drawable, or none, leaves mBitmap null
        // and onDraw falls back to the superclass.
        if (imageViewDrawable instanceof BitmapDrawable) {
            mBitmap = ((BitmapDrawable) imageViewDrawable).getBitmap();
            VideoWidgetLog.logDebug(TAG, "obtainBitmap: success");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            super.onDraw(canvas);
            return;
        }

        if (mBitmapShader != null) {
            // The shader is only scaled, not translated, so the inset rectangle shows the bitmap
            // with its margin cut away rather than the whole bitmap shrunk.
            mMatrix.setScale(mBitmapScale, mBitmapScale);
            mBitmapShader.setLocalMatrix(mMatrix);
            mPaint.setShader(mBitmapShader);
            canvas.drawRoundRect(mDrawBitMapRectF, mRoundRectRadius, mRoundRectRadius, mPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mBitmap != null) {
            // Example: a 300 px wide view, a 150 px wide bitmap and a 14 px margin give scale 2,
            // inset 28 px and a rectangle from 28 to 272 horizontally. The height plays no part in
            // the scale, so a view taller than the scaled bitmap fills the rest with CLAMP edge
            // pixels.
            mBitmapScale = w * 1f / mBitmap.getWidth();
            //留出 左右以及上下的空间
            float whiteSpace = mWhiteSpace * mBitmapScale;
            mDrawBitMapRectF.set(0 + whiteSpace, 0 + whiteSpace, w - whiteSpace, h - whiteSpace);
        }
    }
}
