package com.torviria.widget.tipspopupwindow;

import android.view.View;

/**
 * The content of a tips popup (b_2): its close icon, hidden until e() shows it.
 */
public class c_2 {
    private final View mClose;

    c_2(View close) {
        mClose = close;
    }

    public c_2 e() {
        mClose.setVisibility(View.VISIBLE);
        return this;
    }

    public View b() {
        return mClose;
    }
}
