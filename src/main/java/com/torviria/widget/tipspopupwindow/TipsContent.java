package com.torviria.widget.tipspopupwindow;

import android.view.View;

/**
 * The content of a tips popup (TipsPopupWindow): its close icon, hidden until showClose() shows it.
 */
public class TipsContent {
    private final View mClose;

    TipsContent(View close) {
        mClose = close;
    }

    public TipsContent showClose() {
        mClose.setVisibility(View.VISIBLE);
        return this;
    }

    public View getCloseView() {
        return mClose;
    }
}
