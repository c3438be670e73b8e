/*
 * Builds an outlined text button in code: a centred TextView inside a FrameLayout whose background
 * is one GradientDrawable. The stroke colour and the stroke width are kept in fields because
 * setStroke takes both at once, so changing either one re-applies the pair.
 */
package com.torviria.widget.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import utils.DensityHelper;
import utils.ThemeResourceHelper;

/**
 * An outlined button: a text in a rounded frame. Following the system colour, its text and frame
 * take that colour; following the system fillet, its corners are fully round.
 */
public class VButton extends FrameLayout {
    private static final int CORNER_DP = 12;
    private static final int FILLET_DP = 100;

    private final TextView mButtonText;
    private final GradientDrawable mBackground = new GradientDrawable();
    private int mStrokeWidth = DensityHelper.dp2px(1);
    private int mStrokeColor;

    public VButton(Context context) {
        this(context, null);
    }

    public VButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButtonText = new TextView(context);
        mButtonText.setGravity(Gravity.CENTER);
        mButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The one-attribute array puts android:text at index 0; the array is recycled once it has
        // been read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mButtonText.setText(a.getText(0));
        a.recycle();
        addView(mButtonText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int padding = DensityHelper.dp2px(12);
        // 12dp at the sides and half that, 6dp, above and below.
        setPadding(padding, padding / 2, padding, padding / 2);
        mBackground.setCornerRadius(DensityHelper.dp2px(CORNER_DP));
        setBackground(mBackground);
        setClickable(true);
        setFocusable(true);
        // Runs last, after the stroke width field and the background are set, so the first stroke
        // is 1dp wide in the theme colour.
        setFollowColor(true);
    }

    public void setFollowColor(boolean followColor) {
        // Passing false changes nothing; the colours set before it stay.
        if (followColor) {
            int color = ThemeResourceHelper.getDefaultColor(getContext());
            setTextColor(color);
            setStrokeColor(color);
        }
    }

    public void setFollowFillet(boolean followFillet) {
        // true raises the radius from 12dp to 100dp, enough to round the ends of a button of
        // ordinary height; false returns it to 12dp.
        mBackground.setCornerRadius(DensityHelper.dp2px(followFillet ? FILLET_DP : CORNER_DP));
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mBackground.setStroke(mStrokeWidth, mStrokeColor);
    }

    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
        mBackground.setStroke(mStrokeWidth, mStrokeColor);
    }

    public TextView getButtonTextView() {
        return mButtonText;
    }

    public void setText(CharSequence text) {
        mButtonText.setText(text);
    }

    public void setTextColor(int color) {
        mButtonText.setTextColor(color);
    }

    public void setMinHeight(int minHeight) {
        // Forwards to the view's minimum height, which is in pixels.
        setMinimumHeight(minHeight);
    }
}
