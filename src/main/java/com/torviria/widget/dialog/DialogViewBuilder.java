package com.torviria.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

/**
 * Builds the views that the library's dialogs are made of.
 */
public class DialogViewBuilder {
    private final Context mContext;

    private DialogViewBuilder(Context context) {
        mContext = context;
    }

    public static DialogViewBuilder from(Context context) {
        return new DialogViewBuilder(context);
    }

    /**
     * A check box.
     */
    public View createCheckBox() {
        return new CheckBox(mContext);
    }
}
