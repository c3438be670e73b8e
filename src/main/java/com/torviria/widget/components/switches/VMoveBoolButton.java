/*
 * Tells user changes apart from changes made in code with a flag that is raised only while a click
 * or a touch event is being handled. The one internal OnCheckedChangeListener forwards a change
 * only while that flag is up. Calling setOnCheckedChangeListener anywhere else would replace this
 * internal listener.
 */
package com.torviria.widget.components.switches;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

import utils.ThemeResourceHelper;

/**
 * A switch whose listener (OnUserCheckedChangeListener) hears only the user's changes, by tap or drag, and not those set
 * in code.
 */
public class VMoveBoolButton extends Switch {
    private static final int UNCHECKED_COLOR = 0xFFBDBDBD;

    public interface OnUserCheckedChangeListener {
        void onCheckedChanged(VMoveBoolButton button, boolean isChecked);
    }

    private OnUserCheckedChangeListener mListener;
    private boolean mFromUser;

    public VMoveBoolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener((button, isChecked) -> {
            // A listener set later still hears changes, since mListener is read at each change.
            if (mFromUser && mListener != null) {
                mListener.onCheckedChanged(this, isChecked);
            }
        });
    }

    public void setOnBBKCheckedChangeListener(OnUserCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * The checked state in the system colour, or in the library's own blue.
     */
    public void enableFollowSystemColor(boolean follow) {
        int color = follow ? ThemeResourceHelper.getDefaultColor(getContext()) : ThemeResourceHelper.getSystemColorRom13AndLess();
        // A state list matches the first entry that fits: the checked state takes the chosen
        // colour and every other state the grey.
        ColorStateList tint = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{color, UNCHECKED_COLOR});
        setThumbTintList(tint);
        setTrackTintList(tint);
    }

    @Override
    public boolean performClick() {
        mFromUser = true;
        try {
            return super.performClick();
        } finally {
            mFromUser = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mFromUser = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            mFromUser = false;
        }
    }
}
