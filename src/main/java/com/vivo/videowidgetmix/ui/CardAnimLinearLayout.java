/*
 * Exposes AnimLinearLayout as a class that RemoteViews is allowed to inflate in widget layouts;
 * each constructor forwards its arguments unchanged and adds no behaviour.
 */
package com.vivo.videowidgetmix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import com.vivo.widget.common.AnimLinearLayout;

/**
 * RemoteViews refuses to inflate view classes that lack this annotation, so removing it would
 * break any widget layout that uses this class.
 */
@RemoteViews.RemoteView
public class CardAnimLinearLayout extends AnimLinearLayout {

    public CardAnimLinearLayout(Context context) {
        super(context);
    }

    public CardAnimLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CardAnimLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public CardAnimLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr,
                                int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }
}
