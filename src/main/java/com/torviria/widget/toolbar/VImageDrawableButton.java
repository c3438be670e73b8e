/*
 * Draws an optional drawable over a TextView's own drawing and clears the text while the drawable
 * is shown. The setters that change size or placement invalidate the view, and onDraw works out
 * the bounds again on each pass. The drawable's callback together with verifyDrawable lets an
 * animated drawable redraw the view frame by frame.
 */
package com.torviria.widget.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text button that can show a drawable, such as a loading animation, in place of its text.
 */
public class VImageDrawableButton extends TextView {

    /**
     * Where the drawable sits: at the start or the end, vertically centred, at its own size.
     */
    public enum ScaleType {
        FIT_START_CENTER_NOSCALE,
        FIT_END_CENTER_NOSCALE
    }

    private Drawable mImageDrawable;
    private int mImageDrawableWidth;
    private int mImageDrawableHeight;
    private ScaleType mScaleType = ScaleType.FIT_START_CENTER_NOSCALE;

    public VImageDrawableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Drawable getImageDrawable() {
        return mImageDrawable;
    }

    /**
     * Replaces the text with the drawable and starts it when it is animated; null removes it.
     */
    public void setImageDrawableByAnim(Drawable drawable) {
        // The old drawable is stopped and unhooked first, so it no longer runs or asks this view
        // to redraw.
        stopDrawableLoading();
        if (mImageDrawable != null) {
            mImageDrawable.setCallback(null);
        }
        mImageDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            // Only a non-null drawable clears the text; null leaves the text empty, which is why
            // setTextByAnim sets the text afterwards.
            setText("");
            restartDrawableAnimationRunning();
        }
        invalidate();
    }

    /**
     * Removes the drawable and shows the text again.
     */
    public void setTextByAnim(CharSequence text) {
        setImageDrawableByAnim(null);
        setText(text);
    }

    public void restartDrawableAnimationRunning() {
        if (mImageDrawable instanceof Animatable) {
            ((Animatable) mImageDrawable).stop();
            ((Animatable) mImageDrawable).start();
        }
    }

    public void stopDrawableLoading() {
        if (mImageDrawable instanceof Animatable) {
            ((Animatable) mImageDrawable).stop();
        }
    }

    public boolean isDrawableAnimationRunning() {
        return mImageDrawable instanceof Animatable && ((Animatable) mImageDrawable).isRunning();
    }

    public void setImageDrawableWidth(int width) {
        mImageDrawableWidth = width;
        invalidate();
    }

    public void setImageDrawableHeight(int height) {
        mImageDrawableHeight = height;
        invalidate();
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, redraw requests coming through the drawable's callback would be ignored,
        // because the TextView does not otherwise know this drawable.
        return who == mImageDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImageDrawable == null) {
            return;
        }
        // A width or height of 0 or less falls back to the drawable's intrinsic size.
        int width = mImageDrawableWidth > 0 ? mImageDrawableWidth : mImageDrawable.getIntrinsicWidth();
        int height = mImageDrawableHeight > 0 ? mImageDrawableHeight : mImageDrawable.getIntrinsicHeight();
        // E.g. a view 200px wide with 16px of right padding and a 24px drawable at the end: left =
        // 200 - 16 - 24 = 160, and in a view 48px tall, top = (48 - 24) / 2 = 12.
        int left = mScaleType == ScaleType.FIT_START_CENTER_NOSCALE ? getPaddingLeft() : getWidth() - getPaddingRight() - width;
        int top = (getHeight() - height) / 2;
        mImageDrawable.setBounds(left, top, left + width, top + height);
        mImageDrawable.draw(canvas);
    }
}
