package com.torviria.widget.components.divider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A list divider: a thin line as tall as its layout makes it.
 */
public class VDivider extends View {
    private static final int LINE_COLOR = 0x1F000000;

    public VDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(LINE_COLOR);
        }
    }
}
