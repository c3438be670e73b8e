/*
 * Builds a privacy consent page inside a FrameLayout: it inflates one layout and keeps references
 * to its app-info, privacy-text, checkbox, operation and button areas. Its setters fill those
 * areas, and most of them write to both the normal app block and a centered copy that is only used
 * during the opening animation. Sizing is driven by ResponsiveStateManager callbacks, which all
 * funnel into initViewParams. That method picks margins by windowStatus and deviceType, then
 * always ends with initButtonParams and initPadParams, so their values override earlier ones. The
 * static isFirstStart flag is read in init and cleared in startAnimation, so the first instance
 * starts hidden and reveals itself with a move-and-fade, while instances built afterwards show
 * directly. Button taps are forwarded to the registered PrivacyComplianceViewClickListener.
 */
package com.torviria.widget.privacycompliance;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.PathInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torviria.widget.button.VButton;
import com.torviria.widget.dialog.DialogViewBuilder;
import com.torviria.widget.responsive.ResponsiveComponent;
import com.torviria.widget.responsive.ResponsiveState;
import com.torviria.widget.responsive.ResponsiveStateManager;
import com.torviria.widget.scrollbar.VFastScrollView;
import com.vivo.privacycompliance.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

import utils.CanvasHelper;
import utils.ContextUtils;
import utils.DensityHelper;
import utils.DisplayUtils;
import utils.FontUtils;
import utils.Logger;
import utils.ResourceHelper;
import utils.RomVersionUtils;

/**
 * 跟随手机全局风格的隐私合规界面
 *
 */
public class VPrivacyComplianceView extends FrameLayout implements ResponsiveComponent {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "vprivacycompliance_4.1.0.3";
    /**
     * Root of the inflated layout. getRootView returns it, and onConfigurationChanged repaints its
     * background when auto color update is on.
     */
    private RelativeLayout mRootView;
    /**
     * Holds the scroll and button areas. Its side padding, and for deviceType 2 also its width and
     * gravity, are rewritten on every responsive pass.
     */
    private RelativeLayout mContentView;
    private ScrollView mScrollView;
    private LinearLayout mAppContent;
    private ImageView mAppIcon;
    private TextView mAppName;
    private TextView mAppSlogan;
    private LinearLayout mOperationArea;
    private LinearLayout mPrivacyContent;
    private TextView mPrivacyState;
    private LinearLayout mCheckboxArea;
    private LinearLayout mButtonArea;
    private VButton mNegativeButton;
    private VButton mPositiveButton;
    /**
     * Centered copy of the app block. It is visible only while the first-start animation runs; the
     * animation slides it toward mAppContent and then hides it.
     */
    private LinearLayout mAppCenter;
    private LinearLayout mPrivacyStateContent;
    private LinearLayout mAccessAppContent;
    /**
     * Spacer whose width and side margins are reset on every responsive pass so that it lines up
     * with the current content area.
     */
    private TextView mEmptyBarrier;
    private ImageView mAppImg;
    private ImageView mAppIconCenter;
    private TextView mAppNameCenter;
    private TextView mAppSloganCenter;
    private ImageView mAppImgCenter;
    private LinearLayout mAppCustomContent;
    private LinearLayout mAppCustomContentCenter;
    /**
     * Bottom spacer whose height refreshMarginBottom sets to either the navigation bar height or
     * 0.
     */
    private View mLauncherBottomSpaceNavigationbar;
    /**
     * Static, so one value is shared by every instance. init reads it to decide the hidden
     * starting state, and startAnimation sets it to false the first time it animates.
     */
    public static boolean isFirstStart = true;
    /**
     * Bottom padding of mAppCenter during the opening animation. It comes from the
     * start_anim_bottom attribute (default 40dp) or from setStartAnimBottom.
     */
    private int mStartAnimBottom = 0;
    /**
     * Bound to this view in the constructor and fed configuration changes from
     * onConfigurationChanged; it supplies the ResponsiveState passed to the two responsive
     * callbacks.
     */
    private ResponsiveStateManager mBaseStateManager = new ResponsiveStateManager();
    /**
     * Font scale saved from the shared Configuration before initParams forces it to 1.0, so the
     * same pass can write it back afterwards.
     */
    private float mSystemFontScale = 1.0f;

    /**
     * Assigned only when text-size adaptation is off; it then holds the Resources used to read the
     * name and slogan sizes at font scale 1.0.
     */
    private Resources mDefaultResources;
    /**
     * Set by setNightMode and setAutoNightMode when their argument is above 0. While it is true,
     * onConfigurationChanged reloads background, text and stroke colors.
     */
    private boolean shouldAutoUpdateColor = false;
    /**
     * Smaller side of the real display in dp, e.g. 1080 x 2400 px at density 3.0 gives 360. It
     * stays 0 if reading the display fails.
     */
    private int mRealSmallWidth;
    /**
     * Real display height in pixels, used for the 80% check in refreshMarginBottom; 0 if the
     * display could not be read.
     */
    private int mDisplayHeight;
    /**
     * Passed to both buttons' follow-color settings in init and updated by setFollowSystemColor.
     */
    private boolean mEnableFollowColor = true;
    /**
     * Starts at 3.0 and is replaced in the constructor by the display's initial density. Margin
     * formulas multiply by it and divide by mDensity to rescale pixel values.
     */
    private float DEFAULT_DENSITY = 3.0f;
    /**
     * Current density of this view's resources, read after init. It is the divisor in the
     * DEFAULT_DENSITY / mDensity rescaling.
     */
    private float mDensity;
    /**
     * 判断是否需要适配不需要的字体大小
     */
    private boolean isAdapterTextSize;
    /**
     * Created only in the first-start branch of startAnimation. releaseAnimation ends it, and it
     * stays null when no opening animation has run.
     */
    private AnimatorSet mStartAnimSet;

    /**
     * Looks up a class and a declared method by name and invokes the method with a null receiver,
     * so only static methods work. Any exception, such as the class not being on the classpath, is
     * logged and swallowed, and the call then has no effect.
     */
    public static void callSpringEffect(String cls, String mth, Class<?>[] mthParams, Object... objParams) {
        try {
            Class clazz = Class.forName(cls);
            Method method = clazz.getDeclaredMethod(mth, mthParams);
            method.setAccessible(true);
            method.invoke(null, objParams);
        } catch (Exception e) {
            Logger.error(TAG, "callSpringEffect error:" + e);
        }
    }

    /**
     * Delegates with null attributes, so every styled-attribute default below applies.
     */
    public VPrivacyComplianceView(Context context) {
        this(context, null);
    }

    public VPrivacyComplianceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the styled attributes, builds the view tree, then measures the real display and binds
     * the responsive manager; defStyleAttr is accepted but not used.
     */
    public VPrivacyComplianceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        mContext = context;
        // Called before any layout work so that the density rescaling in initParams and
        // initViewParams uses the display's initial density rather than the 3.0 placeholder.
        DEFAULT_DENSITY = getDefaultDisplayDensity();
        // The attributes must be read before init, because init applies mStartAnimBottom as
        // padding; isAdapterTextSize and isObserverNavigationBar are read later during responsive
        // passes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.privacy_compliance_view);
        mStartAnimBottom = typedArray.getDimensionPixelSize(R.styleable.privacy_compliance_view_start_anim_bottom, DensityHelper.dp2px(40f));
        isObserverNavigationBar = typedArray.getBoolean(R.styleable.privacy_compliance_view_is_observer_navigationBar, true);
        isAdapterTextSize = typedArray.getBoolean(R.styleable.privacy_compliance_view_is_adapter_text_size, true);
        typedArray.recycle();
        init();
        // Read after init so it reflects this view's resources. It is the divisor in the margin
        // rescaling and in the dp conversion of mRealSmallWidth.
        mDensity = getResources().getDisplayMetrics().density;
        try {
            // Uses the real metrics, which include system bars, so the height and width are the
            // full panel size. Any exception here leaves mDisplayHeight and mRealSmallWidth at 0.
            Display display = getResponsiveSubject().getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getRealMetrics(dm);
            mDisplayHeight = dm.heightPixels;
            // Taking the minimum makes the value independent of orientation. For example, 2400 x
            // 1080 px at density 2.75 gives 1080 / 2.75 = 392 dp, truncated by the int cast.
            mRealSmallWidth = (int) (Math.min(mDisplayHeight, dm.widthPixels) / mDensity);
        } catch (Exception e) {
            Logger.error(TAG, "get DisplayMetrics error:", e);
        }
        // Binding comes last so that mDensity, DEFAULT_DENSITY and mDisplayHeight, which the
        // responsive callbacks read through initViewParams, already hold their values.
        mBaseStateManager.bind(this);
        //默认取消暗色模式受系统深色模式的影响
        CanvasHelper.setViewNightMode(mAppIcon, 0);
        CanvasHelper.setViewNightMode(mAppIconCenter, 0);
    }

    /**
     * Resolves a platform dimension by name from the "android" package, e.g. "status_bar_height".
     * It returns 0 when mContext is null or the name is not found, so callers simply add nothing.
     */
    private int getBarHeight(String config) {
        if (mContext != null) {
            Resources resources = mContext.getResources();
            int resId = resources.getIdentifier(config, "dimen", "android");
            if (resId > 0) {
                return resources.getDimensionPixelSize(resId);
            }
        }
        return 0;
    }

    /**
     * Uses reflection on hidden window manager classes to ask for the default display's initial
     * density in dpi and converts it to a scale factor. It falls back to DEFAULT_DENSITY on any
     * exception or when the dpi read is 0.
     */
    private float getDefaultDisplayDensity() {
        int initialDensity = 0;
        try {
            // 获取 WindowManagerGlobal 类的 Class 对象
            Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
            // 通过反射获取 getWindowManagerService 方法的 Method 对象
            Method getWindowManagerServiceMethod = windowManagerGlobalClass.getMethod("getWindowManagerService");
            // 设置为可访问（因为它可能是私有方法）
            getWindowManagerServiceMethod.setAccessible(true);
            // 调用 getWindowManagerService 方法获取 IWindowManager 对象
            Object windowManagerService = getWindowManagerServiceMethod.invoke(windowManagerGlobalClass);
            // 获取 getInitialDisplayDensity 方法的 Method 对象
            Method getInitialDisplayDensityMethod = windowManagerService.getClass().getMethod("getInitialDisplayDensity", int.class);
            getInitialDisplayDensityMethod.setAccessible(true);
            // 调用 getInitialDisplayDensity 方法获取默认的屏幕密度
            initialDensity = (int) getInitialDisplayDensityMethod.invoke(windowManagerService, Display.DEFAULT_DISPLAY);
            // 160 dpi is Android's baseline density, so dividing gives the scale factor; e.g. 480
            // dpi gives 3.0 and 440 dpi gives 2.75.
            return initialDensity == 0 ? DEFAULT_DENSITY : initialDensity / 160.0f;
        } catch (Exception e) {
            Logger.debug(TAG, "getDefaultDisplayDensity," + e);
        }
        return DEFAULT_DENSITY;
    }

    /**
     * Inflates the layout, caches every child view, applies the first-start hidden state, button
     * styling, fonts and click forwarding, then enables the scroll effects; the constructor calls
     * it once.
     */
    private void init() {
        Logger.debug(TAG, "init");
        // Inflating with a null root means the layout's root layout_* attributes are dropped;
        // addView then gives the tree default FrameLayout parameters.
        View view = LayoutInflater.from(mContext).inflate(R.layout.torviria_layout_privacycompliance_rom14, null);
        addView(view);
        mRootView = view.findViewById(R.id.privacy_compliance_root);
        //整体内容部分
        mContentView = view.findViewById(R.id.privacy_compliance_content);
        //滚动类控件，包含app信息部分，操作区
        mScrollView = view.findViewById(R.id.scrollerContent);
        //app图标和文案部分
        mAppContent = view.findViewById(R.id.appContent);
        mAppIcon = view.findViewById(R.id.appIcon);
        mAppName = view.findViewById(R.id.appName);
        mAppSlogan = view.findViewById(R.id.appSlogan);
        //操作区部分
        mOperationArea = view.findViewById(R.id.operationArea);
        //内容部分
        mPrivacyContent = view.findViewById(R.id.privacyContent);
        mPrivacyState = view.findViewById(R.id.privacyState);
        mCheckboxArea = view.findViewById(R.id.checkboxArea);
        //按钮
        mButtonArea = view.findViewById(R.id.buttonArea);
        mNegativeButton = view.findViewById(R.id.negativeButton);
        mPositiveButton = view.findViewById(R.id.positiveButton);
        // 动画过程中居中显示的部位
        mAppCenter = view.findViewById(R.id.appCenter);
        mAppIconCenter = view.findViewById(R.id.appIconCenter);
        mAppNameCenter = view.findViewById(R.id.appNameCenter);
        mAppSloganCenter = view.findViewById(R.id.appSloganCenter);
        //隐私声明视图的容器
        mPrivacyStateContent = view.findViewById(R.id.privacyStateContent);
        //无障碍该需求获取焦点的app图标所在控件
        mAccessAppContent = view.findViewById(R.id.accessibility_app_content);
        //无障碍点击返回键时，获取焦点相关属性
        mEmptyBarrier = view.findViewById(R.id.empty_barrier);
        //APP配图
        mAppImg = view.findViewById(R.id.appImag);
        mAppImgCenter = view.findViewById(R.id.appImagCenter);
        mAppCustomContent = view.findViewById(R.id.appCustomContent);
        mAppCustomContentCenter = view.findViewById(R.id.appCustomContentCenter);
        //页面底部空出的导航栏
        mLauncherBottomSpaceNavigationbar = view.findViewById(R.id.bottom_space_navigationbar);
        // Only the first instance starts like this: the real content is faded out or invisible,
        // and the centered copy is shown with mStartAnimBottom padding. startAnimation later moves
        // and fades everything into its normal state.
        if (isFirstStart) {
            mPrivacyContent.setAlpha(0);
            mButtonArea.setAlpha(0);
            mOperationArea.setAlpha(0);
            mAppContent.setVisibility(INVISIBLE);
            // 第一次启动时的初始状态，动画过程中使用
            mAppCenter.setVisibility(VISIBLE);
            mAppCenter.setPadding(0, 0, 0, mStartAnimBottom);
        }
        // The positive button follows both system color and corner style. The negative button
        // follows only the corner style until setFollowSystemColor changes its color setting.
        mPositiveButton.setFollowColor(mEnableFollowColor);
        mPositiveButton.setFollowFillet(mEnableFollowColor);
        mNegativeButton.setFollowFillet(mEnableFollowColor);
        mNegativeButton.setFollowColor(false);
        // 字体做二次处理
        FontUtils.applyFont(mAppName, 70);
        FontUtils.applyFont(mAppSlogan, 60);
        FontUtils.applyFont(mPrivacyState, 60);
        FontUtils.applyFont(mAppNameCenter, 70);
        FontUtils.applyFont(mAppSloganCenter, 60);
        mNegativeButton.setStrokeColor(getResources().getColor(R.color.origin_privacy_view_negative_button_color_rom13_5));
        // Both click listeners read the listener field at click time, so registering or
        // unregistering after init takes effect without rebinding.
        mNegativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPrivacyComplianceViewClickListener != null) {
                    mPrivacyComplianceViewClickListener.onNegativeClick(v);
                }
            }
        });
        mPositiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPrivacyComplianceViewClickListener != null) {
                    mPrivacyComplianceViewClickListener.onPositiveClick(v);
                }
            }
        });

        // 低版本ROM适配
        if (RomVersionUtils.getRomVersion(mContext) < 13.0f) {
            // Below version 13 both buttons switch to a fixed stroke color, a 1dp stroke and 15sp
            // text, overriding the follow-color styling set above.
            mButtonArea.setMinimumWidth(DensityHelper.dp2px(40f));
            mPositiveButton.setStrokeColor(Color.parseColor("#456FFF"));
            mPositiveButton.setStrokeWidth(DensityHelper.dp2px(1f));
            mPositiveButton.getButtonTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            FontUtils.applyFont(mPositiveButton.getButtonTextView(), 40);
            mNegativeButton.setStrokeColor(Color.parseColor("#456FFF"));
            mNegativeButton.setStrokeWidth(DensityHelper.dp2px(1f));
            mNegativeButton.getButtonTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            FontUtils.applyFont(mNegativeButton.getButtonTextView(), 40);
        }

        // 统一弹性
        callSpringEffect("com.vivo.springkit.nestedScroll.SpringEffectHelper",
                "setSpringEffect",
                new Class[]{Context.class, View.class, boolean.class},
                mContext, mScrollView, true);
        // 统一飞手
        Class[] flingParams = new Class[]{Context.class, View.class, boolean.class};
        callSpringEffect("com.vivo.springkit.nestedScroll.FlingEffectHelper", "setFlingEffect", flingParams,
                mContext, mScrollView, true);

        // Overscroll effects appear only when the content is taller than the scroll view.
        mScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // The scroll bar is enabled right away, but showing it is posted to the view's message
        // queue so it runs after construction rather than during it.
        if (mScrollView instanceof VFastScrollView) {
            ((VFastScrollView) mScrollView).setScrollBarEnabled(true);
            ((VFastScrollView) mScrollView).post(new Runnable() {
                @Override
                public void run() {
                    ((VFastScrollView) mScrollView).setScrollBarShow(true);
                }
            });
        }
    }

    /**
     * 获取可折叠属性管理类
     *
     * @return
     */
    public ResponsiveStateManager getBaseStateManager() {
        return mBaseStateManager;
    }

    /**
     * 关闭动画开始时隐私声明的弹跳动画
     */
    public void releaseAnimation() {
        // AnimatorSet.end moves its animators to their final values and fires end listeners. That
        // runs the onAnimationEnd swap to the real app block at full alpha instead of leaving the
        // page half animated.
        if (mStartAnimSet != null) {
            mStartAnimSet.end();
        }
    }

    /**
     * Overrides View.getRootView, so callers get the inflated RelativeLayout rather than the
     * topmost view of the window.
     */
    @Override
    public RelativeLayout getRootView() {
        return mRootView;
    }

    /**
     * The activity behind mContext; the constructor also uses it to reach the window manager for
     * display metrics.
     */
    @Override
    public Activity getResponsiveSubject() {
        return ContextUtils.getActivity(mContext);
    }

    /**
     * Both responsive callbacks do the same thing: they rerun the full margin computation for the
     * given state.
     */
    @Override
    public void onBindResponsive(ResponsiveState responsiveState) {
        Logger.debug(TAG, "onBindResponsive");
        initViewParams(responsiveState);
    }

    @Override
    public void onResponsiveLayout(Configuration configuration, ResponsiveState responsiveState, boolean b) {
        Logger.debug(TAG, "onResponsiveLayout");
        initViewParams(responsiveState);
    }


    /**
     * True unless the is_observer_navigationBar attribute or setObserverNavigationBar turns it
     * off; when false, refreshMarginBottom always sets the bottom spacer to 0.
     */
    private boolean isObserverNavigationBar;

    /**
     * 初始化控件的尺寸及边距
     *
     * @param responsiveState
     */
    private void initViewParams(ResponsiveState responsiveState) {
        // Multiplier for scaled margins. Only windowStatus 256 lowers it to 0.625; every other
        // state uses 1.
        float scale = 1f;

        // The value 256 keeps the current configuration and shrinks the scaled margins to 0.625,
        // so a 48 px margin becomes 30 px. For any other value, the orientation from
        // responsiveState.orientation is written into the Configuration returned by Resources and applied.
        // Later dimension lookups in this pass then resolve for that orientation.
        if (responsiveState.windowStatus == 256) {
            scale = 0.625f;
        } else {
            Configuration mConfiguration = mContext.getResources().getConfiguration();
            mConfiguration.orientation = responsiveState.orientation;
            getResources().updateConfiguration(mConfiguration, getResources().getDisplayMetrics());
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "responsiveState.mWindowStatus=" + responsiveState.windowStatus + " config:" + mContext.getResources().getConfiguration());
        }
        //设定margin 单位为dpi
        int mHorizontalMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_margin_rom13_5);
        // 平板横屏和大折叠的展开状态直接根据宽度展示宽度
        if (responsiveState.windowStatus == 128 || responsiveState.windowStatus == 64 || responsiveState.windowStatus == 32) {
            // 这个地方设置padding适应平板全面屏手机
            if (responsiveState.deviceType != 2) {
                // deviceType 2 keeps its padding from initPadParams, which runs at the end of this
                // method; the other device types get 18dp side padding here.
                mContentView.setPadding(DensityHelper.dp2px(18f), 0, DensityHelper.dp2px(18f), 0);
            }
            // In these states the button area spans the content width, so its side margins are
            // cleared; only deviceType 2 also gets a separate landscape bottom margin.
            RelativeLayout.LayoutParams mButtonAreaLayoutParams = (RelativeLayout.LayoutParams) mButtonArea.getLayoutParams();
            mButtonAreaLayoutParams.leftMargin = 0;
            mButtonAreaLayoutParams.rightMargin = 0;
            if (responsiveState.deviceType == 2) {
                mButtonAreaLayoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_buttonView_bottommargin_pad_landscape);
            }
            mButtonArea.setLayoutParams(mButtonAreaLayoutParams);
            // Device types 1 and 4 place the scroll view below a fixed top margin and remove the
            // app block's own top margin, so the whole offset sits on the scroll view.
            if (responsiveState.deviceType == 1 || responsiveState.deviceType == 4) {
                RelativeLayout.LayoutParams mAppContentParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                mAppContentParams.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_appContent_topmargin_rom13_5);
                mScrollView.setLayoutParams(mAppContentParams);
                RelativeLayout.LayoutParams mAppNameLayout = (RelativeLayout.LayoutParams) mAppContent.getLayoutParams();
                mAppNameLayout.topMargin = 0;
                mAppContent.setLayoutParams(mAppNameLayout);
            }

            // Places the app block so that its top lands at the landscape content-top dimension
            // measured from the screen top: the status bar and the scaled scroll offset are
            // subtracted first.
            if (responsiveState.deviceType == 2) {
                //内容部分顶部缩小值
                int tempTopMargin = getBarHeight("status_bar_height") + (int) (mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_scroll_content_topMargin_rom13_5) * scale);
                //指定区域顶部间距
                int diffTopMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_topMargin_pad_landscape_rom13_5) - tempTopMargin;
                RelativeLayout.LayoutParams mAppNameLayout = (RelativeLayout.LayoutParams) mAppContent.getLayoutParams();
                // The difference is rescaled by the initial-to-current density ratio. For example,
                // a 90 px difference with DEFAULT_DENSITY 3.0 and mDensity 2.75 becomes (int)
                // 98.18 = 98 px.
                mAppNameLayout.topMargin = (int) (diffTopMargin * DEFAULT_DENSITY / mDensity);
                mAppContent.setLayoutParams(mAppNameLayout);
            }

            // 设置空View的宽度对齐三方内容区域的左右Margin
            if (mEmptyBarrier != null) {
                int mEmptyBarrierWidth;
                if (responsiveState.deviceType != 2) {
                    // When b is not 2, the width is DensityHelper.dp2px(132f) * 2 +
                    // DensityHelper.dp2px(16f). When b is 2, the width is -1, which is MATCH_PARENT.
                    // The side margins are cleared only when b is not 2.
                    mEmptyBarrierWidth = DensityHelper.dp2px(132f) * 2 + DensityHelper.dp2px(16f);
                } else {
                    mEmptyBarrierWidth = -1;
                }
                // Unlike the margins, the width is always written; a width of -1 makes the spacer
                // as wide as its parent.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEmptyBarrier.getLayoutParams();
                if (responsiveState.deviceType != 2) {
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                }
                params.width = mEmptyBarrierWidth;
                mEmptyBarrier.setLayoutParams(params);
            }
        } else if (responsiveState.windowStatus == 16 || responsiveState.windowStatus == 256) {
            // States 16 and 256 use the shared initParams layout; 256 also passes its 0.625 scale.
            initParams(responsiveState, scale);
        }

        // These states are handled by a second independent check, so a state matched above can
        // still fall through to initButtonParams and initPadParams unchanged.
        if (responsiveState.windowStatus == 8 || responsiveState.windowStatus == 4 || responsiveState.windowStatus == 2) {
            //增加全局Padding
            mContentView.setPadding(mHorizontalMargin, 0, mHorizontalMargin, 0);
            //设置窗口顶部避让距离
            RelativeLayout.LayoutParams mScrollContentLayoutParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
            // Here the top margin is the status bar height plus the unscaled dimension, with no
            // density rescaling, unlike the same margin in initParams.
            mScrollContentLayoutParams.topMargin = getBarHeight("status_bar_height") + mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_appContent_topmargin_rom13_5);
            mScrollView.setLayoutParams(mScrollContentLayoutParams);

            RelativeLayout.LayoutParams mAppNameLayout = (RelativeLayout.LayoutParams) mAppContent.getLayoutParams();
            mAppNameLayout.topMargin = 0;
            mAppContent.setLayoutParams(mAppNameLayout);

            // Same offset calculation as the landscape deviceType 2 case above, but against the
            // portrait content-top dimension; it overwrites the zero top margin just set.
            if (responsiveState.deviceType == 2) {
                //内容部分顶部缩小值
                int tempTopMargin = getBarHeight("status_bar_height") + (int) (mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_scroll_content_topMargin_rom13_5) * scale);
                //指定区域顶部间距
                int diffTopMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_topMargin_pad_portrait_rom13_5) - tempTopMargin;
                RelativeLayout.LayoutParams appContentParams = (RelativeLayout.LayoutParams) mAppContent.getLayoutParams();
                appContentParams.topMargin = (int) (diffTopMargin * DEFAULT_DENSITY / mDensity);
                mAppContent.setLayoutParams(appContentParams);
            }

            // The operation area's top margin and the scroll view's bottom margin come straight
            // from dimensions, with no scale factor, in these states.
            RelativeLayout.LayoutParams mOperationAreaParams = (RelativeLayout.LayoutParams) mOperationArea.getLayoutParams();
            mOperationAreaParams.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_operationArea_topmargin_rom13_5);
            mOperationArea.setLayoutParams(mOperationAreaParams);

            RelativeLayout.LayoutParams mScrollLayoutParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
            mScrollLayoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_scrollView_bottommargin_rom13_5);
            mScrollView.setLayoutParams(mScrollLayoutParams);

            RelativeLayout.LayoutParams mButtonAreaLayoutParams = (RelativeLayout.LayoutParams) mButtonArea.getLayoutParams();
            mButtonAreaLayoutParams.bottomMargin = mContext.getResources()
                    .getDimensionPixelSize(responsiveState.deviceType == 2 ? R.dimen.origin_privacy_view_buttonView_bottommargin_pad_portrait : R.dimen.origin_privacy_view_buttonView_bottommargin_rom13_5);
            // deviceType 2 gets no side margins on the button area; other device types use the
            // start/end dimension on both sides.
            int mButtonParams = responsiveState.deviceType == 2 ? 0 : mContext.getResources()
                    .getDimensionPixelSize(R.dimen.origin_privacy_view_button_start_end_margin_rom13_5);
            mButtonAreaLayoutParams.rightMargin = mButtonParams;
            mButtonAreaLayoutParams.leftMargin = mButtonParams;
            mButtonArea.setLayoutParams(mButtonAreaLayoutParams);

            // 设置空View的宽度为标准三方内容区域的宽度
            if (mEmptyBarrier != null && responsiveState.deviceType != 2) {
                RelativeLayout.LayoutParams emptyBarrierParams = (RelativeLayout.LayoutParams) mEmptyBarrier.getLayoutParams();
                emptyBarrierParams.leftMargin = mHorizontalMargin;
                emptyBarrierParams.rightMargin = mHorizontalMargin;
                emptyBarrierParams.width = -1;
                mEmptyBarrier.setLayoutParams(emptyBarrierParams);
            }
        } else if (responsiveState.windowStatus == 1) {
            // windowStatus 1 uses the shared initParams layout at scale 1.
            initParams(responsiveState, scale);
        }

        // These two always run last. initButtonParams can replace the button area's bottom margin,
        // and initPadParams can replace content width, padding and spacer size for deviceType 2.
        initButtonParams(responsiveState);
        initPadParams(responsiveState);
    }

    /**
     * Shared layout for states 16, 256 and 1: it sets padding and margins from dimensions times
     * scale, sets button minimum heights, and applies text sizes, optionally reading the name and
     * slogan sizes at font scale 1.0.
     */
    private void initParams(ResponsiveState responsiveState, float scale) {
        // deviceType 2 skips this because initPadParams later sets its content padding and spacer
        // width itself.
        if (responsiveState.deviceType != 2) {
            mContentView.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_margin_rom13_5), 0,
                    mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_margin_rom13_5), 0);
            RelativeLayout.LayoutParams mEmptyBarrierParams = (RelativeLayout.LayoutParams) mEmptyBarrier.getLayoutParams();
            mEmptyBarrierParams.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_margin_rom13_5);
            mEmptyBarrierParams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_margin_rom13_5);
            mEmptyBarrierParams.width = -1;
            mEmptyBarrier.setLayoutParams(mEmptyBarrierParams);
        }
        RelativeLayout.LayoutParams mScrollViewParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
        // Combined top offset in pixels. For example, a 96 px status bar plus a 120 px dimension
        // at scale 1 gives 216.
        int topMargin = getBarHeight("status_bar_height") + (int) (mContext.getResources()
                .getDimensionPixelSize(R.dimen.origin_privacy_view_scroll_content_topMargin_rom13_5) * scale);
        // Rescaled by the density ratio: 216 px stays 216 at equal densities and becomes (int)
        // 235.6 = 235 at DEFAULT_DENSITY 3.0 and mDensity 2.75.
        mScrollViewParams.topMargin = (int) (topMargin * DEFAULT_DENSITY / mDensity);
        mScrollView.setLayoutParams(mScrollViewParams);
        // Skipped when the offset is 0, which leaves the app block's existing top margin as it is.
        if (topMargin != 0) {
            RelativeLayout.LayoutParams mAppContentParams = (RelativeLayout.LayoutParams) mAppContent.getLayoutParams();
            // The app block's margin is the content-top dimension minus the unrescaled offset,
            // then rescaled. For example, 400 - 216 = 184 px at equal densities; a result below 0
            // gives a negative margin.
            mAppContentParams.topMargin = (int) ((mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_topMargin_rom13_5) - topMargin)
                    * DEFAULT_DENSITY / mDensity);
            mAppContent.setLayoutParams(mAppContentParams);
        }
        RelativeLayout.LayoutParams mOperationAreaParams = (RelativeLayout.LayoutParams) mOperationArea.getLayoutParams();
        // The operation area, app name and scroll bottom margins use scale, so at windowStatus 256
        // each shrinks to 0.625 of its dimension.
        mOperationAreaParams.topMargin = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_operation_topMargin_rom13_5) * scale);
        mOperationArea.setLayoutParams(mOperationAreaParams);
        LinearLayout.LayoutParams mAppNameParams = (LinearLayout.LayoutParams) mAppName.getLayoutParams();
        mAppNameParams.topMargin = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_appName_topMargin_rom13_5) * scale);
        mAppName.setLayoutParams(mAppNameParams);
        RelativeLayout.LayoutParams mScrollContentLayoutParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
        mScrollContentLayoutParams.bottomMargin = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_button_topMargin_rom13_5) * scale);
        mScrollView.setLayoutParams(mScrollContentLayoutParams);
        RelativeLayout.LayoutParams mButtonAreaLayoutParams = (RelativeLayout.LayoutParams) mButtonArea.getLayoutParams();
        mButtonAreaLayoutParams.bottomMargin = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_button_bottomMargin_rom13_5) * scale);
        mButtonAreaLayoutParams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_button_start_end_margin_rom13_5);
        mButtonAreaLayoutParams.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_button_start_end_margin_rom13_5);
        mButtonArea.setLayoutParams(mButtonAreaLayoutParams);
        // Only deviceType 2 raises the button area's minimum height; both buttons then use the pad
        // or the phone minimum-height dimension.
        if (responsiveState.deviceType == 2) {
            mButtonArea.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_button_minHeight_pad_rom13_5));
        }
        mPositiveButton.setMinHeight(mContext.getResources().getDimensionPixelSize(
                responsiveState.deviceType == 2 ? R.dimen.origin_privacy_view_button_minHeight_pad_rom13_5 : R.dimen.origin_privacy_view_button_minHeight_rom13_5));
        mNegativeButton.setMinHeight(mContext.getResources().getDimensionPixelSize(
                responsiveState.deviceType == 2 ? R.dimen.origin_privacy_view_button_minHeight_pad_rom13_5 : R.dimen.origin_privacy_view_button_minHeight_rom13_5));
        // The gap between the two buttons is the negative button's right margin; for deviceType 2,
        // initPadParams later replaces it through the end margin.
        LinearLayout.LayoutParams mNegativeButtonParams = (LinearLayout.LayoutParams) mNegativeButton.getLayoutParams();
        mNegativeButtonParams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_button_space_rom13_5);
        mNegativeButton.setLayoutParams(mNegativeButtonParams);

        // When text size adaptation is off, the fontScale of the shared Configuration is forced to
        // 1.0 and applied to Resources. This makes the name and slogan sizes below resolve as if
        // the user's font size were default. For example, with a system scale of 1.3 the app name
        // dimension is read at scale 1.0. The scale of each pass is kept in mSystemFontScale.
        if (!isAdapterTextSize) {
            Configuration configuration = mContext.getResources().getConfiguration();
            // This is the same Resources object that getResources returns, so the override below
            // changes what every lookup on it sees until the scale is restored.
            mDefaultResources = getResources();
            mSystemFontScale = configuration.fontScale;
            if (configuration.fontScale != 1.0f) {
                configuration.fontScale = 1.0f;
                mDefaultResources.updateConfiguration(configuration, mDefaultResources.getDisplayMetrics());
            }
        }
        // Each of the four sizes is read in pixels from either getResources or mDefaultResources,
        // which are the same object. The only difference is whether the font scale has been forced
        // to 1.0 at that moment.
        mAppName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                isAdapterTextSize ? getResources().getDimension(R.dimen.origin_privacy_view_appName_text_size_rom13_5) : mDefaultResources.getDimension(R.dimen.origin_privacy_view_appName_text_size_rom13_5));
        mAppNameCenter.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                isAdapterTextSize ? getResources().getDimension(R.dimen.origin_privacy_view_appName_text_size_rom13_5) : mDefaultResources.getDimension(R.dimen.origin_privacy_view_appName_text_size_rom13_5));
        mAppSlogan.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                isAdapterTextSize ? getResources().getDimension(R.dimen.origin_privacy_view_appSlogan_text_size_rom13_5) : mDefaultResources.getDimension(R.dimen.origin_privacy_view_appSlogan_text_size_rom13_5));
        mAppSloganCenter.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                isAdapterTextSize ? getResources().getDimension(R.dimen.origin_privacy_view_appSlogan_text_size_rom13_5) : mDefaultResources.getDimension(R.dimen.origin_privacy_view_appSlogan_text_size_rom13_5));
        // Writes the saved scale back so later lookups follow the user's font size again. As a
        // result, the privacy statement size below is always read at the system scale.
        if (!isAdapterTextSize) {
            Configuration mConfiguration = mContext.getResources().getConfiguration();
            mDefaultResources = getResources();
            if (mConfiguration.fontScale == 1.0f) {
                mConfiguration.fontScale = mSystemFontScale;
                mDefaultResources.updateConfiguration(mConfiguration, mDefaultResources.getDisplayMetrics());
            }
        }

        // The privacy statement size ignores isAdapterTextSize and always uses the current font
        // scale.
        mPrivacyState.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.origin_privacy_view_private_state_text_size_rom13_5));
    }

    /**
     * 初始化按钮相关参数
     *
     * @param responsiveState
     */
    private void initButtonParams(ResponsiveState responsiveState) {
        // The bottom spacer is refreshed first, whatever the early return below decides about the
        // button margin.
        refreshMarginBottom(responsiveState.windowStatus);
        // Returns early, keeping the button margins set earlier, when gesture navigation is on. It
        // also returns early when responsiveState.windowStatus is 256, 240, 128, 64, 32 or 16 and
        // responsiveState.deviceType is not 2. In every other case the bottom margin is reduced by the
        // navigation bar height.
        if ((isNavGesture() || responsiveState.windowStatus == 256
                || responsiveState.windowStatus == 240
                || responsiveState.windowStatus == 128
                || responsiveState.windowStatus == 64
                || responsiveState.windowStatus == 32
                || responsiveState.windowStatus == 16)
                && (isNavGesture() || responsiveState.deviceType != 2)) {
            return;
        }
        // Subtracts the navigation bar from the button bottom dimension and clamps the result at
        // 0. For example, 60 - 48 gives 12 px, while 30 - 48 gives 0.
        RelativeLayout.LayoutParams buttonLp = ((RelativeLayout.LayoutParams) (mButtonArea.getLayoutParams()));
        int bottomMargin = getResources().getDimensionPixelOffset(R.dimen.origin_privacy_view_button_bottomMargin_rom13_5) - getBarHeight("navigation_bar_height");
        bottomMargin = Math.max(bottomMargin, 0);
        buttonLp.bottomMargin = bottomMargin;
        mButtonArea.setLayoutParams(buttonLp);
    }

    /**
     * 初始化pad相关属性
     *
     * @param responsiveState
     */
    private void initPadParams(ResponsiveState responsiveState) {
        //平板，这个地方设置padding适应平板
        if (responsiveState.deviceType == 2) {
            // Only deviceType 2 is handled. windowStatus 128 fills the width with side padding;
            // every other status centers a fixed-width content column.
            if (responsiveState.windowStatus == 128) {
                ((FrameLayout.LayoutParams) mContentView.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
                // Both the content padding and the spacer's side margins use this one dimension,
                // so the spacer lines up with the padded content.
                int mThreeToOneMargin = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_margin_start_end_pad_landscape_one_third_rom13_5);
                mContentView.setPadding(mThreeToOneMargin, 0, mThreeToOneMargin, 0);
                LinearLayout.LayoutParams mNegativeButtonParams = (LinearLayout.LayoutParams) mNegativeButton.getLayoutParams();
                mNegativeButtonParams.setMarginEnd(ResourceHelper.getDimensionPixelSize(mContext, R.dimen.origin_privacy_view_button_space_pad_landscape_one_third_rom13_5));
                mNegativeButton.setLayoutParams(mNegativeButtonParams);
                if (mEmptyBarrier != null) {
                    RelativeLayout.LayoutParams emptyBarrierParams = (RelativeLayout.LayoutParams) mEmptyBarrier.getLayoutParams();
                    emptyBarrierParams.width = -1;
                    emptyBarrierParams.leftMargin = mThreeToOneMargin;
                    emptyBarrierParams.rightMargin = mThreeToOneMargin;
                    mEmptyBarrier.setLayoutParams(emptyBarrierParams);
                }
            } else {
                // The content column gets a fixed width, centered horizontally with no padding,
                // and the spacer is sized to the same width so both edges match.
                int mContentWidth = mContext.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_width_pad_rom13_5);
                FrameLayout.LayoutParams mRootViewParams = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
                mRootViewParams.width = mContentWidth;
                mRootViewParams.gravity = Gravity.CENTER_HORIZONTAL;
                mContentView.setLayoutParams(mRootViewParams);
                mContentView.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mNegativeButton.getLayoutParams();
                layoutParams.setMarginEnd(ResourceHelper.getDimensionPixelSize(mContext, R.dimen.origin_privacy_view_button_space_pad_rom13_5));
                mNegativeButton.setLayoutParams(layoutParams);

                if (mEmptyBarrier != null) {
                    RelativeLayout.LayoutParams emptyBarrierParams = (RelativeLayout.LayoutParams) mEmptyBarrier.getLayoutParams();
                    emptyBarrierParams.leftMargin = 0;
                    emptyBarrierParams.rightMargin = 0;
                    emptyBarrierParams.width = mContentWidth;
                    mEmptyBarrier.setLayoutParams(emptyBarrierParams);
                }
            }
        }
    }

    /**
     * 根据当前导航栏的当前状态包括隐藏、显示状态以及导航栏类型（即导航栏或者全面屏手势）来更新空白view的高度。
     * 1. 如果是全面屏手势，空白view的高度是0。
     * 2. 如果是导航栏操作，且需要竖屏避让时，空白View 的高度设为导航栏高度，否则为0。
     *
     * @param windowsStatus window的状态
     */
    private void refreshMarginBottom(int windowsStatus) {
        Logger.debug(TAG, "refreshMarginBottom isObserverNavigationBar=" + isObserverNavigationBar);
        // The spacer is kept only with a button navigation bar and while observing is enabled;
        // gesture navigation or observing turned off sets it to 0.
        if (!isNavGesture() && isObserverNavigationBar) {
            Activity activity = ContextUtils.getActivity(mContext);
            boolean isTablet = DisplayUtils.isTablet(activity) ? true : false;
            boolean isPortrait = DisplayUtils.isPortrait(mContext);
            // Treats windowStatus 8 or 4 as portrait even when the device reports another
            // orientation, so those states still reserve space for the bar.
            boolean screenOriatationPortrait = isPortrait || windowsStatus == 8 || windowsStatus == 4;
            Logger.debug(TAG, "refreshMarginBottom screenOriatationPortrait=" + screenOriatationPortrait);
            int navigationBarHeight = 0;
            // Only a windowsStatus of 8 or 4, or a portrait orientation, reserves the bar
            // height. Otherwise the spacer gets 0.
            if (screenOriatationPortrait) {
                navigationBarHeight = DisplayUtils.getNavigationBarHeight(ContextUtils.getActivity(activity));
                Logger.debug(TAG, "refreshMarginBottom navigationBarHeight=" + navigationBarHeight);
            }
            // Set right away; on tablets the global-layout check below can still drop it to 0
            // after the next layout.
            ContextUtils.setHeight(mLauncherBottomSpaceNavigationbar, navigationBarHeight);
            // The listener removes itself after its first callback, so each refresh measures once;
            // a new listener is added on every refresh.
            if (isTablet) {
                mLauncherBottomSpaceNavigationbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int[] location = new int[]{0, 0};
                        mLauncherBottomSpaceNavigationbar.getLocationOnScreen(location);//获取控件在屏幕中的位置
                        Logger.debug(TAG, "refreshMarginBottom getLocationOnScreen=" + location[1]);
                        // The spacer is cleared when its top is above 80% of the display height,
                        // which means it is not at the bottom edge. For example, with a 2560 px
                        // display the threshold is 2048.
                        if (location[1] < mDisplayHeight * 0.8) {
                            Logger.debug(TAG, "reset navigationBarHeight MarginBottom");
                            ContextUtils.setHeight(mLauncherBottomSpaceNavigationbar, 0);
                        }
                        mLauncherBottomSpaceNavigationbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        } else {
            ContextUtils.setHeight(mLauncherBottomSpaceNavigationbar, 0);
        }
    }

    /**
     * 是否开启手势返回操作
     *
     * @return
     */
    private boolean isNavGesture() {
        // Defaults to true, so if the setting is missing (getInt then throws
        // SettingNotFoundException) or cannot be read, the page acts as if gesture navigation is
        // on.
        boolean hasNavGesture = true;
        try {
            hasNavGesture = Settings.Secure.getInt(mContext.getContentResolver(), "navigation_gesture_on") != 0;
        } catch (Exception e) {
            Logger.error(TAG, "isNavGesture error=" + e);
        }
        Logger.debug(TAG, "isNavGesture hasNavGesture=" + hasNavGesture);
        return hasNavGesture;
    }

    /**
     * @param enable
     * @deprecated 使用 {@link #setFollowSystemColor(boolean)}
     */
    @Deprecated
    public void enableFollowSystemColor(boolean enable) {
        setFollowSystemColor(enable);
    }

    /**
     * 设置是否跟随系统进行改色
     *
     * @param followSystemColor
     */
    public void setFollowSystemColor(boolean followSystemColor) {
        Logger.debug(TAG, "enableFollowSystemColor : " + followSystemColor);
        // Updates both buttons right away. The privacy text view is updated only when it is a
        // ClickableSpanTextView.
        mEnableFollowColor = followSystemColor;
        if (mNegativeButton != null) {
            mNegativeButton.setFollowColor(mEnableFollowColor);
        }
        if (mPositiveButton != null) {
            mPositiveButton.setFollowColor(mEnableFollowColor);
        }
        //隐私声明按部分使用的ClickableSpanTextView控制跟随主题色
        if (mPrivacyState != null && mPrivacyState instanceof ClickableSpanTextView) {
            ((ClickableSpanTextView) mPrivacyState).enableFollowSystemColor(mEnableFollowColor);
        }
    }

    /**
     * get APP 配图
     *
     * @return
     */
    public ImageView getAppImg() {
        return mAppImg;
    }

    /**
     * get APP 配图 in centerview
     *
     * @return
     */
    public ImageView getAppImgCenter() {
        return mAppImgCenter;
    }

    /**
     * set APP Icon
     *
     * @param recId
     */
    public void setAppIcon(int recId) {
        // All three overloads write the same image to the normal and the centered icon so that the
        // animation copy matches.
        mAppIcon.setImageResource(recId);
        mAppIconCenter.setImageResource(recId);
    }

    /**
     * set APP Icon
     *
     * @param drawable
     */
    public void setAppIcon(Drawable drawable) {
        mAppIcon.setImageDrawable(drawable);
        mAppIconCenter.setImageDrawable(drawable);
    }

    /**
     * set APP Icon
     *
     * @param valBmp
     */
    public void setAppIcon(Bitmap valBmp) {
        mAppIcon.setImageBitmap(valBmp);
        mAppIconCenter.setImageBitmap(valBmp);
    }

    /**
     * set APP 配图
     *
     * @param object
     */
    public void setAppImg(Object object) {
        // Accepts a resource id, Drawable or Bitmap; any other type leaves the images unchanged,
        // but the visibility switch below still runs.
        if (object instanceof Integer) {
            mAppImg.setImageResource((Integer) object);
            mAppImgCenter.setImageResource((Integer) object);
        } else if (object instanceof Drawable) {
            mAppImg.setImageDrawable((Drawable) object);
            mAppImgCenter.setImageDrawable((Drawable) object);
        } else if (object instanceof Bitmap) {
            mAppImg.setImageBitmap((Bitmap) object);
            mAppImgCenter.setImageBitmap((Bitmap) object);
        }
        // Showing the picture hides both icons, names and slogans in both the normal and the
        // centered blocks.
        mAppImg.setVisibility(VISIBLE);
        mAppImgCenter.setVisibility(VISIBLE);
        mAppIcon.setVisibility(GONE);
        mAppIconCenter.setVisibility(GONE);
        mAppName.setVisibility(GONE);
        mAppNameCenter.setVisibility(GONE);
        mAppSlogan.setVisibility(GONE);
        mAppSloganCenter.setVisibility(GONE);
    }

    /**
     * 设置app定制区域view
     *
     * @param layoutId
     */
    public void setAppCustomContentView(int layoutId) {
        // Inflates the layout twice because one view can have only one parent; the normal and the
        // centered areas each get their own copy.
        setAppCustomContentVisibility(true);
        mAppCustomContent.addView(LayoutInflater.from(mContext).inflate(layoutId, null));
        mAppCustomContentCenter.addView(LayoutInflater.from(mContext).inflate(layoutId, null));
    }

    /**
     * 设置app定制区域view
     *
     * @param view
     */
    public void setAppCustomContentView(View view) {
        // Adds the view only to the normal area; the centered area gets content only through
        // setAppCustomContentCenterView or the layout-id overload.
        setAppCustomContentVisibility(true);
        mAppCustomContent.addView(view);
    }

    /**
     * 动画过程中显示的第三方定制布局
     *
     * @param view
     */
    public void setAppCustomContentCenterView(View view) {
        setAppCustomContentVisibility(true);
        mAppCustomContentCenter.addView(view);
    }

    public LinearLayout getAppCustomContent() {
        return mAppCustomContent;
    }

    public LinearLayout getAppCustomContentCenter() {
        return mAppCustomContentCenter;
    }

    /**
     * 设置app区域的显示区域
     *
     * @param visible
     */
    public void setAppCustomContentVisibility(boolean visible) {
        // The custom areas and the icon, name and slogan views are shown in opposite states, in
        // both blocks at once.
        mAppCustomContent.setVisibility(visible ? VISIBLE : GONE);
        mAppCustomContentCenter.setVisibility(visible ? VISIBLE : GONE);
        mAppIcon.setVisibility(visible ? GONE : VISIBLE);
        mAppIconCenter.setVisibility(visible ? GONE : VISIBLE);
        mAppName.setVisibility(visible ? GONE : VISIBLE);
        mAppNameCenter.setVisibility(visible ? GONE : VISIBLE);
        mAppSlogan.setVisibility(visible ? GONE : VISIBLE);
        mAppSloganCenter.setVisibility(visible ? GONE : VISIBLE);
    }

    /**
     * get APP Name
     *
     * @return
     */
    public TextView getAppName() {
        return mAppName;
    }

    /**
     * get APP Name in centerview
     *
     * @return
     */
    public TextView getAppNameCenter() {
        return mAppNameCenter;
    }

    /**
     * set APP Name
     *
     * @param appName
     */
    public void setAppName(CharSequence appName) {
        // Only the normal name gets a content description.
        mAppName.setText(appName);
        mAppName.setContentDescription(appName);
        mAppNameCenter.setText(appName);
    }

    /**
     * set APP Slogan
     *
     * @param appSlogan
     */
    public void setAppSlogan(CharSequence appSlogan) {
        // Setting a slogan also makes both slogan views visible again, which undoes a hide from
        // setAppImg or setAppCustomContentVisibility.
        mAppSlogan.setText(appSlogan);
        mAppSlogan.setVisibility(VISIBLE);
        mAppSlogan.setContentDescription(appSlogan);
        mAppSloganCenter.setText(appSlogan);
        mAppSloganCenter.setVisibility(VISIBLE);
    }

    /**
     * get APP Slogan
     *
     * @return
     */
    public TextView getAppSlogan() {
        return mAppSlogan;
    }

    /**
     * get APP Slogan in centerview
     *
     * @return
     */
    public TextView getAppSloganCenter() {
        return mAppSloganCenter;
    }

    /**
     * set APP Name size
     *
     * @param unit
     * @param Size
     */
    public void setAppNameSize(int unit, float Size) {
        // Both size setters write to the normal and the centered views. A later responsive pass
        // through initParams can overwrite these sizes with dimension values.
        mAppName.setTextSize(unit, Size);
        mAppNameCenter.setTextSize(unit, Size);
    }

    /**
     * set Slogan size
     *
     * @param unit
     * @param Size
     */
    public void setSloganSize(int unit, float Size) {
        mAppSlogan.setTextSize(unit, Size);
        mAppSloganCenter.setTextSize(unit, Size);
    }

    /**
     * 获取App区域的内容，现在App的名称、强调性文字以及Icon均放置在此区域
     *
     * @return view for app content area
     */
    public LinearLayout getAppContent() {
        return mAppContent;
    }

    /**
     * 设置操作区
     *
     * @param view
     */
    public void setAppOperate(View view) {
        // Views are appended, so repeated calls stack in the operation area.
        mOperationArea.setVisibility(VISIBLE);
        mOperationArea.addView(view);
    }

    public LinearLayout getButtonArea() {
        return mButtonArea;
    }

    public ScrollView getScrollView() {
        return mScrollView;
    }

    /**
     * set the Check Box visible or gone
     *
     * @param visibility
     */
    public void setCheckBoxVisible(int visibility) {
        mCheckboxArea.setVisibility(visibility);
    }

    /**
     * set checkboxes, none of them checked
     *
     * @param texts
     */
    public void setCheckbox(String... texts) {
        // -1 matches no index in the loop, so no box starts checked.
        setCheckbox(-1, texts);
    }

    /**
     * set checkboxes, the one at index checked is checked
     *
     * @param checked
     */
    public void setCheckbox(int checked, String... texts) {
        setCheckBoxVisible(View.VISIBLE);
        // The old rows and the list are cleared first, so each call replaces the set. An index of
        // -1 or one past the end checks nothing.
        mCheckboxArea.removeAllViews();
        mCheckboxs.clear();
        for (int i = 0; i < texts.length; i++) {
            final String text = texts[i];
            LinearLayout linearLayout = new LinearLayout(mContext);
            // Each row is a full-width LinearLayout with an 8dp gap above every row except the
            // first.
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.START;
            if (i != 0) {
                ((LinearLayout.LayoutParams) layoutParams).topMargin = DensityHelper.dp2px(8f);
            }
            final CheckBox checkBox = (CheckBox) DialogViewBuilder.from(mContext).createCheckBox();
            checkBox.setPaddingRelative(DensityHelper.dp2px(6f), 0, 0, 0);
            checkBox.setGravity(Gravity.CENTER_VERTICAL);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.origin_privacy_view_appSlogan_text_size_rom13_5));
            FontUtils.applyFont(checkBox);
            checkBox.setTextColor(getResources().getColor(R.color.origin_privacy_view_checkbox_hint_color_rom13_5));
            checkBox.setText(text);
            mCheckboxs.add(checkBox);
            ViewGroup.LayoutParams checkLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(checkBox, checkLayoutParams);
            // A tap on the row's empty space toggles the box. A tap on the box itself is toggled
            // by CheckBox's own handling, and the empty listener adds nothing.
            linearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 没有可注册的点击回调
                }
            });
            // Only the row whose index equals checked starts checked.
            if (checked == i) {
                checkBox.setChecked(true);
            }
            mCheckboxArea.addView(linearLayout, layoutParams);
        }
    }

    /**
     * set checkbox
     *
     * @param checked
     */
    public void setCheckboxChecked(int checked, boolean isChecked) {
        // Indexes into the list built by setCheckbox in row order; an index outside it throws
        // IndexOutOfBoundsException.
        mCheckboxs.get(checked).setChecked(isChecked);
    }

    /**
     * set positive button text
     *
     * @param text
     */
    public void setPositiveButtonText(String text) {
        mPositiveButton.setText(text);
    }

    /**
     * set negative button text
     *
     * @param text
     */
    public void setNegativeButtonText(String text) {
        mNegativeButton.setText(text);
    }

    /**
     * 设置positive按钮的文字颜色（包含边框颜色）
     *
     * @param color
     */
    public void setPositiveButtonColor(int color) {
        // The same color goes to text and stroke; a later onConfigurationChanged with auto update
        // on repaints only the negative button's stroke.
        mPositiveButton.setTextColor(color);
        mPositiveButton.setStrokeColor(color);
    }

    /**
     * get positive button
     *
     * @return someone click positive
     */
    public VButton getPositiveButton() {
        return mPositiveButton;
    }

    /*
     * get negative button
     *
     * @return someone click negative
     */
    public VButton getNegativeButton() {
        return mNegativeButton;
    }

    /**
     * get TextView showing private state
     *
     * @return TextView showing private state
     */
    public TextView getPrivacyStateView() {
        return mPrivacyState;
    }

    /**
     * set the text of private state
     *
     * @param privacyState
     */
    public void setPrivacyState(CharSequence privacyState) {
        // LinkMovementMethod makes clickable spans in the text respond to taps. The argument must
        // not be null because toString is called on it for the content description.
        mPrivacyState.setText(privacyState);
        mPrivacyState.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyState.setContentDescription(privacyState.toString());
        mPrivacyState.setVisibility(VISIBLE);
    }

    /**
     * With no listener set, both button click handlers do nothing.
     */
    public void unregisterPrivacyViewClickListener() {
        mPrivacyComplianceViewClickListener = null;
    }

    public void registerPrivacyViewClickListener(PrivacyComplianceViewClickListener privacyComplianceViewClickListener) {
        mPrivacyComplianceViewClickListener = privacyComplianceViewClickListener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any change away from visible ends the opening animation, so the page is never left
        // frozen mid-transition.
        if (visibility != View.VISIBLE) {
            releaseAnimation();
        }
    }

    public void startAnimation() {
        Logger.debug(TAG, "mRealSmallWidth=" + mRealSmallWidth);
        //软链接第一次展示的时候需要做动画过程，动画结束后才进行显示，后续内容展示直接显示
        if (isFirstStart && mRealSmallWidth != 225) {
            // The flag is cleared before the animation is built, so later calls and later
            // instances take the direct paths.
            isFirstStart = false;
            mStartAnimSet = new AnimatorSet();
            int[] mAppContentPosition = new int[]{0, 0};
            int[] mAppCenterPosition = new int[]{0, 0};
            // Both positions are read on screen, so they are meaningful only after layout. Before
            // that both are 0 and the translation is 0.
            mAppContent.getLocationOnScreen(mAppContentPosition);
            mAppCenter.getLocationOnScreen(mAppCenterPosition);
            // Offset between the two blocks. For example, the centered copy at y 1200 and the real
            // block at y 400 give -800, which moves the copy up by 800 px.
            float translationY = mAppContentPosition[1] - mAppCenterPosition[1];
            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, "startAnimation mAppContentPosition=" + mAppContentPosition[1] + ",mAppCenterPosition="
                        + mAppCenterPosition[1] + ",translationY=" + translationY);
                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) mAppContent.getLayoutParams());
                Logger.debug(TAG, "startAnimation mAppContent topMargin=" + layoutParams.topMargin);
            }
            // The translation is applied by an update listener, which moves mAppCenter from 0 to
            // the offset over 400 ms.
            ValueAnimator alphaTranslation = ValueAnimator.ofFloat(0, translationY);
            alphaTranslation.setInterpolator(new PathInterpolator(0.28f, 0.40f, 0.20f, 1.0f));
            alphaTranslation.setDuration(400);
            alphaTranslation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mAppCenter.setTranslationY((Float) animation.getAnimatedValue());
                }
            });
            alphaTranslation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the end the real block appears, the copy is removed, and a hover event is
                    // sent so accessibility focus goes to the app content.
                    mAppContent.setVisibility(VISIBLE);
                    mAppCenter.setVisibility(GONE);
                    mAccessAppContent.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    //alpha 由于元动画与系统动画状态的延时，可能导致动画完成后透明度没有变回来
                    if (mPrivacyContent.getAlpha() != 1.0f) {
                        mPrivacyContent.setAlpha(1.0f);
                    }
                    if (mButtonArea.getAlpha() != 1.0f) {
                        mButtonArea.setAlpha(1.0f);
                    }
                    if (mOperationArea.getAlpha() != 1.0f) {
                        mOperationArea.setAlpha(1.0f);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Three 400 ms fades from 0 to 1 share one interpolator and run together with the
            // translation.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mPrivacyContent, "alpha", 0, 1f).setDuration(400);
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(mButtonArea, "alpha", 0, 1f).setDuration(400);
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(mOperationArea, "alpha", 0, 1f).setDuration(400);
            PathInterpolator interpolator = new PathInterpolator(0.33f, 0, 0.67f, 1f);
            objectAnimator.setInterpolator(interpolator);
            objectAnimator1.setInterpolator(interpolator);
            objectAnimator2.setInterpolator(interpolator);
            // The delay applies to the whole set, so every animator begins 300 ms after start and
            // finishes 700 ms after it.
            mStartAnimSet.setStartDelay(300);
            mStartAnimSet.play(alphaTranslation).with(objectAnimator).with(objectAnimator1).with(objectAnimator2);
            mStartAnimSet.start();
        } else if (mRealSmallWidth == 225) {
            // For a width of 225 the page skips the animation and goes straight to the final
            // state, including the accessibility hover event.
            mAppContent.setVisibility(VISIBLE);
            mAppCenter.setVisibility(GONE);
            mButtonArea.setAlpha(1.0f);
            mPrivacyContent.setAlpha(1.0f);
            mOperationArea.setAlpha(1.0f);
            mAccessAppContent.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        }
    }

    /**
     * Checkboxes in row order, rebuilt by setCheckbox and indexed by setCheckboxChecked.
     */
    private ArrayList<CheckBox> mCheckboxs = new ArrayList<>();
    /**
     * Read at click time by both button handlers; null means taps are ignored.
     */
    private PrivacyComplianceViewClickListener mPrivacyComplianceViewClickListener;
    /**
     * Assigned first in the constructor; init, the margin code and the resource lookups all read
     * it.
     */
    private Context mContext;

    /**
     * set the Private State View
     *
     * @param view
     */
    public void setPrivacyStateView(View view) {
        // The view is appended and the container is made visible; if the layout has no such
        // container, the call does nothing.
        if (mPrivacyStateContent != null) {
            mPrivacyStateContent.addView(view);
            mPrivacyStateContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * set startAnim bottom padding
     **/
    public void setStartAnimBottom(int bottom) {
        this.mStartAnimBottom = bottom;
        // Applied to the centered copy at once, so calling this before startAnimation changes
        // where the opening animation starts.
        mAppCenter.setPadding(0, 0, 0, mStartAnimBottom);
    }

    /**
     * 设置页面整体的主题
     *
     * @param mode 大于0时配置变化后自动刷新颜色
     */
    public void setAutoNightMode(int mode) {
        // Unlike setNightMode, this does not catch failures from CanvasHelper, so the flag is set
        // only if that call returns.
        CanvasHelper.setViewNightMode(this, mode);
        shouldAutoUpdateColor = mode > 0;
    }

    /**
     * 设置页面整体的主题
     *
     * @param nightMode 大于0时配置变化后自动刷新颜色
     */
    public void setNightMode(int nightMode) {
        try {
            // View.setNightMode exists only on the maker's phones, so it is called by reflection;
            // failures are only logged, and shouldAutoUpdateColor is updated either way.
            CanvasHelper.setViewNightMode(this, nightMode);
        } catch (Throwable throwable) {
            Logger.debug(TAG, "setNightMode error:" + throwable);
        }
        shouldAutoUpdateColor = nightMode > 0;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The state manager receives every configuration change before the optional color refresh
        // below.
        mBaseStateManager.onConfigurationChanged(newConfig);
        // Colors are reloaded from resources so that they match the new configuration; the
        // positive button is not recolored here.
        if (shouldAutoUpdateColor) {
            //背景色
            mRootView.setBackgroundColor(getResources().getColor(R.color.origin_privacy_view_background_color_rom13_5));
            mAppName.setTextColor(getResources().getColor(R.color.origin_privacy_view_app_name_color_rom13_5));
            mAppSlogan.setTextColor(getResources().getColor(R.color.origin_privacy_view_app_slogan_color_rom13_5));
            mPrivacyState.setTextColor(getResources().getColor(R.color.origin_privacy_view_state_color_rom13_5));
            mButtonArea.setBackgroundColor(getResources().getColor(R.color.origin_privacy_view_background_color_rom13_5));
            mNegativeButton.setStrokeColor(getResources().getColor(R.color.origin_privacy_view_negative_button_color_rom13_5));
        }
    }

    public void setObserverNavigationBar(boolean enable) {
        // Takes effect on the next responsive pass, when refreshMarginBottom runs again.
        isObserverNavigationBar = enable;
    }
}
