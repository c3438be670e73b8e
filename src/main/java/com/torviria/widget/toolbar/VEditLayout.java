/*
 * Provides the toolbar's edit-mode bar: a ViewGroup that creates a center title TextView and two
 * VImageDrawableButton children in its constructor, colors them from theme resources, and places
 * them itself without child LayoutParams gravity. The constructor runs initEditlayoutParams, then
 * initDefStyle, which fills the title color id and default button colors, then ensureChildViews,
 * which uses them. onLayout measures both buttons with one shared spec, reserves the wider
 * button's width on both sides, and measures and places the title in the span between. onDraw may
 * draw a thin line under a single-line title, using the color and alpha fields kept by the line
 * setters.
 */
package com.torviria.widget.toolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Objects;

import utils.AnimUtil;
import utils.CanvasHelper;
import utils.DensityHelper;
import utils.FontScaleHelper;
import utils.FontUtils;
import utils.ResourceHelper;
import utils.RtlHelper;
import utils.StringHelper;
import utils.ThemeColorHelper;
import utils.ThemeResourceHelper;

/**
 * 编辑状态的layout
 */
public class VEditLayout extends ViewGroup {

    private static final String TAG = "VEditLayout";
    /**
     * Created in initDefStyle with dither and anti-aliasing and reused by drawTitleTextLine on
     * every draw; its color and alpha are reset before each rectangle.
     */
    private Paint mPaint;

    private VImageDrawableButton mLeftButton;
    private VImageDrawableButton mRightButton;

    private TextView mCenterTitle;

    private Context mContext;
    /**
     * Chooses the color lookup path in initDefStyle; the three-argument constructor takes it from
     * ThemeColorHelper.isApplyGlobalTheme(context).
     */
    private boolean isApplyGlobalTheme;

    /**
     * Title color resource id: the styled android:textColor, then mapped by
     * ThemeColorHelper.getGlobalIdentifier; 0 when no attribute was found, and
     * updateViewUiModeDayNight only re-reads it when ResourceHelper.isValidResId accepts it.
     */
    private int mTitleTextColorResId;
    /**
     * Read from a boolean resource at construction and switched by
     * setSecondTitleHorLineVisibility; drawTitleTextLine draws only while this and
     * showHighlightLine are both true.
     */
    private boolean drawInEdit;
    private int mSecondTitleHorLineHeight;
    /**
     * Alpha of the color last passed to updateSecondTitleHorLineColor; setSecondTitleHorLineAlpha
     * scales it, for example original 200 at fraction 0.5 gives current alpha 100.
     */
    private int mOriginAlphaSecondTitleHorLine;
    private int mCurAlphaSecondTitleHorLine;
    /**
     * Only the RGB part matters when drawing, because drawTitleTextLine applies
     * mCurAlphaSecondTitleHorLine after setting this color.
     */
    private int mSecondTitleHorLineColor;
    private boolean showHighlightLine = true;
    /**
     * Default button colors restored by resetTwoButtonsTextColorStateList; replaced only by the
     * ColorStateList setters with isReset true and by updateButtonViewUiModeDayNight.
     */
    private ColorStateList mDefaultEditLayoutLeftButtonColors;
    private ColorStateList mDefaultEditLayoutRightButtonColors;

    public VEditLayout(Context context) {
        this(context, null);
    }

    public VEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("CustomViewStyleable")
    public VEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passes defStyleRes 0 and derives the global-theme flag from the context.
        this(context, attrs, defStyleAttr, 0, ThemeColorHelper.isApplyGlobalTheme(context));
    }

    public VEditLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, boolean isApplyGlobalTheme) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mTitleTextColorResId = 0;

        mContext = context;
        this.isApplyGlobalTheme = isApplyGlobalTheme;

        // Order matters. initDefStyle fills the title color id and default button colors that
        // ensureChildViews applies to the new children.
        initEditlayoutParams();
        initDefStyle(attrs);

        ensureChildViews();
    }

    /**
     * One-time setup per view, guarded by a boolean tag stored on the view itself: when
     * AnimUtil.isOptimizeEnabled holds and the tag is not yet true, it sets the tag, applies the
     * font and prepares the button. Later calls read the tag as true and do nothing; an untagged
     * view counts as false.
     */
    private static void ensureButtonInit(TextView view) {
        if (AnimUtil.isOptimizeEnabled(view)) {
            if (!StringHelper.toBoolean(AnimUtil.getTag(view, R.id.torviria_vtoolbar_optimize_viewcomsume_isinit_rom14_0), false)) {
                AnimUtil.setTag(view, R.id.torviria_vtoolbar_optimize_viewcomsume_isinit_rom14_0, true);
                FontUtils.applyFont(view);
                AnimUtil.prepareButton(view);
            }
        }
    }

    /**
     * Visibility is updated before the text: an empty string hides the button as GONE. Because of
     * the string concatenation, a null text reaches StringHelper.isEmpty as the four-character
     * string "null".
     */
    private static void setBtnText(TextView view, CharSequence text) {
        AnimUtil.setVisibility(view, StringHelper.isEmpty(text + "") ? View.GONE : View.VISIBLE);
        ensureButtonInit(view);
        view.setText(text);
    }

    public void setLeftButtonText(CharSequence text) {
        setBtnText(mLeftButton, text);
    }

    public void setRightButtonText(CharSequence text) {
        setBtnText(mRightButton, text);
    }

    public CharSequence getLeftButtonText() {
        return mLeftButton.getText();
    }

    public CharSequence getRightButtonText() {
        return mRightButton.getText();
    }

    /**
     * Same visibility rule as setBtnText, but the center title only gets the font on first use,
     * not AnimUtil.prepareButton.
     */
    public void setCenterTitleText(CharSequence text) {
        AnimUtil.setVisibility(mCenterTitle, StringHelper.isEmpty(text + "") ? View.GONE : View.VISIBLE);
        ensureCenterTitleInit(mCenterTitle);
        mCenterTitle.setText(text);
    }

    /**
     * Shares the same tag id as ensureButtonInit; the flag lives on each view, so the title and
     * buttons are tracked separately.
     */
    private static void ensureCenterTitleInit(TextView view) {
        if (AnimUtil.isOptimizeEnabled(view)) {
            if (!StringHelper.toBoolean(AnimUtil.getTag(view, R.id.torviria_vtoolbar_optimize_viewcomsume_isinit_rom14_0), false)) {
                AnimUtil.setTag(view, R.id.torviria_vtoolbar_optimize_viewcomsume_isinit_rom14_0, true);
                FontUtils.applyFont(view);
            }
        }
    }

    public CharSequence getCenterTitleViewText() {
        return mCenterTitle.getText();
    }

    public TextView getLeftButton() {
        return mLeftButton;
    }

    public TextView getRightButton() {
        return mRightButton;
    }

    public TextView getCenterTitle() {
        return mCenterTitle;
    }

    public void setCenterTitleContentDescription(String desc) {
        mCenterTitle.setContentDescription(desc);
    }

    /**
     * 设置左按钮样式
     *
     * @param backgroundResId 背景资源
     * @param width           宽度(dp)，小于0时不设置
     * @param height          高度(dp)，小于0时不设置
     * @param topOrRightMagin 水平偏移(dp)，小于0时不设置
     */
    public void setLeftButtonStyle(int backgroundResId, int width, int height, int topOrRightMagin) {
        // Resets gravity and inner padding so the new background is centered; the dp arguments use
        // -1 (or any negative) to skip a step, and 0 is applied.
        mLeftButton.setBackgroundResource(backgroundResId);
        mLeftButton.setGravity(Gravity.CENTER);
        mLeftButton.setPaddingRelative(0, 0, 0, 0);
        if (width > -1) {
            // The minimum is lowered to the requested size first, otherwise a larger minimum width
            // would override setWidth; for example a 48px minimum with a 30px request becomes
            // 30px.
            AnimUtil.setMinimumWidth(mLeftButton,
                    Math.min(mLeftButton.getMinimumWidth(), DensityHelper.dp2px(width)));
            mLeftButton.setWidth(DensityHelper.dp2px(width));
        }
        if (height > -1) {
            AnimUtil.setMinimumHeight(mLeftButton,
                    Math.min(mLeftButton.getMinimumHeight(), DensityHelper.dp2px(height)));
            mLeftButton.setHeight(DensityHelper.dp2px(height));
        }
        if (topOrRightMagin > -1) {
            // Clears only this layout's start padding and then shifts the button by a positive X
            // translation, which moves it toward the screen's right in both LTR and RTL.
            setPaddingRelative(0, getPaddingTop(), getPaddingEnd(), getPaddingBottom());
            float translationX = 0;
            mLeftButton.setTranslationX(translationX + DensityHelper.dp2px(topOrRightMagin));
        }
    }

    /**
     * 设置右按钮样式
     *
     * @param backgroundResId 背景资源
     * @param width           宽度(dp)，小于0时不设置
     * @param height          高度(dp)，小于0时不设置
     * @param topOrRightMagin 水平偏移(dp)，小于0时不设置
     */
    public void setRightButtonStyle(int backgroundResId, int width, int height, int topOrRightMagin) {
        mRightButton.setBackgroundResource(backgroundResId);
        mRightButton.setGravity(Gravity.CENTER);
        // Mirrors setLeftButtonStyle: same dp rules, -1 skips.
        mRightButton.setPaddingRelative(0, 0, 0, 0);
        if (width > -1) {
            AnimUtil.setMinimumWidth(mRightButton,
                    Math.min(mRightButton.getMinimumWidth(), DensityHelper.dp2px(width)));
            mRightButton.setWidth(DensityHelper.dp2px(width));
        }
        if (height > -1) {
            AnimUtil.setMinimumHeight(mRightButton,
                    Math.min(mRightButton.getMinimumHeight(), DensityHelper.dp2px(height)));
            mRightButton.setHeight(DensityHelper.dp2px(height));
        }
        if (topOrRightMagin > -1) {
            float translateX = 0;
            // Clears this layout's end padding and shifts the right button by a negative X
            // translation, toward the screen's left.
            setPaddingRelative(getPaddingStart(), getPaddingTop(), 0, getPaddingBottom());
            mRightButton.setTranslationX(translateX - DensityHelper.dp2px(topOrRightMagin));
        }
    }

    public void startRightButtonLoading(Drawable drawable) {
        // If the same drawable is already shown: null does nothing, otherwise the text is cleared
        // and the running animation restarted. A different drawable, including null, is swapped in
        // through the animated setter.
        if (mRightButton.getImageDrawable() == drawable) {
            if (drawable == null) {
                return;
            }
            mRightButton.setText("");
            restartRightButtonLoading();
            return;
        }
        mRightButton.setImageDrawableByAnim(drawable);
    }

    public void finishRightButtonLoading(CharSequence text) {
        mRightButton.setTextByAnim(text);
    }

    public void restartRightButtonLoading() {
        mRightButton.restartDrawableAnimationRunning();
    }

    public void stopRightButtonLoading() {
        mRightButton.stopDrawableLoading();
    }

    public boolean isRightButtonLoading() {
        return mRightButton.isDrawableAnimationRunning();
    }

    /**
     * 初始化参数
     */
    private void initEditlayoutParams() {
        // The bar starts hidden and fills its parent; setWillNotDraw(false) is required because a
        // ViewGroup otherwise skips onDraw, and the title line is drawn there.
        setVisibility(View.GONE);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setFocusable(true);
        setWillNotDraw(false);
        setId(ViewGroup.NO_ID);
        setBackground(null);

    }

    /**
     * 读取默认样式：标题颜色、按钮文字颜色及横线参数
     *
     * @param attrs
     */
    private void initDefStyle(AttributeSet attrs) {
        // Line visibility and thickness come from resources before any setter runs.
        drawInEdit = ResourceHelper.getBoolean(mContext, R.bool.torviria_vtoolbar_drawInEdit_rom13_5);

        mSecondTitleHorLineHeight = ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_horizontal_line_height_rom13_5);

        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        // Reads the layout's own attrs against the same default style attribute the center title
        // TextView is created with, so the color id matches the title's styled color.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.VActionMenuItemView, R.attr.vToolBarEditCenterTitleStyle, 0);
        mTitleTextColorResId = a.getResourceId(R.styleable.VActionMenuItemView_android_textColor, 0);
        a.recycle();
        mTitleTextColorResId = ThemeColorHelper.getGlobalIdentifier(mContext, mTitleTextColorResId, isApplyGlobalTheme, "window_Title_Color_light", "color", "vivo");
        int colorCur;
        // With the global theme, the button color resource is derived from the title color id;
        // otherwise a named system color is used with ThemeResourceHelper's default as fallback.
        if (isApplyGlobalTheme) {
            int buttonTextColorResId = ThemeColorHelper.getGlobalColorIdentifier(mContext, mTitleTextColorResId, true, "title_btn_text_defualt_normal_light");
            colorCur = ResourceHelper.getColor(mContext, buttonTextColorResId);
        } else {
            colorCur = ThemeResourceHelper.getSystemColor(mContext, "torviria.toolbar.edit_button_text_color", ThemeResourceHelper.getDefaultColor(mContext));
        }
        // Both sides get their own ColorStateList built from the same color, so later replacing
        // one default leaves the other.
        mDefaultEditLayoutLeftButtonColors = AnimUtil.createColorStateList(colorCur);
        mDefaultEditLayoutRightButtonColors = AnimUtil.createColorStateList(colorCur);
    }

    public void setFontScaleLevel_LeftButton(int level) {
        FontScaleHelper.setFontScaleLevel(mContext, mLeftButton, level);
    }

    public void setFontScaleLevel_RightButton(int level) {
        FontScaleHelper.setFontScaleLevel(mContext, mRightButton, level);
    }

    public void setFontScaleLevel_CenterButton(int level) {
        FontScaleHelper.setFontScaleLevel(mContext, mCenterTitle, level);
    }

    public void setLeftButtonBackground(int resId) {
        mLeftButton.setBackgroundResource(resId);
    }

    /**
     * Values of 0 or below are ignored and the current max lines stay.
     */
    public void setMaxLines(int lines) {
        if (lines > 0) {
            mCenterTitle.setMaxLines(lines);
        }
    }


    public void setLeftButtonTextAppearance(int resId) {
        mLeftButton.setTextAppearance(mContext, resId);
    }

    public void setLeftButtonTextColor(int color) {
        // Passes isReset false, so the color is temporary and resetTwoButtonsTextColorStateList
        // brings back the stored default.
        setLeftButtonTextColor(AnimUtil.createColorStateList(color), false);
    }

    /**
     * With isReset true the colors also become the default that resetTwoButtonsTextColorStateList
     * and later resets restore.
     */
    public void setLeftButtonTextColor(ColorStateList colors, boolean isReset) {
        mLeftButton.setTextColor(colors);
        if (isReset) {
            mDefaultEditLayoutLeftButtonColors = colors;
        }
    }

    /**
     * Applies one color to both buttons without touching the stored defaults, so
     * resetTwoButtonsTextColorStateList undoes it.
     */
    void setTwoButtonsTextColorStateList(int normalColor) {
        ColorStateList colorStateList = AnimUtil.createColorStateList(normalColor);

        AnimUtil.setTextColorStateList(mLeftButton, colorStateList);
        AnimUtil.setTextColorStateList(mRightButton, colorStateList);
    }

    void resetTwoButtonsTextColorStateList() {
        AnimUtil.setTextColorStateList(mLeftButton, mDefaultEditLayoutLeftButtonColors);
        AnimUtil.setTextColorStateList(mRightButton, mDefaultEditLayoutRightButtonColors);
    }

    /**
     * Stores the color and its alpha as the new full alpha, discarding any earlier
     * setSecondTitleHorLineAlpha fraction; no invalidate, so it shows at the next draw.
     */
    public void updateSecondTitleHorLineColor(int lineColor) {
        mSecondTitleHorLineColor = lineColor;
        mOriginAlphaSecondTitleHorLine = Color.alpha(lineColor);
        mCurAlphaSecondTitleHorLine = mOriginAlphaSecondTitleHorLine;
    }

    public void setRightButtonTextAppearance(int resId) {
        mRightButton.setTextAppearance(mContext, resId);
    }

    public void setRightButtonTextColor(int color) {
        setRightButtonTextColor(AnimUtil.createColorStateList(color), false);
    }

    /**
     * Same rule as setLeftButtonTextColor(ColorStateList, boolean), for the right button.
     */
    public void setRightButtonTextColor(ColorStateList colors, boolean isReset) {
        mRightButton.setTextColor(colors);
        if (isReset) {
            mDefaultEditLayoutRightButtonColors = colors;
        }
    }

    public void setCenterTitleTextColor(int color) {
        mCenterTitle.setTextColor(color);
    }

    public void setCenterTitleTextAppearance(int resId) {
        mCenterTitle.setTextAppearance(mContext, resId);
    }

    public void setCenterTitleShadowLayer(float shadowRadius, float shadowDx, float shadowDy, int shadowColor) {
        mCenterTitle.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    public void setLeftButtonVisibility(int visibility) {
        mLeftButton.setVisibility(visibility);
    }

    public void setRightButtonVisibility(int visibility) {
        mRightButton.setVisibility(visibility);
    }

    public void setLeftButtonClickListener(OnClickListener l) {
        mLeftButton.setOnClickListener(l);
    }

    public void setLeftButtonAlpha(float alpha) {
        mLeftButton.setAlpha(alpha);
    }

    public void setRightButtonEnable(boolean canclick) {
        mRightButton.setEnabled(canclick);
    }

    public void setLeftButtonEnable(boolean canclick) {
        mLeftButton.setEnabled(canclick);
    }

    public void setRightButtonAlpha(float alpha) {
        mRightButton.setAlpha(alpha);
    }

    public void setRightButtonClickListener(OnClickListener l) {
        mRightButton.setOnClickListener(l);
    }

    public void setRightButtonContentDescription(String desc) {
        mRightButton.setContentDescription(desc);
    }

    public void setLeftButtonContentDescription(String desc) {
        mLeftButton.setContentDescription(desc);
    }

    public void setRightButtonLoadingDrawableHeight(int height) {
        mRightButton.setImageDrawableHeight(height);
    }

    public void setRightButtonLoadingDrawableWidth(int width) {
        mRightButton.setImageDrawableWidth(width);
    }

    public void setRightButtonLoadingScaleType(VImageDrawableButton.ScaleType scaleType) {
        mRightButton.setScaleType(scaleType);
    }

    /**
     * The title moves half as far as the left button, for example tx 40 gives 40 for the button
     * and 20 for the title.
     */
    public void translateXForLeftSide(float tx) {
        mLeftButton.setTranslationX(tx);
        mCenterTitle.setTranslationX(tx / 2f);
    }

    public void setMaxEms(int maxEms) {
        mCenterTitle.setMaxEms(maxEms);
    }

    /**
     * 创建中间标题和左右按钮，并添加到本View中
     */
    private void ensureChildViews() {
        // Vertical padding for the title; its horizontal padding from the style is kept.
        int padding = ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_edit_center_margin_startend_rom13_5);
        // Children are added title, left button, right button, so their child indices are 0, 1 and
        // 2; onLayout refers to the fields, not to indices.
        mCenterTitle = new TextView(mContext, null, R.attr.vToolBarEditCenterTitleStyle);
        mCenterTitle.setId(R.id.torviria_vtoolbar_edit_center_title_rom14_0);
        mCenterTitle.setGravity(Gravity.CENTER);
        mCenterTitle.setMinWidth(ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_text_touch_area_min_width_rom13_5));
        // Uses mTitleTextColorResId, which initDefStyle must have set before this runs.
        AnimUtil.setTextColor(mCenterTitle, ResourceHelper.getColor(mContext, mTitleTextColorResId));
        mCenterTitle.setFocusable(false);
        mCenterTitle.setClickable(false);
        mCenterTitle.setPadding(mCenterTitle.getPaddingLeft(), padding, mCenterTitle.getPaddingRight(), padding);
        mCenterTitle.setMaxLines(ResourceHelper.getInteger(mContext, R.integer.torviria_vtoolbar_title_maxlines_rom13_5));
        refreshLanguage(mCenterTitle);
        ViewGroup.LayoutParams titleLayoutParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mCenterTitle, titleLayoutParams);



        // Both buttons take the same horizontal padding dimension on both sides.
        int hPadding = ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_edit_start_padding_rom13_5);
        mLeftButton = new VImageDrawableButton(mContext, null, R.attr.vToolBarEditButtonStyle);
        mLeftButton.setId(R.id.torviria_vtoolbar_edit_left_button_rom14_0);
        mLeftButton.setPadding(hPadding, 0, hPadding, 0);
        mLeftButton.setMinHeight(ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_touch_area_min_height_rom13_5));
        mLeftButton.setMinWidth(ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_text_touch_area_min_width_rom13_5));
        mLeftButton.setGravity(Gravity.START | Gravity.CENTER);
        mLeftButton.setMaxLines(2);
        mLeftButton.setEllipsize(TextUtils.TruncateAt.END);
        // Starts from the defaults computed in initDefStyle.
        AnimUtil.setTextColorStateList(mLeftButton, mDefaultEditLayoutLeftButtonColors);
        mLeftButton.setScaleType(VImageDrawableButton.ScaleType.FIT_START_CENTER_NOSCALE);
        ViewGroup.LayoutParams leftLayoutParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mLeftButton, leftLayoutParams);

        hPadding = ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_edit_start_padding_rom13_5);
        mRightButton = new VImageDrawableButton(mContext, null, R.attr.vToolBarEditButtonStyle);
        mRightButton.setId(R.id.torviria_vtoolbar_edit_right_button_rom14_0);
        mRightButton.setPadding(hPadding, 0, hPadding, 0);
        mRightButton.setMinHeight(ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_touch_area_min_height_rom13_5));
        mRightButton.setMinWidth(ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_text_touch_area_min_width_rom13_5));
        mRightButton.setGravity(Gravity.END | Gravity.CENTER);
        mRightButton.setMaxLines(2);
        mRightButton.setEllipsize(TextUtils.TruncateAt.END);
        AnimUtil.setTextColorStateList(mRightButton, mDefaultEditLayoutRightButtonColors);

        // The loading drawable box is square: width and height read the same dimension.
        mRightButton.setImageDrawableWidth(ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_editmode_rightbutton_loadingdrawable_widthheight_rom14_0));
        mRightButton.setImageDrawableHeight(ResourceHelper.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_editmode_rightbutton_loadingdrawable_widthheight_rom14_0));
        mRightButton.setScaleType(VImageDrawableButton.ScaleType.FIT_END_CENTER_NOSCALE);

        ViewGroup.LayoutParams rightLayoutParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mRightButton, rightLayoutParams);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale may have changed, so the title's ellipsis mode is chosen again.
        refreshLanguage(mCenterTitle);
    }

    /**
     * END or MIDDLE ellipsis according to ResourceHelper.useEndEllipsize for the view's context;
     * null is ignored.
     */
    private static void refreshLanguage(TextView title) {
        if (title == null) {
            return;
        }
        title.setEllipsize(ResourceHelper.useEndEllipsize(title.getContext()) ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Font scale limits are applied each time the view attaches to a window.
        updateTitleFontLevelLimit();
    }

    /**
     * All three views get level 5 when FontScaleHelper reports a limit at level 6, and level 6
     * otherwise.
     */
    public void updateTitleFontLevelLimit() {
        boolean atMostNormalFontLine = FontScaleHelper.isFontScaleLevelLimited(mContext, 6);
        setFontScaleLevel_LeftButton(atMostNormalFontLine ? 5 : 6);
        setFontScaleLevel_RightButton(atMostNormalFontLine ? 5 : 6);
        setFontScaleLevel_CenterButton(atMostNormalFontLine ? 5 : 6);
    }

    /**
     * Ignores l, t, r and b and works from its own size and padding; it measures children here as
     * well, since the class has no onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int parentLeft = paddingLeft;
        int parentRight = width - paddingRight;
        int parentTop = paddingTop;
        int parentBottom = height - paddingBottom;

        //导航栏样式,从屏幕左到右看，按照顺序可能分别就是左侧按钮、中间标题、右侧按钮
        measureBtnMargins(parentRight - parentLeft, parentBottom - parentTop);

        // In RTL the right button is placed on the screen's left edge and the left button on the
        // right edge.
        final boolean isLayoutRtl = RtlHelper.isRtl(mContext);

        //下面始终表示左边的按钮
        int layoutLPos = layoutChildLeft(isLayoutRtl ? mRightButton : mLeftButton, parentLeft, parentRight, height);
        //下面始终表示右边的按钮
        int layoutRPos = layoutChildRight(isLayoutRtl ? mLeftButton : mRightButton, parentLeft, parentRight, height);
        // Both sides reserve the wider button, which keeps the title span symmetric: width 1080,
        // no padding, buttons 200 and 150 give both sides 200 and a title span from 200 to 880,
        // width 680.
        layoutLPos = Math.max(layoutLPos, layoutRPos);
        layoutRPos = layoutLPos;

        int titleLeft = layoutLPos;
        int titleRight = getWidth() - layoutRPos;

        measureCenterTitleMargins(titleRight - titleLeft,
                parentRight - parentLeft, parentBottom - parentTop);

        layoutChildCenter(mCenterTitle,
                titleRight - titleLeft, titleLeft, parentRight - layoutRPos, height);
    }

    /**
     * Each button may take half of what remains after the title's minimum width: 1080 wide with a
     * 200 minimum gives 440. With WRAP_CONTENT params, getChildMeasureSpec turns EXACTLY 440 into
     * AT_MOST 440. The right button is measured with the left button's specs.
     */
    private void measureBtnMargins(int maxWidth, int maxHeight) {
        int maxBtnWidth = 0;
        maxBtnWidth = (maxWidth - mCenterTitle.getMinWidth()) / 2;


        final ViewGroup.LayoutParams btnLayoutParamsLeft = mLeftButton.getLayoutParams();
        int childMeasureWidthSpecLeft = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(maxBtnWidth, MeasureSpec.EXACTLY), 0, btnLayoutParamsLeft.width);

        int childMeasureHeightSpecLeft = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY), 0, btnLayoutParamsLeft.height);

        mLeftButton.measure(childMeasureWidthSpecLeft, childMeasureHeightSpecLeft);
        mRightButton.measure(childMeasureWidthSpecLeft, childMeasureHeightSpecLeft);
    }

    /**
     * Passing maxWidth itself as the child dimension makes getChildMeasureSpec return EXACTLY
     * maxWidth, so the title is measured to the full span; its WRAP_CONTENT height becomes AT_MOST
     * availableHeight.
     */
    private void measureCenterTitleMargins(int maxWidth, int maxHeight, int availableHeight) {
        final ViewGroup.LayoutParams titleLayoutParams = mCenterTitle.getLayoutParams();
        int titleWidthSpec = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), 0, maxWidth);

        int childMeasureHeightSpec = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY), 0, titleLayoutParams.height);

        mCenterTitle.measure(titleWidthSpec, childMeasureHeightSpec);
    }

    /**
     * Lays out mCenterTitle starting at left. Its width is the measured width when that fits in
     * mMaxTitleWidth, raised to the title's minimum width, otherwise the full span; vPadding
     * centers it vertically in the given height. The right argument is not read.
     */
    private void layoutChildCenter(TextView child, int mMaxTitleWidth, int left, int right, int bottomMargin) {
        final int childWidth = child.getMeasuredWidth();
        final int childHeight = child.getMeasuredHeight();
        final int vPadding = (bottomMargin - childHeight) / 2;
        final int minTitleWidth = child.getMinWidth();

        int titleStartLeft = left;
        int titleEndRight = mMaxTitleWidth;
        if (childWidth <= mMaxTitleWidth) {
            titleEndRight = childWidth;
            if (titleEndRight < minTitleWidth) {
                titleEndRight = minTitleWidth;
            }
        }
        titleEndRight += titleStartLeft;

        mCenterTitle.layout(titleStartLeft, vPadding, titleEndRight, vPadding + childHeight);
    }


    /**
     * Places the child at the given left edge, centered vertically: height 168 and child 96 give
     * top 36. Returns the child's width for onLayout's symmetric title span.
     */
    private static int layoutChildLeft(TextView child, int left,
                                       int right, int bottomMargin) {
        final int childHeight = child.getMeasuredHeight();
        final int childWidth = child.getMeasuredWidth();
        final int vPadding = (bottomMargin - childHeight) / 2;

        child.layout(left, vPadding, left + childWidth, vPadding + childHeight);
        return childWidth;
    }


    /**
     * Mirror of layoutChildLeft, ending at the given right edge; also returns the child's width.
     */
    private static int layoutChildRight(TextView child, int left,
                                        int right, int bottomMargin) {
        final int childHeight = child.getMeasuredHeight();
        final int childWidth = child.getMeasuredWidth();
        final int vPadding = (bottomMargin - childHeight) / 2;

        child.layout(right - childWidth, vPadding, right, vPadding + childHeight);
        return childWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTitleTextLine(canvas);
    }

    private void drawTitleTextLine(Canvas canvas) {
        // No line when the text would wrap: maxLines above 1 and one-line text width greater than
        // the title's measured width.
        if (drawInEdit && showHighlightLine) {
            int textViewHeight = 0;
            int lineThickness = mSecondTitleHorLineHeight;
            int mMargin = 0;

            //获取一行要显示的文字宽度
            int maxLines = mCenterTitle.getMaxLines();
            final int titleWidth = mCenterTitle.getMeasuredWidth();
            final CharSequence text = Objects.toString(mCenterTitle.getText(), "");
            float textWidth = mCenterTitle.getPaint().measureText(text, 0, text.length());
            if (!(maxLines > 1 && textWidth > titleWidth)) {
                Paint.FontMetrics fontMetrics = mCenterTitle.getPaint().getFontMetrics();
                // Centered on the text, not the view: title left 200, width 680 and text 300 give
                // a line from 390 to 690. Its top is the title's bottom minus fontMetrics.bottom,
                // near the lowest glyph extent.
                int lineLeft = (int) (mCenterTitle.getLeft() + (titleWidth - textWidth) / 2);
                int lineTop = (int) (mCenterTitle.getBottom() - fontMetrics.bottom - mMargin);
                int lineRight = (int) (textWidth + lineLeft);
                int lineBottom = lineTop + lineThickness;
                mPaint.setColor(mSecondTitleHorLineColor);
                // Applied after setColor, so the current alpha overrides the color's own alpha.
                mPaint.setAlpha(mCurAlphaSecondTitleHorLine);
                CanvasHelper.prepareCanvas(canvas, textViewHeight);
                canvas.drawRect(lineLeft, lineTop, lineRight, lineBottom, mPaint);
            }
        }
    }

    /* 是否绘制标题下方的横线 */
    public void setSecondTitleHorLineVisibility(boolean drawInHead) {
        // Same value returns early to avoid a redraw.
        if (drawInEdit == drawInHead) {
            return;
        }
        drawInEdit = drawInHead;
        invalidate();
    }

    public void setSecondTitleHorLineAlpha(float alpha) {
        // Values outside 0 to 1 are ignored; the fraction is of the alpha stored by
        // updateSecondTitleHorLineColor, rounded, and an unchanged result skips invalidate.
        if (alpha < 0.0f || alpha > 1.0f) {
            return;
        }
        int curAlphaValue = Math.round(alpha * mOriginAlphaSecondTitleHorLine);
        if (mCurAlphaSecondTitleHorLine == curAlphaValue) {
            return;
        }
        mCurAlphaSecondTitleHorLine = curAlphaValue;
        invalidate();
    }

    /**
     * Changes the color without touching the stored alpha values, which still apply when drawing.
     */
    public void setSecondTitleHorLineColor(int color) {
        if (mSecondTitleHorLineColor == color) {
            return;
        }
        mSecondTitleHorLineColor = color;
        invalidate();
    }

    public void setTalkbackAutoFoucusTitleView() {
        // Makes the layout, not the title, the focusable view.
        mCenterTitle.setFocusable(false);
        setFocusable(true);
    }

    void updateButtonViewUiModeDayNight() {
        // Unlike initDefStyle it always uses the system color path, regardless of
        // isApplyGlobalTheme, and overwrites defaults set through isReset.
        int colorCur = ThemeResourceHelper.getSystemColor(mContext, "torviria.toolbar.edit_button_text_color", ThemeResourceHelper.getDefaultColor(mContext));
        mDefaultEditLayoutLeftButtonColors = AnimUtil.createColorStateList(colorCur);
        mDefaultEditLayoutRightButtonColors = AnimUtil.createColorStateList(colorCur);
        AnimUtil.setTextColorStateList(mLeftButton, mDefaultEditLayoutLeftButtonColors);
        AnimUtil.setTextColorStateList(mRightButton, mDefaultEditLayoutRightButtonColors);
    }

    /**
     * 更新昼夜模式的差异颜色
     */
    void updateViewUiModeDayNight() {
        // Re-resolves the stored id so a changed day or night resource is picked up; an invalid id
        // leaves the current title color.
        if (ResourceHelper.isValidResId(mTitleTextColorResId)) {
            mCenterTitle.setTextColor(ResourceHelper.getColor(mContext, mTitleTextColorResId));
        }
    }

}
