package com.vivo.widget.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the maker's widget library's LinearLayout with night mode: a plain LinearLayout
 * whose night mode (0 = keep its own colours in the dark theme) hands on to the platform's
 * force-dark switch.
 */
public class AnimLinearLayout extends LinearLayout {

    public AnimLinearLayout(Context context) {
        super(context);
    }

    public AnimLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setNightMode(int nightMode) {
        setForceDarkAllowed(nightMode != 0);
    }
}
