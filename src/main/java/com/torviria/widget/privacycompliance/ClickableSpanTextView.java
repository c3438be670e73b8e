/*
 * Colors the clickable spans of its text and fades a pressed link on touch: alpha drops to 30%
 * over 200 ms on press and returns to full over 250 ms on release or cancel. onTouchEvent finds
 * the ClickableSpan under the press, keeps it in mLinks, and drives animateDown and animateUp,
 * which reuse two ValueAnimators and hand each other the current alpha so an interrupted fade
 * continues where it stopped. The base color lives in mCurrentColor; init seeds it from the theme
 * default, and configuration or visibility changes re-resolve it and repaint every link through
 * setSpanColor.
 */
package com.torviria.widget.privacycompliance;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import utils.Logger;
import utils.ThemeResourceHelper;

/**
 * @Description : 用于隐私声明中(spannableString)设置点击态颜色和系统跟随。
 * 默认为初始化时获取的颜色，在点击SpannableString文字区域内按下颜色变淡到30%透明度，松开回到原来的颜色。
 * 点击动画 ：
 * 1：按压变化过程的动画曲线["animation": "0.25,0.45,0.3,1.0", "duration": 200]
 * 2：松手回弹变化过程的动画曲线["animation": "0.25,0.45,0.3,1.0", "duration": 250]
 */
public class ClickableSpanTextView extends TextView {
    private static final String TAG = "ClickableSpanTextView";
    /*按压与松手的透明度动画*/
    private ValueAnimator mUpAnimator,mDownAnimator;
    final Interpolator mDownInterpolator = new PathInterpolator(0.25f, 0.45f, 0.3f, 1.0f);
    final Interpolator mUpInterpolator = new PathInterpolator(0.25f, 0.45f, 0.3f, 1.0f);
    /*用于控制ColorSpan的前景色*/
    private ForegroundColorSpan foregroundColorSpan;
    /**
     * Passed to resolveSystemColor on each resolve; a change through enableFollowSystemColor shows
     * only at the next resolve.
     */
    private boolean mEnableFollowColor;
    private boolean hasSpan;
    /**
     * ClickableSpans under the last ACTION_DOWN, kept until the next press; null when that press
     * landed past the end of the text, and read by later UP or CANCEL events and by the return
     * value.
     */
    private ClickableSpan[] mLinks;
    /*松手动画当前作用的范围*/
    private int mUpStart = -1, mUpEnd = -1;
    private int mDefaultColor;
    /**
     * Base link color that setSpanColor paints and whose alpha both fades scale; set by init,
     * setSpanColor and the theme callbacks.
     */
    private int mCurrentColor;

    public ClickableSpanTextView(Context context) {
        this(context, null);
    }

    public ClickableSpanTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickableSpanTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //是否启用系统跟随颜色
        mEnableFollowColor = ThemeResourceHelper.checkRom15AndCurrentThemeIsFollowColor();
        init();
    }
    /**
     * 根据透明度生成颜色值
     * @param color 原颜色
     * @param alpha 透明度系数
     * @return 调整透明度后的颜色
     */
    private int getDisableColor(int color, float alpha){
        // Keeps the low 24 RGB bits and replaces the top byte with the original alpha times the
        // factor, truncated; e.g. 0xFF336699 with 0.3 gives 255*0.3=76.5, cut to 76 (0x4C), so
        // 0x4C336699.
        return (color & 0x00ffffff) | (((int) (Color.alpha(color) * alpha)) << 24);
    }
    /**
     * enable 控制跟随系统的启动和禁用
     * @description 控制跟随系统的启动和禁用
     */
    public void enableFollowSystemColor(boolean enable) {
        mEnableFollowColor = enable;
    }
    /**
     * getsystemcolor 获取系统的色彩值
     * @description 获取系统的色彩值（通过回调设置合适的颜色）
     * @return : int
     */
    private int getsystemcolor(){
        // Whichever callback resolveSystemColor invokes sets mCurrentColor; the return is
        // mCurrentColor as it stands once this call returns, so if no callback has run the
        // previous color comes back.
        ThemeResourceHelper.resolveSystemColor(getContext(), mEnableFollowColor, new ThemeResourceHelper.SystemColorCallback() {
            @Override
            public void setSystemColorByDayModeRom14(int[] colors) {
                // Day mode takes index 3 when hasSystemColors accepts the array, otherwise index
                // 2.
                mCurrentColor = (ThemeResourceHelper.hasSystemColors(colors)) ? colors[3] : colors[2];
            }
            @Override
            public void setSystemColorNightModeRom14(int[] colors) {
                // Night mode takes index 0 under the same check, falling back to index 2.
                mCurrentColor = (ThemeResourceHelper.hasSystemColors(colors)) ? colors[0] : colors[2];
            }
            @Override
            public void setSystemColorRom13AndLess(float alpha) {
                mCurrentColor = ThemeResourceHelper.getSystemColorRom13AndLess();
            }
            @Override
            public void setViewDefaultColor() {
                // This branch is how a value given to setDefaultColor reaches the links.
                mCurrentColor = mDefaultColor;
            }

        });
        return mCurrentColor;
    }

    private void init(){
        //设置链接点击处理
        setMovementMethod(LinkMovementMethod.getInstance());
        //取消背景点击态
        setHighlightColor(Color.TRANSPARENT);
        //获取默认span颜色
        mDefaultColor = ThemeResourceHelper.getDefaultColor(getContext());
        mCurrentColor = mDefaultColor;
        setSpanColor(mCurrentColor);
    }

    /*按下时透明度变化*/
    public void animateDown(final Spannable spannable, final int start, final int end) {
        // One animator is created lazily and reused; its listener is replaced on every call
        // because it captures this call's spannable and range, and a kept old listener would go on
        // recoloring the previous link.
        if (mDownAnimator == null) {
            mDownAnimator =  new ValueAnimator();
            mDownAnimator.setDuration(200);
            mDownAnimator.setInterpolator(mDownInterpolator);
            mDownAnimator.removeAllUpdateListeners();
            mDownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame lays a fresh ForegroundColorSpan over start to end; mCurrentColor
                    // is read per frame, so a color change mid-fade shows at once.
                    foregroundColorSpan = new ForegroundColorSpan(getDisableColor(mCurrentColor, (float) animation.getAnimatedValue("alpha")));
                    spannable.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            });
        } else {
            mDownAnimator.removeAllUpdateListeners();
            mDownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    foregroundColorSpan = new ForegroundColorSpan(getDisableColor(mCurrentColor, (float) animation.getAnimatedValue("alpha")));
                    spannable.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            });
        }
        // If the release animation is still running on the same link, start from its current
        // alpha so the color does not jump. For example, a release at 0.6 makes the press run
        // from 0.6 to 0.3. The running release is finished so its link returns to full color.
        float currentAlpha = 1.0f;
        if (mUpAnimator!= null && mUpAnimator.isRunning()) {
            if (start == mUpStart && end == mUpEnd) {
                currentAlpha = (float) mUpAnimator.getAnimatedValue("alpha");
            }
            mUpAnimator.end();
        }
        // The press always ends at 0.3 of the base alpha after 200 ms, whatever the start value.
        PropertyValuesHolder animateOut = PropertyValuesHolder.ofFloat("alpha", currentAlpha, 0.3f);
        mDownAnimator.setValues(animateOut);
        mDownAnimator.start();
    }
    /*松手的透明度变化*/
    public void animateUp(final Spannable spannable, final int start, final int end) {
        //松手时透明度变化
        if (mUpAnimator == null) {
           mUpAnimator =  new ValueAnimator();
            mUpAnimator.setDuration(250);
            mUpAnimator.setInterpolator(mUpInterpolator);
            mUpAnimator.removeAllUpdateListeners();
            mUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    foregroundColorSpan = new ForegroundColorSpan(getDisableColor(mCurrentColor, (float) animation.getAnimatedValue("alpha")));
                    spannable.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            });
        } else {
            mUpAnimator.removeAllUpdateListeners();
            mUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    foregroundColorSpan = new ForegroundColorSpan(getDisableColor(mCurrentColor, (float) animation.getAnimatedValue("alpha")));
                    spannable.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            });
        }
        // Recorded so a quick re-press of the same link in animateDown picks up this fade's alpha
        // instead of jumping.
        mUpStart = start;
        mUpEnd = end;
        // Defaults to 0.3, where a finished press ends; a press still fading hands over its
        // current alpha and is cancelled rather than ended, so it does not jump to 0.3 first. E.g.
        // a release at 0.7 rises from 0.7 to 1.0.
        float currentAlpha = 0.3f;
        if (mDownAnimator!= null && mDownAnimator.isRunning()) {
            currentAlpha = (float) mDownAnimator.getAnimatedValue("alpha");
            mDownAnimator.cancel();
        }
        PropertyValuesHolder animateOut = PropertyValuesHolder.ofFloat("alpha", currentAlpha, 1.0f);
        mUpAnimator.setValues(animateOut);
        mUpAnimator.start();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-resolves the theme color and repaints every link, so a switch such as day to night
        // mode is reflected.
        setSpanColor(getsystemcolor());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        setSpanColor(getsystemcolor());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so LinkMovementMethod still handles the click; its result is returned
        // on early exits, but the final return ignores it.
        boolean handled = super.onTouchEvent(event);
        int action = event.getAction();
        if (getText() instanceof Spannable) {
            //存储spannable引用
            Spannable buffer = (Spannable) getText();
            if (action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                int widthIncludingPadding = getTotalPaddingLeft();
                int verticalIncludingPadding = getTotalPaddingTop();

                // Touch coordinates become layout coordinates by removing the total left and top
                // padding and adding the scroll offset, since Layout measures from the text
                // origin.
                int sx = x - widthIncludingPadding;
                int sy = y - verticalIncludingPadding;

                sx += getScrollX();
                sy += getScrollY();

                Layout layout = getLayout();
                //记录offset
                int line = layout.getLineForVertical(sy);
                int off = layout.getOffsetForHorizontal(line, sx);
                // A touch past the end of a line keeps the same offset when shifted left by one
                // text size. In that case mLinks is cleared and this returns.
                if (off >= getText().length()) {
                    if (off == layout.getOffsetForHorizontal(line, sx - getTextSize())) {
                        mLinks = null;
                        return handled;
                    }
                }
                //记录按下位置的ClickableSpan
                mLinks = buffer.getSpans(off, off, ClickableSpan.class);
                Logger.debug(TAG,"OffsetForHorizontal off=" + off);
            }
            // MOVE and other actions return super's result without touching mLinks or the colors.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
                //执行动画
                if (mLinks != null && mLinks.length > 0) {
                    // When spans overlap at the offset, only the first one is animated.
                    ClickableSpan clickableSpan = mLinks[0];
                    int start = buffer.getSpanStart(clickableSpan);
                    int end = buffer.getSpanEnd(clickableSpan);
                    // getSpanStart and getSpanEnd give -1 for a span no longer attached to this
                    // text, so nothing is animated then.
                    if (start < 0 || end < 0 || end < start) {
                        return handled;
                    }
                    if (action == MotionEvent.ACTION_DOWN) {
                        foregroundColorSpan = new ForegroundColorSpan(getDisableColor(mCurrentColor, 0.3f));
                        animateDown(buffer, start, end);
                        hasSpan = true;
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
                        foregroundColorSpan = new ForegroundColorSpan(mCurrentColor);
                        animateUp(buffer, start, end);
                        hasSpan = false;
                    }
                }
            } else {
                return handled;
            }
        } else {
            return handled;
        }
        // True whenever the last press recorded a link, so the view keeps receiving that gesture's
        // events; a press elsewhere returns false even if super handled it.
        return mLinks == null || mLinks.length == 0 ? false : true;
    }

    public void setDefaultColor(int defaultColor){
        // Only stores the value; links change only when the theme callback's default branch copies
        // it into mCurrentColor.
        this.mDefaultColor = defaultColor;
    }

    /*修改色彩*/
    public void setSpanColor(int color) {
        // The text must be a SpannableString, since any other non-null CharSequence makes the cast
        // throw ClassCastException; empty or null text is skipped.
        this.mCurrentColor = color;
        foregroundColorSpan = new ForegroundColorSpan(mCurrentColor);
        SpannableString spannableString = (SpannableString) getText();
        if (!TextUtils.isEmpty(spannableString)) {
            int length = spannableString.length();
            ClickableSpan[] spans = spannableString.getSpans(0, length, ClickableSpan.class);
            // Each ClickableSpan range gets a new ForegroundColorSpan in the given color, found
            // through the span's own start and end.
            for (ClickableSpan clickableSpan : spans) {
                spannableString.setSpan(new ForegroundColorSpan(mCurrentColor), spannableString.getSpanStart(clickableSpan), spannableString.getSpanEnd(clickableSpan), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }
}
