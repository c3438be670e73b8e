package com.torviria.widget.toolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import utils.DensityHelper;

/**
 * A title bar. In edit mode a VEditLayout (a button at each side and a centred title) takes the
 * title's place.
 */
public class VToolbar extends FrameLayout {
    private final TextView mTitle;
    private final VEditLayout mEditLayout;
    private int mNightMode;

    public VToolbar(Context context) {
        this(context, null);
    }

    public VToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitle = new TextView(context);
        mTitle.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTitle, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showInCenter(false);
        // The edit layout takes its title and button styles from the toolbar's theme overlay.
        mEditLayout = new VEditLayout(new ContextThemeWrapper(context, R.style.TorviriaToolbarEdit));
        addView(mEditLayout);
        mNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * The title in the middle of the bar, or at its start.
     */
    public void showInCenter(boolean center) {
        mTitle.setGravity((center ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL);
    }

    /**
     * Marks the title (or, with editTitle, the edit mode's title) as an accessibility heading when
     * level is above 0.
     */
    public void setHeadingLevel(int level, boolean editTitle) {
        (editTitle ? mEditLayout.getCenterTitle() : mTitle).setAccessibilityHeading(level > 0);
    }

    /**
     * The title's start margin, in dp.
     */
    public void setTitleMarginDimen(int dp) {
        LayoutParams params = (LayoutParams) mTitle.getLayoutParams();
        params.setMarginStart(DensityHelper.dp2px(dp));
        mTitle.setLayoutParams(params);
    }

    public void setEditMode(boolean editMode) {
        mEditLayout.setVisibility(editMode ? VISIBLE : GONE);
        mTitle.setVisibility(editMode ? GONE : VISIBLE);
    }

    public VEditLayout getEditLayout() {
        return mEditLayout;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode != mNightMode) {
            mNightMode = nightMode;
            mEditLayout.updateViewUiModeDayNight();
            mEditLayout.updateButtonViewUiModeDayNight();
        }
    }
}
