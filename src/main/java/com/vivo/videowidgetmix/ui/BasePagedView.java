/*
 * Declares an abstract ViewGroup base that subclasses must fill in to report a scroll progress for
 * a child view on a given page. The progress is computed either from the view alone or relative to
 * a supplied center; every constructor only forwards to ViewGroup.
 */
package com.vivo.videowidgetmix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePagedView extends ViewGroup {

    public BasePagedView(Context context) {
        super(context);
    }

    public BasePagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePagedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BasePagedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract float getScrollProgress(View view, int page);

    public abstract float getScrollProgress(int center, View view, int page);
}
