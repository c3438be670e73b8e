/*
 * Draws one dot per pager page in a row or column, marks the selected dot and animates selection
 * changes as a switch, fade, size change or stretching worm. Attributes are read at construction;
 * updateTyleColor resolves the colors and initParams derives the fade colors and alpha gap from
 * them. On attach the view finds its ViewPager or ViewPager2 among its ancestors by id, and both
 * pagers' listeners forward into pageChangeCallback, which tracks drag colors, scrolling and
 * selection changes. onDraw picks a routine per dot from these flags; a long press draws a rounded
 * background and lets finger movement change the page.
 */
package com.torviria.widget.pageindicator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import java.lang.reflect.Method;

import utils.CanvasHelper;
import utils.RtlHelper;
import utils.Logger;
import utils.ResourceHelper;
import utils.RomVersionUtils;
import utils.SystemPropertiesUtils;
import utils.ThemeColorHelper;

public class VPageIndicator extends View {
	private static final String TAG = "vpageindicator_4.1.0.4";
	private static final boolean DEBUG = false;

	/**
	 * Orientation values; setOrientation accepts only these two, and onMeasure, getXPos and
	 * getYPos swap axes on them.
	 */
	private static final int ORIENTATION_HORIZONTAL = 0;
	private static final int ORIENTATION_VERTICAL = 1;

	/**
	 * TYPE_MIN and TYPE_MAX bound setAnimationType; the type values select branches in onDraw,
	 * startAnimation and stopAnimation.
	 */
	private static final int TYPE_MIN = 0;
	private static final int TYPE_NONE = 0;
	private static final int TYPE_FADE = 1;
	private static final int TYPE_SCALE = 2;
	private static final int TYPE_WORM = 3;
	private static final int TYPE_MAX = 3;
	private static final int DEFAULT_TYPE = TYPE_FADE;
	/**
	 * Shrink factor for dots in scale mode; setScaleFactor clamps it to
	 * MIN_SCALE_FACTOR..MAX_SCALE_FACTOR.
	 */
	private static final float DEFAULT_SCALE_FACTOR = 0.7f;
	private static final float MIN_SCALE_FACTOR = 0.3f;
	private static final float MAX_SCALE_FACTOR = 1f;
	private static final int DEFAULT_STROKE_WIDTH = 1;
	/**
	 * Static and reassigned by updateTyleColor, so every instance reads the pair most recently
	 * resolved by any instance.
	 */
	private static int DEFAULT_SELECTED_COLOR = 0x99000000;
	private static int DEFAULT_UNSELECTED_COLOR = 0x4c000000;
	/**
	 * mInterpolator_alpha is static: setInterpolator on one instance applies to fade animators
	 * created later by any instance, and each constructor resets it to DEFAULT_INTERPOLATOR.
	 */
	private static Interpolator DEFAULT_INTERPOLATOR = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);
	private static Interpolator mInterpolator_alpha = DEFAULT_INTERPOLATOR;
	/**
	 * Default fade and worm duration; the scale animator always uses this value rather than
	 * mAnimationDuration.
	 */
	private static final int DEFAULT_ANIMATION_TIME = 350;
	/**
	 * Static, so a value accepted by setFlingDistance is shared by all instances.
	 */
	private static float FLING_DISTANCE = 50;

	public static final int COLOR_TYPE_WHITE = 0;
	public static final int COLOR_TYPE_BLACK = 1;

	/**
	 * These names link each PropertyValuesHolder built in the create*Holder methods to the
	 * getAnimatedValue lookups in the update listeners; both sides must change together.
	 */
	private static final String PROPERTY_NAME_FADE = "FADE";
	private static final String PROPERTY_NAME_SCALE = "SCALE";
	private static final String PROPERTY_NAME_FADE_REVERSE = "FADE_REVERSE";
	private static final String PROPERTY_NAME_SCALE_REVERSE = "SCALE_REVERSE";
	private static final String PROPERTY_NAME_FADE_ALPHA = "FADE_ALPHA";
	private static final String PROPERTY_NAME_FADE_REVERSE_ALPHA = "FADE_REVERSE_ALPHA";

	private int mOrientation = ORIENTATION_HORIZONTAL;

	/**
	 * -1 means no pager id; findViewPager returns null for it, and getViewPager keeps climbing
	 * only while a set id is unmatched.
	 */
	private int mViewPagerId = -1;

	private int mViewPager2Id = -1;

	/**
	 * Color resource ids, -1 when unset; the selected and unselected pair is applied only when
	 * both are set.
	 */
	private int mCustomSelectedColor = -1;
	private int mCustomUnselectedColor = -1;
	private int mCustomLongClickBgColor = -1;

	/**
	 * Drawable ids for themed dots, used only under the global theme and only when both are set.
	 */
	private int mThemeSelectedIcon = -1;
	private int mThemeUnselectedIcon = -1;

	private ViewPager mViewPager = null;
	private ViewPager2 mViewPager2 = null;

	/**
	 * mLastSelectedPosition is the dot animating out; updateState makes both equal so no dot is
	 * animating.
	 */
	private int mSelectedPosition = 0;
	private int mLastSelectedPosition = 0;

	/**
	 * Number of dots; drives measurement and every draw loop, and bounds limitPosition.
	 */
	private int mCount = 0;
	private int mRadius;
	private int mIndicatorSpacing;
	private int mStrokeWidth = DEFAULT_STROKE_WIDTH;
	private float mScaleFactor = DEFAULT_SCALE_FACTOR;
	private int mSelectedColor = DEFAULT_SELECTED_COLOR;
	private int mUnselectedColor = DEFAULT_UNSELECTED_COLOR;
	private int mAnimationDuration = DEFAULT_ANIMATION_TIME;
	private int mAnimationType = DEFAULT_TYPE;

	private Paint mPaint = new Paint();

	private ValueAnimator mLongClickBgAlphaAnim; // 长按时颜色渐变动画
	private ValueAnimator mLongClickBgAlphaAnimExit; // 长按时颜色渐变动画-退出
	private boolean mIsLongPressed; // 标志当前长按状态
	private int mLongClickStartMovePosition; // 长按开始默认的起始滚动位置
	private int mCurrentLongClickBgColor; // 长按效果背景色随alpha变化时当前的颜色值
	private int mIndicatorLongClickBgColor; // 长按效果背景色
	private int mIndicatorLongClickCorner; // 长按效果背景圆角值

	/**
	 * Animated colors of the newly selected dot and of the previous one, written by the fade and
	 * scale animators and read by drawTypeFade and drawTypeScale.
	 */
	private ValueAnimator mFadeValueAnimator = null;
	private int mFadeColor = DEFAULT_SELECTED_COLOR;
	private int mFadeReverseColor = DEFAULT_UNSELECTED_COLOR;

	/**
	 * Animated radii of the incoming and outgoing dot in scale mode; both rest at mRadius.
	 */
	private ValueAnimator mScaleValueAnimator = null;
	private int mScaleRadius;
	private int mScaleReverseRadius;

	private AnimatorSet mWormAnimatorSet = null;
	/**
	 * Worm rectangle edges along the dot axis in pixels; isWormRightSide is true when the
	 * selection moves toward larger coordinates.
	 */
	private int mWormRectStart = 0;
	private int mWormRectEnd = 0;
	private boolean isWormRightSide = false;
	private RectF mWormRect = new RectF();

	/**
	 * Read once at construction; the width bounds setFlingDistance.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;

	/**
	 * Raw screen X of the current event and of the last DOWN; their difference drives
	 * doFollowFingerMove.
	 */
	private float mCurrentX = 0;
	private float mLastX = 0;
	private float mDiffX = 0;

	/**
	 * Alpha of the selected color minus alpha of the unselected color, set by initParams; its sign
	 * picks the formula in onPageScrolled.
	 */
	private float mGapAlpha = 0f;
	/**
	 * Dot that the current drag or long-press move heads toward.
	 */
	private int mIntentPosition = mSelectedPosition;
	/**
	 * Drag-time colors of the incoming (alpha) and outgoing (reverse) dot; they are also the start
	 * colors of the next regular fade.
	 */
	private int mIntentFadeAlphaColor = DEFAULT_SELECTED_COLOR;
	private int mIntentFadeReverseAlphaColor = DEFAULT_UNSELECTED_COLOR;
	/**
	 * True while the pager scroll state is not idle; onDraw then uses drawTypeFadeMoving in fade
	 * mode.
	 */
	private boolean isMoving = false;
	private boolean mAllowNoDownMoving = false;

	/**
	 * mAnimForSwitch is set when the selection changes and picks the end colors in
	 * createFadeHolder; renderAnim is set when the pager reselects the same page, which makes
	 * onDraw reset the intent dot.
	 */
	private boolean mAnimForSwitch = false;
	private boolean renderAnim = false;
	/**
	 * Set by setSelection with isFromTouch; the next fade then swaps the two dots' colors in full.
	 */
	private boolean mSelectionAnim = false;
	/**
	 * Dot order is mirrored only when followRtl is set and the layout is RTL; isRtl is refreshed
	 * in onConfigurationChanged.
	 */
	private boolean followRtl = false;
	private boolean isRtl = false;
	private boolean isVibrate = false;
	private Vibrator mVibrator;

	/**
	 * colorType picks the resource colors in updateTyleColor; disableColorInverse makes
	 * setCanvasNightMode act on each canvas.
	 */
	private int colorType = COLOR_TYPE_WHITE;
	private boolean isApplyGlobalTheme = false;
	private boolean disableColorInverse = false;

	/**
	 * One instance each, reused so removeCallbacks can cancel a pending post.
	 */
	private final LongPressCheckRunnable mCheckLongPressed = new VPageIndicator.LongPressCheckRunnable();
	private LongClickExitRunnable mCheckLongClickExit = new LongClickExitRunnable();

	/**
	 * Created lazily and kept so releaseViewPager can remove the exact instances that were added.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = null;
	private ViewPager.OnAdapterChangeListener mOnAdapterChangeListener = null;

	public interface PageLongPressListener {
	}

	/**
	 * Pager-neutral sink for page events: positions with offsets, the scroll state as a boolean,
	 * and selections; both pager listener types forward to one instance.
	 */
	public interface PageChangeCallback {
		void onPageScrolled2(int position, float positionOffset);

		void onScrollStateChanged(boolean scrolling);

		void onPageSelected(int position);

		default void a(int position, float positionOffset) {
			onPageScrolled2(position, positionOffset);
		}

		default void b(boolean scrolling) {
			onScrollStateChanged(scrolling);
		}
	}

	private PageLongPressListener longPressSelectListener;

	/**
	 * Both constructors run initAttributeSet; without attrs every value comes from the resource
	 * dimensions and constants.
	 */
	public VPageIndicator(Context context) {
		super(context);
		initAttributeSet(context, null);
	}

	public VPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributeSet(context, attrs);
	}

	/**
	 * Dot images drawn instead of circles under the global theme, built by updateTyleColor.
	 */
	private Bitmap defaultSelectedBitmap;
	private Bitmap defaultUnselectedBitmap;
	/**
	 * Duration in ms of the long-press background fade in and out; LongClickExitRunnable is posted
	 * after the same 150 ms.
	 */
	private static final int LONG_CLICK_BG_ALPHA_ANIMATION_TIME = 150;
	private static Interpolator LONG_CLICK_BG_ALPHA_INTERPOLATOR = new PathInterpolator(0.33f, 0f, 0.36f, 1f);//cubic 0.33,0,0.36,1

	/**
	 * Converts with the system display metrics and truncates; at density 2.75, 2 dp gives 5 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}

	/**
	 * Reads the styled attributes, then resolves colors and derived parameters. updateTyleColor
	 * must follow the reads of colorType, the custom ids and isApplyGlobalTheme, since it uses all
	 * of them, and initParams must follow updateTyleColor because it copies the resolved colors.
	 */
	private void initAttributeSet(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VPageIndicator);
		mOrientation = a.getInt(R.styleable.VPageIndicator_indicatorOrientation, ORIENTATION_HORIZONTAL);
		mViewPagerId = a.getResourceId(R.styleable.VPageIndicator_indicatorViewPager, -1);
		mViewPager2Id = a.getResourceId(R.styleable.VPageIndicator_indicatorViewPager2, -1);
		mSelectedPosition = a.getInt(R.styleable.VPageIndicator_indicatorSelect, 0);
		mCount = a.getInt(R.styleable.VPageIndicator_indicatorCount, 0);
		mRadius = (int) a.getDimension(R.styleable.VPageIndicator_indicatorRadius, context.getResources().getDimensionPixelSize(R.dimen.torviria_indicator_radius_rom13_0));
		mIndicatorSpacing = (int) a.getDimension(R.styleable.VPageIndicator_indicatorSpacing, context.getResources().getDimensionPixelSize(R.dimen.torviria_indicator_spacing_rom13_0));
		followRtl = a.getBoolean(R.styleable.VPageIndicator_followRtl, false);
		mStrokeWidth = (int) a.getDimension(R.styleable.VPageIndicator_indicatorStrokeWidth, context.getResources().getDimensionPixelSize(R.dimen.torviria_indicator_stroke_width_rom13_0));
		mScaleFactor = a.getFloat(R.styleable.VPageIndicator_indicatorScaleFactor, DEFAULT_SCALE_FACTOR);
		int indicatorPaddingStartEnd = (int) a.getDimension(R.styleable.VPageIndicator_indicatorPaddingStartEnd, context.getResources().getDimensionPixelSize(R.dimen.torviria_indicator_padding_start_end_rom14_0));
		int indicatorPaddingTopBottom = (int) a.getDimension(R.styleable.VPageIndicator_indicatorPaddingTopBottom, context.getResources().getDimensionPixelSize(R.dimen.torviria_indicator_padding_top_bottom_rom14_0));
		// The same padding goes on both sides of each axis; onMeasure adds it around the content.
		setPadding(indicatorPaddingStartEnd, indicatorPaddingTopBottom, indicatorPaddingStartEnd, indicatorPaddingTopBottom);
		// Global-theme bitmaps apply only when the helper reports the theme and the ROM version is
		// at least 14.
		isApplyGlobalTheme = ThemeColorHelper.isApplyGlobalTheme(context) && RomVersionUtils.getRomVersion(context) >= 14f;
		mIndicatorLongClickCorner = (int) a.getDimension(R.styleable.VPageIndicator_indicatorLongClickCorner, context.getResources().getDimensionPixelSize(R.dimen.torviria_indicator_corner_rom14_0));
		mScaleRadius = mRadius;
		mScaleReverseRadius = mRadius;
		colorType = a.getInt(R.styleable.VPageIndicator_indicatorSelectedColorType, COLOR_TYPE_WHITE);
		mCustomSelectedColor = a.getResourceId(R.styleable.VPageIndicator_customSelectedColor, -1);
		mCustomUnselectedColor = a.getResourceId(R.styleable.VPageIndicator_customUnselectedColor, -1);
		mCustomLongClickBgColor = a.getResourceId(R.styleable.VPageIndicator_customLongClickBgColor, -1);
		mThemeSelectedIcon = a.getResourceId(R.styleable.VPageIndicator_themeSelectedIcon, -1);
		mThemeUnselectedIcon = a.getResourceId(R.styleable.VPageIndicator_themeUnselectedIcon, -1);
		updateTyleColor();

		CanvasHelper.setViewNightMode(this, 0);

		mAnimationDuration = a.getInt(R.styleable.VPageIndicator_indicatorAnimationDuration, DEFAULT_ANIMATION_TIME);
		mAnimationType = a.getInt(R.styleable.VPageIndicator_indicatorAnimationType, DEFAULT_TYPE);
		// Resets the shared static interpolator, so constructing another indicator undoes an
		// earlier setInterpolator call.
		mInterpolator_alpha = DEFAULT_INTERPOLATOR;
		// Recycled only after the last attribute read.
		a.recycle();

		initParams();
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		// Passing false sets disableColorInverse, so onDraw and drawableToBitmap apply
		// setCanvasNightMode.
		supportVivoNightMode(false);
		// A clickable view's super.onTouchEvent consumes DOWN, so MOVE and UP keep arriving for
		// the long-press logic.
		this.setClickable(true);
		// Reports "position of count" with a 1-based position and removes the click action, so
		// accessibility services do not offer a tap.
		ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setContentDescription(ResourceHelper.getFormattedString(context, R.string.torviria_page_indicator_accessibility_click, getSelectedPosition() + 1, getCount()));
				info.setClickable(false);
				info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
			}
		});
		// Sampled once here; onConfigurationChanged refreshes it.
		isRtl = RtlHelper.isRtl();
		Logger.debug(TAG, "initAttributeSet, mOrientation = " + mOrientation
				+ ", mViewPagerId = " + mViewPagerId
				+ ", mViewPagerId2 = " + mViewPager2Id
				+ ", mSelectedPosition = " + mSelectedPosition
				+ ", mCount = " + mCount
				+ ", isFollowRtl = " + isFollowRtl()
				+ ", mRadius = " + mRadius
				+ ", mIndicatorSpacing = " + mIndicatorSpacing
				+ ", mStrokeWidth = " + mStrokeWidth
				+ ", mScaleFactor = " + mScaleFactor
				+ ", mSelectedColor = " + Integer.toHexString(mSelectedColor)
				+ ", mUnselectedColor = " + Integer.toHexString(mUnselectedColor)
				+ ", mAnimationDuration = " + mAnimationDuration
				+ ", mAnimationType = " + mAnimationType
				+ ", mScreenWidth = " + mScreenWidth
				+ ", mScreenHeight = " + mScreenHeight
				+ ", mIndicatorLongClickCorner = " + mIndicatorLongClickCorner
				+ ", indicatorPaddingStartEnd = " + indicatorPaddingStartEnd
				+ ", indicatorPaddingTopBottom = " + indicatorPaddingTopBottom
				+ ", isApplyGlobalTheme = " + isApplyGlobalTheme
				+ ", defaultSelectedBitmap = " + defaultSelectedBitmap
				+ ", defaultUnselectedBitmap = " + defaultUnselectedBitmap
				+ ", mThemeSelectedIcon = " + mThemeSelectedIcon
				+ ", mThemeUnselectedIcon = " + mThemeUnselectedIcon
		);
		// Kept for vibrate; updateVibrateState treats null as no vibration.
		mVibrator = (Vibrator) getContext().getSystemService(Vibrator.class);

	}

	/**
	 * Binds one pager kind. The old pager of the same kind is released first so the reused
	 * listener is never registered twice; a null argument only releases. updateState then copies
	 * the pager's count and current item, or sets position 0 and keeps mCount when no pager or
	 * adapter exists.
	 */
	public void setViewPager(ViewGroup viewGroup, boolean isViewPager2) {
		releaseViewPager(isViewPager2);
		if (viewGroup != null) {
			if (isViewPager2) {
				this.mViewPager2 = (ViewPager2) viewGroup;
				this.mViewPager2.registerOnPageChangeCallback(initPage2ChangeCallback());
				this.mViewPager2Id = this.mViewPager2.getId();
			} else {
				this.mViewPager = (ViewPager) viewGroup;
				this.mViewPager.addOnPageChangeListener(initPageChangeListener());
				this.mViewPager.addOnAdapterChangeListener(initAdapterChangeListener());
				this.mViewPagerId = this.mViewPager.getId();
			}
			// The long-clickable state and its accessibility label follow the long-press flag.
			mCheckLongPressed.updateAccessibilityLongClick();
		}
		updateState(isViewPager2);
	}

	public void allowNoDownMoving(boolean allowNoDownMoving) {
		Logger.info(TAG, " allowNoDownMoving : " + this.mAllowNoDownMoving + " , to : " + allowNoDownMoving);
		this.mAllowNoDownMoving = allowNoDownMoving;
	}

	/**
	 * Unregisters and drops only the pager kind named; the listener objects survive for reuse by
	 * the next setViewPager.
	 */
	public void releaseViewPager(boolean isViewPager2) {
		if (isViewPager2) {
			if (this.mViewPager2 != null) {
				if (this.mOnPage2ChangeListener != null) {
					this.mViewPager2.unregisterOnPageChangeCallback(this.mOnPage2ChangeListener);
				}
				this.mViewPager2 = null;
			}
		} else {
			if (this.mViewPager != null) {
				if (this.mOnPageChangeListener != null) {
					this.mViewPager.removeOnPageChangeListener(this.mOnPageChangeListener);
				}
				if (this.mOnAdapterChangeListener != null) {
					this.mViewPager.removeOnAdapterChangeListener(this.mOnAdapterChangeListener);
				}
				this.mViewPager = null;
			}
		}
	}

	/**
	 * Searches the parent and its descendants for the id and returns the view only if it is of the
	 * requested pager class. Returns null for id -1, a childless parent, no match or a wrong type.
	 */
	private <T extends View> T findViewPager(ViewGroup parent, int id, boolean isViewPager2) {
		if (-1 == id) {
			return null;
		}
		T viewPager = null;
		if (parent.getChildCount() > 0) {
			View target = parent.findViewById(id);
			if (target != null) {
				if (isViewPager2) {
					if (target instanceof ViewPager2) {
						viewPager = (T) target;
					}
				} else {
					if (target instanceof ViewPager) {
						viewPager = (T) target;
					}
				}
			}
		}
		return viewPager;
	}

	/**
	 * Climbs the ancestors from the given parent, binding any pager found at each level, and
	 * recurses upward while a configured id stays unmatched. It stops at the first non-ViewGroup
	 * or childless ancestor. A pager found at one level is found and bound again higher up;
	 * setViewPager releases it first, so its listeners stay single.
	 */
	private void getViewPager(ViewParent v) {
		if (v instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) v;
			if (parent.getChildCount() > 0) {
				ViewGroup viewPager = findViewPager(parent, mViewPagerId, false);
				ViewGroup viewPager2 = findViewPager(parent, mViewPager2Id, true);
				if (viewPager != null) {
					setViewPager(viewPager, false);
				}
				if (viewPager2 != null) {
					setViewPager(viewPager2, true);
				}
				if ((-1 != mViewPagerId && viewPager == null) || (-1 != mViewPager2Id && viewPager2 == null)) {
					getViewPager(v.getParent());
				}
			}
		}
	}

	/**
	 * Binding waits for attach because the ancestor chain is complete only then.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewPager(getParent());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Exposes the internal callback so callers can feed page events from a pager this view does
	 * not bind.
	 */
	public PageChangeCallback manualGetChangeListener() {
		return pageChangeCallback;
	}

	/**
	 * Posted to run after the configuration dispatch. Colors are reloaded because resources may
	 * differ in the new configuration; the derived fade colors and alpha gap are rebuilt only when
	 * updateTyleColor reports a change, and a changed RTL flag only needs a redraw.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		post(new Runnable() {
			@Override
			public void run() {
				if (updateTyleColor()) {
					Logger.log("onConfigurationChanged : " + Integer.toHexString(DEFAULT_SELECTED_COLOR) + " , " + Integer.toHexString(DEFAULT_UNSELECTED_COLOR));
					initParams();
					invalidate();
				}
				boolean isRtl = RtlHelper.isRtl();
				if (VPageIndicator.this.isRtl != isRtl) {
					Logger.log("onConfigurationChanged isRtl : " + VPageIndicator.this.isRtl + " to " + isRtl);
					VPageIndicator.this.isRtl = isRtl;
					invalidate();
				}
			}
		});
	}

	/**
	 * Under the global theme every dot is a bitmap. Otherwise, when idle, the selected and
	 * previous dots use the style's routine, or the plain routine after a same-page reselect
	 * (renderAnim); while the pager scrolls, fade mode gives the selected and intent dots drag
	 * colors and every other dot is drawn plain.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		setCanvasNightMode(canvas);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(mStrokeWidth);

		// The long-press background is drawn first so the dots paint over it, and only in fade
		// mode.
		if (mIsLongPressed && mAnimationType == TYPE_FADE) {
			mPaint.setColor(mCurrentLongClickBgColor);
			canvas.drawRoundRect(0, 0, getWidth(), getHeight(), mIndicatorLongClickCorner, mIndicatorLongClickCorner, mPaint);
		}

		if (isApplyGlobalTheme) {
			for (int i = 0; i < mCount; i++) {
				drawTypeDrawable(canvas, i);
			}
		} else {
			for (int i = 0; i < mCount; i++) {
				if (!isMoving) {
					if (i == mSelectedPosition || i == mLastSelectedPosition) {
						if (renderAnim) {
							drawTypeNone(canvas, i);
						} else {
							switch (mAnimationType) {
								case TYPE_NONE:
									drawTypeNone(canvas, i);
									break;
								case TYPE_FADE:
									// A touch-originated selection uses the full-swap alpha colors
									// instead of the drag-based fade colors.
									if (mSelectionAnim) {
										drawTypeFadeAnim(canvas, i);
									} else {
										drawTypeFade(canvas, i);
									}
									break;
								case TYPE_SCALE:
									drawTypeScale(canvas, i);
									break;
								case TYPE_WORM:
									drawTypeWorm(canvas, i);
									break;
								default:
									break;
							}
						}
					} else {
						if (renderAnim) {
							// After a same-page reselect in fade mode, the dot the drag was
							// heading toward is reset to the unselected color.
							if ((i == mSelectedPosition || i == mIntentPosition) && mAnimationType == TYPE_FADE) {
								drawTypeFadeRenderAnim(canvas, i);
							} else {
								drawTypeNone(canvas, i);
							}
						} else {
							drawTypeNone(canvas, i);
						}
					}
				} else {
					if ((i == mSelectedPosition || i == mIntentPosition) && mAnimationType == TYPE_FADE) {
						drawTypeFadeMoving(canvas, i);
					} else {
						drawTypeNone(canvas, i);
					}
				}
			}
		}
	}

	/**
	 * Scales each bitmap into a square of side 2*mRadius centered on the dot; nothing is drawn
	 * while either bitmap is missing.
	 */
	private void drawTypeDrawable(Canvas canvas, int position) {
		if (defaultSelectedBitmap == null || defaultUnselectedBitmap == null) {
			return;
		}
		int x = getXPos(position);
		int y = getYPos(position);
		Rect rect = new Rect(x - mRadius, y - mRadius, x + mRadius, y + mRadius);
		if (position == mSelectedPosition) {
			canvas.drawBitmap(defaultSelectedBitmap, null, rect, null);
		} else {
			canvas.drawBitmap(defaultUnselectedBitmap, null, rect, null);
		}
	}

	/**
	 * Static look: selected color for the selected dot, unselected for the others. In scale mode,
	 * dots other than the selected and previous one shrink: radius 6 with factor 0.7 gives (int)
	 * 4.2 = 4.
	 */
	private void drawTypeNone(Canvas canvas, int position) {
		int radius = mRadius;
		int color = mUnselectedColor;
		if (position == mSelectedPosition) {
			color = mSelectedColor;
		} else {
			if (mAnimationType == TYPE_SCALE && position != mLastSelectedPosition) {
				radius = (int) (radius * mScaleFactor);
			}
		}
		mPaint.setColor(color);
		canvas.drawCircle(getXPos(position), getYPos(position), radius, mPaint);
	}

	/**
	 * The selected dot takes mFadeColor and the previous one mFadeReverseColor; the mSelectedColor
	 * fallback applies only if called for another dot.
	 */
	private void drawTypeFade(Canvas canvas, int position) {
		int color = mSelectedColor;
		if (position == mSelectedPosition) {
			color = mFadeColor;
		} else if (position == mLastSelectedPosition) {
			color = mFadeReverseColor;
		}
		drawTypeFadeFinish(canvas, position, color);
	}

	/**
	 * Colors come from the alpha animator: the new dot goes from unselected to selected, the old
	 * one the reverse. During a long press both are drawn in the selected color.
	 */
	private void drawTypeFadeAnim(Canvas canvas, int position) {
		int color = mSelectedColor;
		if (!mIsLongPressed) {
			if (position == mSelectedPosition) {
				color = mIntentFadeAlphaColor;
			} else if (position == mLastSelectedPosition) {
				color = mIntentFadeReverseAlphaColor;
			}
		}

		drawTypeFadeFinish(canvas, position, color);
	}

	/**
	 * During a drag the selected dot takes the fading-out color and the intent dot the fading-in
	 * one; during a long press both are drawn in the selected color.
	 */
	private void drawTypeFadeMoving(Canvas canvas, int position) {
		int color = mSelectedColor;
		if (!mIsLongPressed) {
			if (position == mSelectedPosition) {
				color = mIntentFadeReverseAlphaColor;
			} else if (position == mIntentPosition) {
				color = mIntentFadeAlphaColor;
			}
		}
		drawTypeFadeFinish(canvas, position, color);
	}

	/**
	 * Keeps the selected dot in the selected color and returns the intent dot to the unselected
	 * color.
	 */
	private void drawTypeFadeRenderAnim(Canvas canvas, int position) {
		int color = mSelectedColor;
		if (position != mSelectedPosition) {
			if (position == mIntentPosition) {
				color = mUnselectedColor;
			}
		}
		drawTypeFadeFinish(canvas, position, color);
	}

	private void drawTypeFadeFinish(Canvas canvas, int position, int color) {
		mPaint.setColor(color);
		canvas.drawCircle(getXPos(position), getYPos(position), mRadius, mPaint);
	}

	/**
	 * The incoming dot grows with mScaleRadius and mFadeColor; the outgoing dot shrinks with the
	 * reverse values.
	 */
	private void drawTypeScale(Canvas canvas, int position) {
		int radius = mRadius;
		int color = mSelectedColor;

		if (position == mSelectedPosition) {
			radius = mScaleRadius;
			color = mFadeColor;
		} else if (position == mLastSelectedPosition) {
			radius = mScaleReverseRadius;
			color = mFadeReverseColor;
		}
		mPaint.setColor(color);
		canvas.drawCircle(getXPos(position), getYPos(position), radius, mPaint);
	}

	/**
	 * While no worm animation is running, the rectangle snaps to the selected dot; isStarted is
	 * false again after the set ends. Each call draws its dot as an unselected circle and then the
	 * whole worm over it; a rectangle 2*mRadius long with corner radius mRadius is a circle.
	 */
	private void drawTypeWorm(Canvas canvas, int position) {
		if (mWormAnimatorSet == null || !mWormAnimatorSet.isStarted()) {
			int selectedPos = getPos(mSelectedPosition);
			mWormRectStart = selectedPos - mRadius;
			mWormRectEnd = selectedPos + mRadius;
		}
		int cx = getXPos(position);
		int cy = getYPos(position);
		if (mOrientation == ORIENTATION_HORIZONTAL) {
			mWormRect.left = mWormRectStart;
			mWormRect.right = mWormRectEnd;
			mWormRect.top = cy - mRadius;
			mWormRect.bottom = cy + mRadius;
		} else {
			mWormRect.left = cx - mRadius;
			mWormRect.right = cx + mRadius;
			mWormRect.top = mWormRectStart;
			mWormRect.bottom = mWormRectEnd;
		}
		mPaint.setColor(mUnselectedColor);
		canvas.drawCircle(cx, cy, mRadius, mPaint);
		mPaint.setColor(mSelectedColor);
		canvas.drawRoundRect(mWormRect, mRadius, mRadius, mPaint);
	}

	/**
	 * Builds the content size as if vertical, swaps it for horizontal, adds padding, then applies
	 * the spec: EXACTLY takes the given size, AT_MOST caps at it, UNSPECIFIED keeps the content
	 * size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int measureWidth;
		int measureHeight;
		if (mCount > 0) {
			measureWidth = (mRadius * 2);
			// Size is built along the dot axis as if vertical: one diameter and two half strokes per
			// dot, as drawing steps, plus one spacing between neighbours. Example: radius 3, stroke 2,
			// spacing 6 and four dots give 24 + 8 + 18 = 50 px. Zero dots leave only the padding.
			measureHeight = (mRadius * 2 * mCount) + (mStrokeWidth / 2 * 2 * (mCount)) + (mIndicatorSpacing * (mCount - 1));
		} else {
			measureWidth = 0;
			measureHeight = 0;
		}

		// Horizontal: the dot run becomes the width and one diameter the height.
		if (mOrientation == ORIENTATION_HORIZONTAL) {
			int tempWidth = measureHeight;
			measureHeight = measureWidth;
			measureWidth = tempWidth;
		}
		width = measureWidth + getPaddingLeft() + getPaddingRight();
		height = measureHeight + getPaddingTop() + getPaddingBottom();

		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		setMeasuredDimension(Math.max(width, 0), Math.max(height, 0));
	}

	/**
	 * Used with the copied DOWN event from the long-press check; the right and bottom edges are
	 * excluded.
	 */
	private boolean touchInView(MotionEvent event) {
		// The event's coordinates are relative to this view.
		boolean contains = event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight();
		Logger.info(TAG, "touchInView contain:" + contains + " clickX:" + (int) event.getX() + " clickY:" + (int) event.getY());
		return contains;
	}

	/**
	 * DOWN records the raw X and schedules the long-press check after the system timeout; MOVE
	 * acts only after a long press; UP and CANCEL cancel a pending check and, if long-pressed,
	 * fade the background out and clear the state after 150 ms.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		mCurrentX = event.getRawX();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				Logger.debug(TAG, " ACTION_DOWN :  , event : " + event + " , isLongClickable : " + isLongClickable());
				mLastX = mCurrentX;
				if (mCheckLongPressed.isLongPressEnabled()) {
					// Cleared before reposting so at most one check is pending.
					removeCallbacks(mCheckLongPressed);
					mCheckLongPressed.setTouchEvent(event);
					postDelayed(mCheckLongPressed, ViewConfiguration.getLongPressTimeout());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mIsLongPressed) {
					doFollowFingerMove();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				Logger.debug(TAG, " ACTION_UP or ACTION_CANCEL :  , event : " + event + " , mCurrentLongClickBgColor : " + Integer.toHexString(mCurrentLongClickBgColor));
				if (mCheckLongPressed.isLongPressEnabled()) {
					removeCallbacks(mCheckLongPressed);
					if (mIsLongPressed) {
						// The entry fade is cancelled so its updates do not overwrite the exit
						// fade, which starts from the current alpha.
						if (mLongClickBgAlphaAnim != null) {
							mLongClickBgAlphaAnim.cancel();
						}
						initBackgroundExitAnimation();
						if (mLongClickBgAlphaAnimExit != null) {
							mLongClickBgAlphaAnimExit.cancel();
							mLongClickBgAlphaAnimExit.start();
						}
						// Matches the 150 ms exit fade, so the background stops drawing once it is
						// fully transparent.
						postDelayed(mCheckLongClickExit, 150);
					}
					break;
				}
		}
		// For a clickable view this consumes the event, keeping the gesture stream coming.
		return super.onTouchEvent(event);
	}

	private boolean isFollowRtl() {
		return isRtl && followRtl;
	}

	/**
	 * Cross-axis center offset, added to the top or left padding.
	 */
	private int getVerticalPos() {
		return mRadius;
	}

	/**
	 * Center offset along the dot axis. The first center is at mRadius + mStrokeWidth/2 and each
	 * next one adds 2*mRadius + spacing + 2*(mStrokeWidth/2). Radius 3, stroke 2, spacing 6 give
	 * centers 4, 18, 32, 46. With RTL the index is mirrored first; an index matching no dot
	 * returns the offset after the last dot.
	 */
	private int getHorizontalPos(int position) {
		if (isFollowRtl()) {
			if (position <= mCount - 1) {
				position = (mCount - 1) - position;
			}
		}
		int left = 0;
		for (int i = 0; i < mCount; i++) {
			int pos = left + (mRadius + mStrokeWidth / 2);
			if (position == i) {
				return pos;
			}
			left = pos + (mRadius + mIndicatorSpacing + mStrokeWidth / 2);
		}
		return left;
	}

	/**
	 * Coordinate along the dot axis, used for the worm edges.
	 */
	private int getPos(int position) {
		if (mOrientation == ORIENTATION_HORIZONTAL) {
			return getXPos(position);
		} else {
			return getYPos(position);
		}
	}

	/**
	 * Positions add only the left and top padding; the right and bottom padding enter measurement
	 * only.
	 */
	private int getXPos(int position) {
		return getPaddingLeft() + (mOrientation == ORIENTATION_HORIZONTAL ? getHorizontalPos(position) : getVerticalPos());
	}

	private int getYPos(int position) {
		return getPaddingTop() + (mOrientation == ORIENTATION_HORIZONTAL ? getVerticalPos() : getHorizontalPos(position));
	}

	/**
	 * Forward grows from scaled to full radius, reverse shrinks: radius 6 with factor 0.7 gives 4
	 * to 6 and 6 to 4.
	 */
	protected PropertyValuesHolder createScaleHolder(boolean isReverse) {
		int from;
		int to;
		String name;
		if (isReverse) {
			from = mRadius;
			to = (int) (mScaleFactor * from);
			name = PROPERTY_NAME_SCALE_REVERSE;
		} else {
			to = mRadius;
			from = (int) (mScaleFactor * to);
			name = PROPERTY_NAME_SCALE;
		}
		PropertyValuesHolder scaleHolder = PropertyValuesHolder.ofInt(name, from, to);
		scaleHolder.setEvaluator(new IntEvaluator());
		return scaleHolder;
	}

	/**
	 * Starts from the current drag colors so a fade continues where the drag left off. With
	 * mAnimForSwitch the incoming dot ends at the selected color and the outgoing at the
	 * unselected color; otherwise the ends are swapped. Values are captured when the holder is
	 * built.
	 */
	PropertyValuesHolder createFadeHolder(boolean isReverse) {
		int from;
		int to;
		String name;
		if (isReverse) {
			from = mIntentFadeReverseAlphaColor;
			to = mSelectedColor;
			if (mAnimForSwitch) {
				to = mUnselectedColor;
			}
			name = PROPERTY_NAME_FADE_REVERSE;
		} else {
			from = mIntentFadeAlphaColor;
			to = mUnselectedColor;
			if (mAnimForSwitch) {
				to = mSelectedColor;
			}
			name = PROPERTY_NAME_FADE;
		}
		PropertyValuesHolder fadeHolder = PropertyValuesHolder.ofInt(name, from, to);
		fadeHolder.setEvaluator(new ArgbEvaluator());
		return fadeHolder;
	}


	/**
	 * Full swap independent of the drag state: forward goes from unselected to selected, reverse
	 * from selected to unselected.
	 */
	PropertyValuesHolder createFadeAlphaHolder(boolean isReverse) {
		int from;
		int to;
		String name;
		if (isReverse) {
			from = mSelectedColor;
			to = mUnselectedColor;
			name = PROPERTY_NAME_FADE_REVERSE_ALPHA;
		} else {
			to = mSelectedColor;
			from = mUnselectedColor;
			name = PROPERTY_NAME_FADE_ALPHA;
		}
		PropertyValuesHolder fadeHolder = PropertyValuesHolder.ofInt(name, from, to);
		fadeHolder.setEvaluator(new ArgbEvaluator());
		return fadeHolder;
	}

	/**
	 * Animates one worm edge and redraws on every update. Moving toward larger coordinates,
	 * isLeadingAnimator false moves the end and true moves the start; moving the other way the
	 * roles flip.
	 */
	ValueAnimator createWormAnimator(int start, int end, long duration, final boolean isLeadingAnimator) {
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (int) valueAnimator.getAnimatedValue();
				if (isWormRightSide) {
					if (isLeadingAnimator) {
						mWormRectStart = value;
					} else {
						mWormRectEnd = value;
					}
				} else {
					if (isLeadingAnimator) {
						mWormRectEnd = value;
					} else {
						mWormRectStart = value;
					}
				}
				invalidate();
			}
		});
		return animator;
	}

	/**
	 * Built once: the four holders, and so the colors and radii they span, are fixed at first use,
	 * and the duration is always DEFAULT_ANIMATION_TIME. Each frame copies the colors and radii
	 * into the fields drawTypeScale reads.
	 */
	private void initScaleAnimation() {
		if (mScaleValueAnimator == null) {
			mScaleValueAnimator = new ValueAnimator();
			mScaleValueAnimator.setDuration(DEFAULT_ANIMATION_TIME);
			mScaleValueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			PropertyValuesHolder fadeFromHolder = createFadeHolder(false);
			PropertyValuesHolder fadeToHolder = createFadeHolder(true);
			PropertyValuesHolder scaleFromHolder = createScaleHolder(false);
			PropertyValuesHolder scaleToHolder = createScaleHolder(true);
			mScaleValueAnimator.setValues(fadeFromHolder, fadeToHolder, scaleFromHolder, scaleToHolder);
			mScaleValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					mFadeColor = (int) valueAnimator.getAnimatedValue(PROPERTY_NAME_FADE);
					mFadeReverseColor = (int) valueAnimator.getAnimatedValue(PROPERTY_NAME_FADE_REVERSE);
					mScaleRadius = (int) valueAnimator.getAnimatedValue(PROPERTY_NAME_SCALE);
					mScaleReverseRadius = (int) valueAnimator.getAnimatedValue(PROPERTY_NAME_SCALE_REVERSE);
					invalidate();
				}
			});
		}
	}

	/**
	 * The animator, its duration and its interpolator are fixed at first creation; the holders are
	 * rebuilt on every call, so each fade starts from the current drag colors. mSelectionAnim at
	 * this point picks the holder pair, and the update listener reads the matching names.
	 */
	private void initFadeAnimation() {
		if (mFadeValueAnimator == null) {
			mFadeValueAnimator = new ValueAnimator();
			mFadeValueAnimator.setDuration(mAnimationDuration);
			mFadeValueAnimator.setInterpolator(mInterpolator_alpha);
			mFadeValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					// 取值可能会出现异常
					try {
						if (mSelectionAnim) {
							mIntentFadeAlphaColor = (int) valueAnimator.getAnimatedValue(PROPERTY_NAME_FADE_ALPHA);
							mIntentFadeReverseAlphaColor = (int) valueAnimator.getAnimatedValue(PROPERTY_NAME_FADE_REVERSE_ALPHA);
						} else {
							mFadeColor = (int) valueAnimator.getAnimatedValue(PROPERTY_NAME_FADE);
							mFadeReverseColor = (int) valueAnimator.getAnimatedValue(PROPERTY_NAME_FADE_REVERSE);
						}
						invalidate();
					} catch (Throwable e) {
					}
				}
			});
			// Clearing the flag after each end returns the next fade to the drag-based holders.
			mFadeValueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (mSelectionAnim) {
						mSelectionAnim = false;
					}
				}
			});
		}
		if (mSelectionAnim) {
			PropertyValuesHolder fadeAlphaFromHolder = createFadeAlphaHolder(false);
			PropertyValuesHolder fadeAlphaToHolder = createFadeAlphaHolder(true);
			mFadeValueAnimator.setValues(fadeAlphaFromHolder, fadeAlphaToHolder);
		} else {
			PropertyValuesHolder fadeFromHolder = createFadeHolder(false);
			PropertyValuesHolder fadeToHolder = createFadeHolder(true);
			mFadeValueAnimator.setValues(fadeFromHolder, fadeToHolder);
		}
	}

	/**
	 * Builds a new two-step set from the previous dot to the selected one, each step half the
	 * duration: 350 ms gives 175 + 175. Centers 4 and 18 with radius 3, moving right: the end goes
	 * from 7 to 21, then the start from 1 to 15.
	 */
	private void initWormAnimation() {
		int radiusInt = mRadius;
		long duration = mAnimationDuration >> 1;
		int lastSelectedPos = getPos(mLastSelectedPosition);
		int selectedPos = getPos(mSelectedPosition);
		isWormRightSide = selectedPos > lastSelectedPos;
		mWormRectStart = lastSelectedPos - radiusInt;
		mWormRectEnd = lastSelectedPos + radiusInt;
		int firstFrom;
		int firstTo;
		int secondFrom;
		int secondTo;
		if (isWormRightSide) {
			firstFrom = mWormRectEnd;
			firstTo = selectedPos + radiusInt;
			secondFrom = mWormRectStart;
			secondTo = selectedPos - radiusInt;
		} else {
			firstFrom = mWormRectStart;
			firstTo = selectedPos - radiusInt;
			secondFrom = mWormRectEnd;
			secondTo = selectedPos + radiusInt;
		}
		ValueAnimator firstAnimator = createWormAnimator(firstFrom, firstTo, duration, false);
		ValueAnimator secondAnimator = createWormAnimator(secondFrom, secondTo, duration, true);

		mWormAnimatorSet = new AnimatorSet();
		mWormAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		if (mWormAnimatorSet != null && firstAnimator != null && secondAnimator != null) {
			mWormAnimatorSet.playSequentially(firstAnimator, secondAnimator);
		}
	}

	/**
	 * A new position records the previous one and animates; the same position sets renderAnim so
	 * onDraw resets the intent dot after an abandoned drag.
	 */
	private void setPositionForViewPager(int position) {
		int lastTemp = mSelectedPosition;
		if (lastTemp != position) {
			mLastSelectedPosition = lastTemp;
			mSelectedPosition = position;
			mAnimForSwitch = true;
			renderAnim = false;
			startAnimation();
		} else {
			renderAnim = true;
			mAnimForSwitch = false;
		}
	}

	/**
	 * Copies count and current item from the bound pager's adapter; without pager or adapter the
	 * position becomes 0 and mCount is kept. Equal positions mean no dot animates, stopAnimation
	 * jumps the current style to its end, and requestLayout follows because the count sets the
	 * size.
	 */
	private void updateState(boolean isViewPager2) {
		int tempPosition = 0;
		if (isViewPager2) {
			if (this.mViewPager2 != null) {
				if (this.mViewPager2.getAdapter() != null) {
					tempPosition = this.mViewPager2.getCurrentItem();
					mCount = this.mViewPager2.getAdapter().getItemCount();
				}
			}
		} else {
			if (this.mViewPager != null) {
				if (this.mViewPager.getAdapter() != null) {
					tempPosition = this.mViewPager.getCurrentItem();
					mCount = this.mViewPager.getAdapter().getCount();
				}
			}
		}
		mSelectedPosition = tempPosition;
		mLastSelectedPosition = tempPosition;
		stopAnimation();
		Logger.debug(TAG, "updateState, selectedPos = " + tempPosition + ", mCount = " + mCount);
		requestLayout();
	}

	/**
	 * The pager reports the left page with an offset of 0..1. When the selected dot is the left
	 * one the drag heads to position + 1 and uses the offset; otherwise it heads to position and
	 * uses 1 - offset. Alphas 150 and 70 give a gap of 80; offset 0.25 from the selected page
	 * gives 20, so outgoing alpha 130 and incoming 90, both in the selected RGB. A negative gap
	 * flips the signs so the alphas still move between the two.
	 */
	private void onPageScrolled(int position, float positionOffset) {
		float finalOffset = (mSelectedPosition != position) ? 1 - positionOffset : positionOffset;
		int gapForAlpha = (int) (Math.abs(mGapAlpha) * finalOffset);
		mIntentPosition = (mSelectedPosition == position) ? position + 1 : position;
		if (mGapAlpha > 0) {
			mIntentFadeReverseAlphaColor = ColorUtils.setAlphaComponent(mSelectedColor, Color.alpha(mSelectedColor) - gapForAlpha);
			mIntentFadeAlphaColor = ColorUtils.setAlphaComponent(mSelectedColor, Color.alpha(mUnselectedColor) + gapForAlpha);
		} else {
			mIntentFadeReverseAlphaColor = ColorUtils.setAlphaComponent(mSelectedColor, Color.alpha(mSelectedColor) + gapForAlpha);
			mIntentFadeAlphaColor = ColorUtils.setAlphaComponent(mSelectedColor, Color.alpha(mUnselectedColor) - gapForAlpha);
		}
		invalidate();
	}

	private void onPageScroll(int position, float positionOffset) {
	}

	/**
	 * Selections reported before the view has a measured size are dropped.
	 */
	private void onPageSelect(int position) {
		if (isViewMeasured()) {
			Logger.debug(TAG, "onPageSelect, position = " + position);
			setPositionForViewPager(position);
		}
	}

	/**
	 * True once either measured dimension is nonzero.
	 */
	private boolean isViewMeasured() {
		return getMeasuredHeight() != 0 || getMeasuredWidth() != 0;
	}

	/**
	 * Theme bitmaps do not animate, so that path only redraws.
	 */
	private void startAnimation() {
		if (isApplyGlobalTheme) {
			invalidate();
		} else {
			switch (mAnimationType) {
				case TYPE_NONE:
					startNoneAnimation();
					break;
				case TYPE_FADE:
					startFadeAnimation();
					break;
				case TYPE_SCALE:
					startScaleAnimation();
					break;
				case TYPE_WORM:
					startWormAnimation();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Ends only the current style's animator, which jumps its values to the end state.
	 */
	private void stopAnimation() {
		switch (mAnimationType) {
			case TYPE_NONE:
				stopNoneAnimation();
				break;
			case TYPE_FADE:
				stopFadeAnimation();
				break;
			case TYPE_SCALE:
				stopScaleAnimation();
				break;
			case TYPE_WORM:
				stopWormAnimation();
				break;
			default:
				break;
		}
	}

	private void startNoneAnimation() {
		invalidate();
	}

	/**
	 * Ending a running fade fires its end listener, which clears mSelectionAnim before
	 * initFadeAnimation reads it.
	 */
	private void startFadeAnimation() {
		if (mFadeValueAnimator != null && mFadeValueAnimator.isRunning()) {
			mFadeValueAnimator.end();
		}
		initFadeAnimation();
		if (mFadeValueAnimator != null) {
			mFadeValueAnimator.start();
		}
	}

	private void startScaleAnimation() {
		initScaleAnimation();
		if (mScaleValueAnimator != null) {
			mScaleValueAnimator.start();
		}
	}

	private void startWormAnimation() {
		initWormAnimation();
		if (mWormAnimatorSet != null) {
			mWormAnimatorSet.start();
		}
	}

	private void stopNoneAnimation() {
	}

	private void stopFadeAnimation() {
		if (mFadeValueAnimator != null) {
			mFadeValueAnimator.end();
		}
	}

	private void stopScaleAnimation() {
		if (mScaleValueAnimator != null) {
			mScaleValueAnimator.end();
		}
	}

	private void stopWormAnimation() {
		if (mWormAnimatorSet != null) {
			mWormAnimatorSet.end();
		}
	}

	/**
	 * Other values are ignored.
	 */
	public void setOrientation(int orientation) {
		if (orientation == ORIENTATION_HORIZONTAL || orientation == ORIENTATION_VERTICAL) {
			mOrientation = orientation;
			requestLayout();
		}
	}

	/**
	 * updateTyleColor returns true whenever a long-click color id is set; initParams then
	 * re-derives the fade colors and alpha gap from the resolved colors.
	 */
	public void setCustomLongClickBgColorId(int customLongClickBgColorId) {
		mCustomLongClickBgColor = customLongClickBgColorId;
		updateTyleColor();
		initParams();
		invalidate();
	}
	/**
	 * The custom pair takes effect only when both ids are not -1.
	 */
	public void setCustomSelectedColorId(int customSelectedColorId, int customUnselectedColorId) {
		mCustomSelectedColor = customSelectedColorId;
		mCustomUnselectedColor = customUnselectedColorId;
		updateTyleColor();
		initParams();
		invalidate();
	}

	public int getSelectedPosition() {
		return mSelectedPosition;
	}

	/**
	 * Programmatic selection, so the regular drag-based fade holders are used.
	 */
	public void setSelection(int position) {
		setSelection(position, false);
	}

	/**
	 * Clamps, does nothing for the current position, and otherwise animates from the old dot.
	 * isFromTouch selects the full-swap fade for the next fade animation.
	 */
	public void setSelection(int position, boolean isFromTouch) {
		position = limitPosition(position);
		int lastTemp = mSelectedPosition;
		if (position != lastTemp) {
			mSelectionAnim = isFromTouch;
			mLastSelectedPosition = lastTemp;
			mSelectedPosition = position;
			mAnimForSwitch = true;
			renderAnim = false;
			startAnimation();
		}
	}

	/**
	 * With count 5, 7 becomes 4 and -2 becomes 0. With count 0, any non-negative input becomes -1,
	 * which matches no dot.
	 */
	private int limitPosition(int position) {
		if (position < 0) {
			position = 0;
		} else if (position > mCount - 1) {
			position = mCount - 1;
		}
		return position;
	}

	/**
	 * Non-positive counts are ignored, and the current selection is not re-clamped.
	 */
	public void setCount(int count) {
		if (count > 0) {
			mCount = count;
			requestLayout();
		}
	}

	public int getCount() {
		return mCount;
	}

	/**
	 * Accepts only values between 0 and the screen width in pixels, both exclusive.
	 */
	public void setFlingDistance(float flingDistance) {
		if (flingDistance > 0 && flingDistance < mScreenWidth) {
			FLING_DISTANCE = flingDistance;
		}
	}

	public float getFlingDistance() {
		return FLING_DISTANCE;
	}

	/**
	 * Resets the animated radii too; layout is requested since the size depends on the radius.
	 */
	public void setRadius(int radius) {
		if (radius > 0) {
			mRadius = radius;
			mScaleRadius = radius;
			mScaleReverseRadius = radius;
			requestLayout();
			invalidate();
		}
	}

	public int getRadius() {
		return mRadius;
	}

	/**
	 * Zero or negative values are ignored.
	 */
	public void setIndicatorSpacing(int indicatorSpacing) {
		if (indicatorSpacing > 0) {
			mIndicatorSpacing = indicatorSpacing;
			requestLayout();
			invalidate();
		}
	}

	public int getIndicatorSpacing() {
		return mIndicatorSpacing;
	}

	public void setStrokeWidth(int strokeWidth) {
		if (strokeWidth > 0) {
			mStrokeWidth = strokeWidth;
			requestLayout();
			invalidate();
		}
	}

	public int getStrokeWidth() {
		return mStrokeWidth;
	}

	/**
	 * Clamps: 1.5 becomes 1 and 0.1 becomes 0.3. Plain drawing uses the value at once; scale
	 * holders use it only when built.
	 */
	public void setScaleFactor(float scaleFactor) {
		if (scaleFactor > MAX_SCALE_FACTOR) {
			scaleFactor = MAX_SCALE_FACTOR;
		} else if (scaleFactor < MIN_SCALE_FACTOR) {
			scaleFactor = MIN_SCALE_FACTOR;
		}
		mScaleFactor = scaleFactor;
	}

	public float getScaleFactor() {
		return mScaleFactor;
	}

	/**
	 * Sets a raw color. The next updateTyleColor run, for instance on a configuration change, sees
	 * it differ from the resolved default and replaces it.
	 */
	@Deprecated
	public void setSelectedColor(int selectedColor) {
		mSelectedColor = selectedColor;
		initParams();
		invalidate();
	}

	public int getSelectedColor() {
		return mSelectedColor;
	}

	@Deprecated
	public void setUnselectedColor(int unselectedColor) {
		mUnselectedColor = unselectedColor;
		initParams();
		invalidate();
	}

	public int getUnselectedColor() {
		return mUnselectedColor;
	}

	/**
	 * Only the two color-type constants are accepted; an unchanged value skips the reload.
	 */
	public void setColorType(int colorType) {
		if (colorType != COLOR_TYPE_WHITE && colorType != COLOR_TYPE_BLACK) {
			return;
		}
		if (this.colorType != colorType) {
			this.colorType = colorType;
			updateTyleColor();
			initParams();
			invalidate();
		}
	}

	public int getColorType() {
		return colorType;
	}

	/**
	 * Out-of-range types are ignored; a running animator of the previous type is left as it is.
	 */
	public void setAnimationType(int type) {
		if (type >= TYPE_MIN && type <= TYPE_MAX) {
			mAnimationType = type;
		}
		invalidate();
	}

	public int getAnimationType() {
		return mAnimationType;
	}

	/**
	 * Not validated. Worm animations read it each time; the fade animator keeps the value it had
	 * when first created.
	 */
	public void setAnimationDuration(int duration) {
		mAnimationDuration = duration;
	}

	public long getAnimationDuration() {
		return mAnimationDuration;
	}

	/**
	 * Null is ignored; only a fade animator created afterwards uses the new interpolator.
	 */
	public void setInterpolator(Interpolator interpolator) {
		if (interpolator != null) {
			mInterpolator_alpha = interpolator;
		}
	}

	/**
	 * 适配 vivo 夜间模式
	 */
	public void supportVivoNightMode(boolean nightMode) {
		try {
			// Assigned before the reflective call, so the flag holds even when View has no
			// setNightMode(int) and the call throws.
			disableColorInverse = !nightMode;
			View.class.getMethod("setNightMode", int.class).invoke(this, nightMode ? 1 : 0);
			invalidate();
		} catch (Exception e) {
			Logger.error(TAG, "VPageIndicator supportVivoNightMode Exception: msg = " + e.getMessage());
		}
	}

	/**
	 * Also updates the long-clickable state and the accessibility long-click label.
	 */
	public void enableLongPress(boolean enable) {
		mCheckLongPressed.setLongPressEnabled(enable);
	}

	public void setOnPageLongPressListener(PageLongPressListener pageLongPressListener) {
	}

	/**
	 * Created once and reused; any state other than idle counts as scrolling.
	 */
	private ViewPager.OnPageChangeListener initPageChangeListener() {
		if (this.mOnPageChangeListener == null) {
			this.mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					pageChangeCallback.onPageScrolled2(position, positionOffset);
				}

				@Override
				public void onPageSelected(int position) {
					pageChangeCallback.onPageSelected(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					pageChangeCallback.onScrollStateChanged(state != ViewPager.SCROLL_STATE_IDLE);
				}
			};
		}
		return this.mOnPageChangeListener;
	}

	/**
	 * An adapter swap re-reads the count and current item.
	 */
	private ViewPager.OnAdapterChangeListener initAdapterChangeListener() {
		if (this.mOnAdapterChangeListener == null) {
            this.mOnAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {
                @Override
                public void onAdapterChanged(ViewPager viewPager, PagerAdapter pagerAdapter, PagerAdapter pagerAdapter1) {
                    updateState(false);
                }
            };
		}
		return this.mOnAdapterChangeListener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		super.setOnTouchListener(listener);
	}

	/**
	 * With disableColorInverse set, the helper receives 0 for the canvas.
	 */
	private void setCanvasNightMode(Canvas canvas) {
		if (disableColorInverse) {
			CanvasHelper.setCanvasNightMode(canvas, 0);
		}
	}

	/**
	 * Held so releaseViewPager can unregister the same callback.
	 */
	private ViewPager2.OnPageChangeCallback mOnPage2ChangeListener = null;

	private ViewPager2.OnPageChangeCallback initPage2ChangeCallback() {
		if (this.mOnPage2ChangeListener == null) {
			this.mOnPage2ChangeListener = new ViewPager2.OnPageChangeCallback() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					pageChangeCallback.onPageScrolled2(position, positionOffset);
				}

				@Override
				public void onPageSelected(int position) {
					pageChangeCallback.onPageSelected(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					pageChangeCallback.onScrollStateChanged(state != ViewPager2.SCROLL_STATE_IDLE);
				}
			};
		}
		return this.mOnPage2ChangeListener;
	}

	/**
	 * Single sink for both pager types: scrolls update the drag colors, selections start
	 * animations, and the scroll state sets isMoving.
	 */
	private final PageChangeCallback pageChangeCallback = new PageChangeCallback() {
		@Override
		public void onPageScrolled2(int position, float positionOffset) {
			onPageScrolled(position, positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
			onPageSelect(position);
		}

		@Override
		public void onScrollStateChanged(boolean scrolling) {
			isMoving = scrolling;
		}
	};

	/************************************************ 长按 ***********************************************************************************/

	private final class LongPressCheckRunnable implements Runnable {
		/**
		 * Copy of the DOWN event, checked when the runnable fires.
		 */
		MotionEvent touchEvent;
		/**
		 * Long press is on by default only from ROM version 14.
		 */
		private boolean longPressEnabled = RomVersionUtils.getRomVersion(getContext()) >= 14f;

		/**
		 * A null label with no command removes the long-click action; otherwise the label replaces
		 * it.
		 */
		private void updateAccessibilityLongClick() {
			setLongClickable(isLongPressEnabled());
			String longClickHint = null;
			if (isLongPressEnabled()) {
				longClickHint = ResourceHelper.getString(getContext(), R.string.torviria_page_indicator_accessibility_long_click);
			}
			ViewCompat.replaceAccessibilityAction(VPageIndicator.this, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK, longClickHint, null);
		}

		private boolean isLongPressEnabled() {
			return longPressEnabled;
		}

		private void setLongPressEnabled(boolean longPressEnabled) {
			this.longPressEnabled = longPressEnabled;
			updateAccessibilityLongClick();
		}

		/**
		 * The previous copy is recycled before being replaced.
		 */
		public void setTouchEvent(MotionEvent event) {
			if (this.touchEvent != null) {
				this.touchEvent.recycle();
			}
			// A copy, because the dispatched event is recycled before the check runs.
			this.touchEvent = MotionEvent.obtain(event);
		}

		/**
		 * Runs after the long-press timeout if the press began inside the view. It cancels any
		 * exit fade and pending exit so a new press resumes, records the start position for
		 * doFollowFingerMove, fades the background in from alpha 0 and vibrates if allowed;
		 * vibration settings are read on each press.
		 */
		@Override
		public void run() {
			if (touchInView(touchEvent)) {
				if (mLongClickBgAlphaAnimExit != null) {
					mLongClickBgAlphaAnimExit.cancel();
				}
				removeCallbacks(mCheckLongClickExit);
				mIsLongPressed = true;
				mLongClickStartMovePosition = mSelectedPosition;
				initBackgroundAnimation();
				if (mLongClickBgAlphaAnim != null) {
					if (mLongClickBgAlphaAnim.isRunning()) {
						mLongClickBgAlphaAnim.cancel();
					}
					mLongClickBgAlphaAnim.start();
				}
				updateVibrateState();
				vibrate();
			}
		}
	}

	/**
	 * Clears the long-press state after the exit fade so onDraw stops drawing the background.
	 */
	private class LongClickExitRunnable implements Runnable {

		@Override
		public void run() {
			Logger.info(TAG, "CheckLongClickExit : " + mIsLongPressed);
			if (mIsLongPressed) {
				mIsLongPressed = false;
				invalidate();
			}
		}
	}

	/**
	 * 初始化默认的阴影动画
	 */
	private void initBackgroundAnimation() {
		if (mLongClickBgAlphaAnim == null) {
			mLongClickBgAlphaAnim = new ValueAnimator();
			mLongClickBgAlphaAnim.setDuration(LONG_CLICK_BG_ALPHA_ANIMATION_TIME);
			mLongClickBgAlphaAnim.setInterpolator(LONG_CLICK_BG_ALPHA_INTERPOLATOR);//cubic 0.33,0,0.36,1
			mLongClickBgAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mCurrentLongClickBgColor = ColorUtils.setAlphaComponent(mIndicatorLongClickBgColor, (int) animation.getAnimatedValue());
					invalidate();
				}
			});
		}
		// The range is reset on each call because the background color may have been reloaded.
		mLongClickBgAlphaAnim.setIntValues(0, Color.alpha(mIndicatorLongClickBgColor));
	}

	/**
	 * 取消长按后的阴影消失动画
	 */
	private void initBackgroundExitAnimation() {
		if (mLongClickBgAlphaAnimExit == null) {
			mLongClickBgAlphaAnimExit = new ValueAnimator();
			mLongClickBgAlphaAnimExit.setDuration(LONG_CLICK_BG_ALPHA_ANIMATION_TIME);
			mLongClickBgAlphaAnimExit.setInterpolator(LONG_CLICK_BG_ALPHA_INTERPOLATOR);//cubic 0.33,0,0.36,1
			mLongClickBgAlphaAnimExit.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mCurrentLongClickBgColor = ColorUtils.setAlphaComponent(mIndicatorLongClickBgColor, (int) animation.getAnimatedValue());
					invalidate();
				}
			});
		}
		// Starts from the current alpha, so an entry interrupted at alpha 40 fades from 40 to 0.
		mLongClickBgAlphaAnimExit.setIntValues(Color.alpha(mCurrentLongClickBgColor), 0);
	}

	/**
	 * Moves the selection by whole dots from the press start, one dot per spacing + 2*mRadius.
	 * Radius 3 and spacing 6 give a 12 px step; a 30 px drag right moves two dots, capped at the
	 * ends, and drags of at most the radius do nothing. RTL flips the direction. The pager is set
	 * without smooth scroll and its selection callback updates the dots.
	 */
	private void doFollowFingerMove() {
		mDiffX = mCurrentX - mLastX;
		int itemIndicatorWidth = mIndicatorSpacing + mRadius * 2;

		if (Math.abs(mDiffX) > mRadius) {
			int count = (int) Math.abs(mDiffX) / itemIndicatorWidth;
			if (count >= 0) {
				int newPosition;
				if ((mDiffX > 0 && !isFollowRtl()) || (mDiffX < 0 && isFollowRtl())) {
					// 向右滑动
					newPosition = Math.min(mLongClickStartMovePosition + count, mCount - 1);
				} else {
					newPosition = Math.max(0, mLongClickStartMovePosition - count);
				}
				if (newPosition != mSelectedPosition) {
					Logger.debug(TAG, "doFollowFingerMove mDiffX:" + mDiffX + "  mIndicatorSpacing:" + mIndicatorSpacing + "  count:" + count + " mSelectedPosition:" + mSelectedPosition + " mCount:" + mCount + " newPosition:" + newPosition);
					vibrate();
					mIntentPosition = newPosition;
					if (mViewPager != null) {
						mViewPager.setCurrentItem(newPosition, false);
					}
					if (mViewPager2 != null) {
						mViewPager2.setCurrentItem(newPosition, false);
					}
					invalidate();
				}
			}
		}
	}

	/**
	 * Resolves the static defaults from colorType, loads theme bitmaps under the global theme,
	 * then applies the custom pair and long-click color. Another colorType value leaves the
	 * defaults as they were. Returns true and resets the six instance colors when any of them
	 * differs or a long-click id is set; mGapAlpha is left to initParams.
	 */
	public boolean updateTyleColor() {
		if (colorType == COLOR_TYPE_BLACK) {
			DEFAULT_SELECTED_COLOR = getResources().getColor(R.color.torviria_indicatorSelectedColor_black_rom13_0);
			DEFAULT_UNSELECTED_COLOR = getResources().getColor(R.color.torviria_indicatorUnselectedColor_black_rom13_0);
			if (isApplyGlobalTheme) {
				if (mThemeSelectedIcon != -1 && mThemeUnselectedIcon != -1) {
					defaultSelectedBitmap = drawableToBitmap(getResources().getDrawable(mThemeSelectedIcon));
					defaultUnselectedBitmap = drawableToBitmap(getResources().getDrawable(mThemeUnselectedIcon));
				} else {
					defaultSelectedBitmap = drawableToBitmap(getResources().getDrawable(R.drawable.torviria_vpageindicator_black_indicator_selected));
					defaultUnselectedBitmap = drawableToBitmap(getResources().getDrawable(R.drawable.torviria_vpageindicator_black_indicator_unselected));
				}
			}
			mIndicatorLongClickBgColor = getResources().getColor(R.color.torviria_vpageindicator_BackgroundColor_rom14_0);
		} else if (colorType == COLOR_TYPE_WHITE) {
			DEFAULT_SELECTED_COLOR = getResources().getColor(R.color.torviria_indicatorSelectedColor_white_rom13_0);
			DEFAULT_UNSELECTED_COLOR = getResources().getColor(R.color.torviria_indicatorUnselectedColor_white_rom13_0);
			if (isApplyGlobalTheme) {
				if (mThemeSelectedIcon != -1 && mThemeUnselectedIcon != -1) {
					defaultSelectedBitmap = drawableToBitmap(getResources().getDrawable(mThemeSelectedIcon));
					defaultUnselectedBitmap = drawableToBitmap(getResources().getDrawable(mThemeUnselectedIcon));
				} else {
					defaultSelectedBitmap = drawableToBitmap(getResources().getDrawable(R.drawable.torviria_vpageindicator_white_indicator_selected));
					defaultUnselectedBitmap = drawableToBitmap(getResources().getDrawable(R.drawable.torviria_vpageindicator_white_indicator_unselected));
				}
			}
			mIndicatorLongClickBgColor = getResources().getColor(R.color.torviria_vpageindicator_BackgroundColor_rom14_0);
		}
		if (mCustomSelectedColor != -1 && mCustomUnselectedColor != -1) {
			VPageIndicator.DEFAULT_SELECTED_COLOR = getResources().getColor(mCustomSelectedColor);
			VPageIndicator.DEFAULT_UNSELECTED_COLOR = getResources().getColor(mCustomUnselectedColor);
		}
		if (mCustomLongClickBgColor != -1) {
			mIndicatorLongClickBgColor = getResources().getColor(mCustomLongClickBgColor);
		}
		if ((this.mSelectedColor != DEFAULT_SELECTED_COLOR || this.mUnselectedColor != DEFAULT_UNSELECTED_COLOR ||
				this.mFadeColor != DEFAULT_SELECTED_COLOR || this.mFadeReverseColor != DEFAULT_UNSELECTED_COLOR
				|| this.mIntentFadeAlphaColor != DEFAULT_SELECTED_COLOR || this.mIntentFadeReverseAlphaColor != DEFAULT_UNSELECTED_COLOR)
				|| (mCustomLongClickBgColor != -1)) {
			this.mSelectedColor = DEFAULT_SELECTED_COLOR;
			this.mUnselectedColor = DEFAULT_UNSELECTED_COLOR;
			this.mFadeColor = DEFAULT_SELECTED_COLOR;
			this.mFadeReverseColor = DEFAULT_UNSELECTED_COLOR;
			this.mIntentFadeAlphaColor = DEFAULT_SELECTED_COLOR;
			this.mIntentFadeReverseAlphaColor = DEFAULT_UNSELECTED_COLOR;
			return true;
		}
		return false;
	}

	/**
	 * Resets the animation colors and radii to rest; alphas 150 and 70 give mGapAlpha 80.
	 */
	private void initParams() {
		mFadeColor = mSelectedColor;
		mFadeReverseColor = mUnselectedColor;
		mIntentFadeAlphaColor = mSelectedColor;
		mIntentFadeReverseAlphaColor = mUnselectedColor;
		mGapAlpha = Color.alpha(mSelectedColor) - Color.alpha(mUnselectedColor);
		mScaleRadius = mRadius;
		mScaleReverseRadius = mRadius;
	}

	/**
	 * Renders at intrinsic size, RGB_565 for opaque drawables and ARGB_8888 otherwise.
	 * Bitmap.createBitmap throws for non-positive sizes, which drawables without an intrinsic size
	 * report as -1.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);
		Canvas canvas = new Canvas(bitmap);
		setCanvasNightMode(canvas);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Vibration needs a vibrator, the system property equal to "1" (default "0") and haptic
	 * feedback enabled, which counts as on when unset.
	 */
	private void updateVibrateState() {
		boolean haveLra = "1".equals(SystemPropertiesUtils.get("persist.vivo.support.lra", "0"));
		if (mVibrator == null || !haveLra) {
			isVibrate = false;
		} else {
			boolean isTouchVibeEnable = Settings.System.getInt(getContext().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
			if (!isTouchVibeEnable) {
				isVibrate = false;
			} else {
				isVibrate = true;
			}
		}
	}

	/**
	 * Looks up the method on the vibrator's runtime class only, since getDeclaredMethod ignores
	 * inherited methods; a missing method or a failed call prints the exception.
	 */
	private void vibrate() {
		if (!isVibrate) {
			return;
		}
		Class vibrator = mVibrator.getClass();
		try {
			Method method = vibrator.getDeclaredMethod("vibratorPro", int.class, long.class, int.class);
			if (method != null) {
				method.invoke(mVibrator, 108, -1, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
