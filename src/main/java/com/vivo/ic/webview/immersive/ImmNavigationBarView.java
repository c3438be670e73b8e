/*
 * Builds a title bar that overlays a CommonWebView. Inside a FrameLayout it stacks a full-width
 * fill view for the background, a hand-drawn back arrow and a centred single-line title, and the
 * layout is the status bar height plus 52dp tall. setImmAlpha drives the bar: it eases the value,
 * fades the fill and, unless they are pinned, the arrow and title, then shows or hides the bar and
 * switches the status-bar icon flag. The arrow and title take their colors and alphas from the
 * fill until a setter pins them, and passing -1 makes them follow again. Tapping the arrow goes
 * back in the web view, or finishes the activity when there is no history.
 */
package com.vivo.ic.webview.immersive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vivo.ic.webview.CommonWebView;
import utils.DisplayUtils;

public class ImmNavigationBarView extends FrameLayout implements ImmNavigationBar {
    protected CommonWebView mWebView;
    protected View mFillView;
    protected BackIconView mBackIconView;
    /**
     * Draws a left-pointing chevron inside its padding with a 2dp round-capped stroke in the
     * paint's color; setColor repaints through postInvalidate, so it may be called off the UI
     * thread.
     */
    private class BackIconView extends View {
        Path mArrowPath;
        Paint mPaint;
        public BackIconView(Context context) {
            super(context);
            mPaint = new Paint();
            mPaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 2));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(0x00000000);
            // The path is built once, on the first draw with a non-zero width, and is not rebuilt
            // if the view later changes size. With the constructor's sizes the chevron spans
            // 39-22-7 = 10dp wide and 52-16-16 = 20dp tall.
            if (mArrowPath == null && getWidth() > 0) {
                // Middle of the padded area: (statusBar+52dp + statusBar+16dp - 16dp)/2 =
                // statusBar+26dp, halfway down the 52dp strip under the status bar.
                int cy = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2;
                int left = getPaddingLeft();
                int right = getWidth() - getPaddingRight();
                int top = getPaddingTop();
                int bottom = getHeight() - getPaddingBottom();
                mArrowPath = new Path();
                mArrowPath.moveTo(right, top);
                mArrowPath.lineTo(left, cy);
                mArrowPath.lineTo(right, bottom);
            }
            if (mArrowPath != null) {
                canvas.drawPath(mArrowPath, mPaint);
            }
        }

        void setColor(int color) {
            mPaint.setColor(color);
            postInvalidate();
        }

        int getColor() {
            return mPaint.getColor();
        }
    }

    protected TextView mTitleView;
    protected Interpolator mInterpolator;
    /**
     * -1F means no alpha is pinned, so setImmAlpha makes the view follow the fill; -1 in the color
     * fields means the color is derived from the background through DisplayUtils.isLightColor.
     */
    protected float mBackIconSettedAlpha = -1F;
    protected int mBackIconSettedColor = -1;
    protected float mTitleSettedAlpha = -1F;
    protected int mTitleSettedColor = -1;
    /**
     * Last color given to setImmColor; it starts at -1, which as an int is the same value as
     * Color.WHITE.
     */
    protected int mUiBarBgColor = -1;
    /**
     * Captured before the bar changes the status bar, so that hiding the bar at alpha 0 can
     * restore the activity's original icon flag.
     */
    protected boolean mInitialStatusDark = false;
    protected int mAllAlphaOffset = 0;

    public ImmNavigationBarView(CommonWebView webView) {
        super(webView.getContext());
        mWebView = webView;
        mInitialStatusDark = ImmStatusBarUtils.isLightStatusBar(webView.getActivity());
        int statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());

        mFillView = new View(mWebView.getContext());
        // The width is MATCH_PARENT from getImmWidth and the height includes the status bar, so
        // the fill also paints behind the status bar.
        addView(mFillView, new FrameLayout.LayoutParams(getImmWidth(), getImmHeight()));

        mBackIconView = new BackIconView(mWebView.getContext());
        int backIconWidth = DisplayUtils.dpToPx(getContext(), 39);
        LayoutParams backIconParams = new LayoutParams(backIconWidth, getImmHeight());
        // The top padding includes the status-bar height, so the arrow is drawn in the 52dp strip
        // below it.
        mBackIconView.setPadding(DisplayUtils.dpToPx(getContext(), 22), statusBarHeight + DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 7), DisplayUtils.dpToPx(getContext(), 16));
        addView(mBackIconView, backIconParams);

        mTitleView = new TextView(mWebView.getContext());
        mTitleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextColor(Color.BLACK);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        // The 55dp side padding keeps the centred text clear of the 39dp back-icon column, and the
        // status-bar top padding pushes the text into the strip below.
        mTitleView.setPadding(DisplayUtils.dpToPx(getContext(), 55), statusBarHeight, DisplayUtils.dpToPx(getContext(), 55), 0);
        LayoutParams titleParams = new LayoutParams(getImmWidth(), getImmHeight());
        addView(mTitleView, titleParams);

        // Runs while mInterpolator is still null, so this first setImmAlpha(0) is applied without
        // easing; it also hides the bar and restores the initial status-bar flag.
        reset();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // do the nothing, for intercept touch event.
            }
        });
        mBackIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBackIconView.getAlpha() == 0F) {
                    return; // ignore clicks while the back icon is invisible
                }
                // Web history is used first; only when there is none does the arrow close the
                // hosting activity, and a null activity is skipped.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    Activity activity = mWebView.getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        });
        mInterpolator = new DecelerateInterpolator(1.6F);
    }

    public CommonWebView getCommonWebView() {
        return mWebView;
    }

    public void setCommonWebView(CommonWebView webView) {
        mWebView = webView;
    }

    public float getImmAlpha() {
        return mFillView.getAlpha();
    }

    @Override
    public int getImmAlphaOffset() {
        return mAllAlphaOffset;
    }

    public float getImmBackIconAlpha() {
        return mBackIconView.getAlpha();
    }

    public int getImmBackIconColor() {
        return mBackIconView.getColor();
    }

    /**
     * topHeight is ignored; the result is whatever setImmColor last stored.
     */
    public int getImmColor(int topHeight) {
        return this.mUiBarBgColor;
    }

    @Override
    public int getImmHeight() {
        return DisplayUtils.getStatusBarHeight(getContext()) + DisplayUtils.dpToPx(getContext(), 52);
    }

    public float getImmTitleAlpha() {
        return mTitleView.getAlpha();
    }

    public int getImmTitleColor() {
        // Reads the default color of the title's ColorStateList and falls back to transparent when
        // there is none.
        return mTitleView.getTextColors() == null ? Color.TRANSPARENT : mTitleView.getTextColors().getDefaultColor();
    }

    public int getImmWidth() {
        return LayoutParams.MATCH_PARENT;
    }

    @Override
    public void reset() {
        // Order matters: the fill alpha is zeroed first, so the following -1F calls make the title
        // and arrow copy that 0. Color.WHITE is the int -1, the same value as the "not pinned"
        // sentinel, so the title and arrow color calls leave both colors derived from the
        // background rather than pinned.
        this.setImmAlpha(0F);
        this.setImmTitleAlpha(-1F);
        this.setImmBackIconAlpha(-1F);
        this.setImmColor(Color.WHITE);
        this.setImmTitleColor(Color.WHITE);
        this.setImmBackIconColor(Color.WHITE);
        this.setImmBackIconAlpha(-1F);
        this.setImmAlphaOffset(0);
    }

    @Override
    public void setImmAlpha(float alpha) {
        if (mInterpolator != null) {
            // DecelerateInterpolator(1.6) maps x to 1-(1-x)^3.2, so an input of 0.5 becomes about
            // 0.89 and the bar turns mostly opaque early.
            alpha = mInterpolator.getInterpolation(alpha);
        }
        mFillView.setAlpha(alpha);
        if (mBackIconSettedAlpha == -1F) {
            mBackIconView.setAlpha(alpha);
        }
        if (mTitleSettedAlpha == -1F) {
            mTitleView.setAlpha(alpha);
        }
        // Any positive alpha shows the bar and picks the icon flag from the background. Exactly 0
        // sets the bar GONE, so it also stops taking touches, and restores the flag captured at
        // construction.
        if (alpha > 0) {
            ImmStatusBarUtils.setLightStatusBar(getCommonWebView().getActivity(), DisplayUtils.isLightColor(mUiBarBgColor));
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
        } else {
            ImmStatusBarUtils.setLightStatusBar(getCommonWebView().getActivity(), mInitialStatusDark);
            if (getVisibility() != GONE) {
                setVisibility(GONE);
            }
        }
    }

    @Override
    public void setImmAlphaOffset(int alphaOffset) {
        mAllAlphaOffset = alphaOffset;
    }

    @Override
    public void setImmBackIconAlpha(float alpha) {
        mBackIconSettedAlpha = alpha;
        // Any value other than -1F pins the arrow alpha, so setImmAlpha leaves it alone; -1F
        // unpins it and copies the current fill alpha, which is already eased.
        if (alpha != -1F) {
            mBackIconView.setAlpha(alpha);
        } else {
            mBackIconView.setAlpha(mFillView.getAlpha());
        }
    }

    @Override
    public void setImmBackIconColor(int color) {
        mBackIconSettedColor = color;
        // Because Color.WHITE equals -1, a request for white does not take this branch; it falls
        // through to the derived color below.
        if (color != -1) {
            mBackIconView.setColor(color);
        } else {
            // Same rule as in setImmColor: white when isLightColor reports the background as
            // light, black otherwise.
            boolean isLight = DisplayUtils.isLightColor(mUiBarBgColor);
            mBackIconView.setColor(isLight ? Color.WHITE : Color.BLACK);
        }
    }

    @Override
    public void setImmColor(int color) {
        // Stored so that later unpin calls and setImmAlpha can derive the colors and the
        // status-bar flag from it.
        mUiBarBgColor = color;
        mFillView.setBackgroundColor(color);
        boolean isLightColor = DisplayUtils.isLightColor(color);
        if (mBackIconSettedColor == -1) {
            mBackIconView.setColor(isLightColor ? Color.WHITE : Color.BLACK);
        }
        if (mTitleSettedColor == -1) {
            mTitleView.setTextColor(isLightColor ? Color.WHITE : Color.BLACK);
        }
        // Checks the fill's alpha, so a hidden bar leaves the status bar style alone.
        if (mFillView.getAlpha() > 0) {
            ImmStatusBarUtils.setLightStatusBar(getCommonWebView().getActivity(), isLightColor);
        }
    }

    @Override
    public void setImmTitleAlpha(float alpha) {
        mTitleSettedAlpha = alpha;
        // Same sentinel scheme as setImmBackIconAlpha: -1F makes the title follow the fill alpha
        // again.
        if (alpha != -1F) {
            mTitleView.setAlpha(alpha);
        } else {
            mTitleView.setAlpha(mFillView.getAlpha());
        }
    }

    @Override
    public void setImmTitleColor(int color) {
        mTitleSettedColor = color;
        if (color != -1) {
            mTitleView.setTextColor(color);
        } else {
            boolean isLight = DisplayUtils.isLightColor(mUiBarBgColor);
            mTitleView.setTextColor(isLight ? Color.WHITE : Color.BLACK);
        }
    }

    @Override
    public void setImmTitleText(String title) {
        mTitleView.setText(title);
    }
}
