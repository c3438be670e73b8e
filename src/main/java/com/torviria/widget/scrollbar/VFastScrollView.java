package com.torviria.widget.scrollbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose scroll bar can be switched on and shown on request.
 */
public class VFastScrollView extends ScrollView {

    public VFastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollBarEnabled(boolean enabled) {
        setVerticalScrollBarEnabled(enabled);
    }

    public void setScrollBarShow(boolean show) {
        if (show) {
            awakenScrollBars();
        }
    }
}
