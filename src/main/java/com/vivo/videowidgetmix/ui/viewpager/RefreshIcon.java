/*
 * Animates a refresh icon that can be placed in RemoteViews. Show and hide fade and scale it in or
 * out, and a start scales it up and brightens it while an endless linear rotation runs. A stop
 * lets the current turn finish, then pauses the rotation and scales back. mCurrentState tracks
 * IDLE, REFRESHING and PAUSE. mStopRotateFlag passes work from stopRefreshAnim to the rotation's
 * repeat listener, which pauses the rotation, sets PAUSE and starts the stop set. Animator sets
 * are built lazily and cached, except the stop set, which stopRefreshAnim rebuilds on each call so
 * its hide choice applies.
 */
package com.vivo.videowidgetmix.ui.viewpager;

import app.common.AccessibilityHelper;
import app.common.VideoWidgetLog;
import app.common.WidgetUtil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.videowidgetmix.R;

@RemoteViews.RemoteView
@SuppressLint("AppCompatCustomView")
public class RefreshIcon extends ImageView {

    private static final String TAG = "RefreshIcon";

    /**
     * ObjectAnimator resolves these property names to the view's setAlpha, setScaleX, setScaleY
     * and setRotation setters.
     */
    private static final String ALPHA_ANIMATOR = "alpha";
    private static final String SCALE_X_ANIMATOR = "scaleX";
    private static final String SCALE_Y_ANIMATOR = "scaleY";
    private static final String ROTATION_ANIMATOR = "rotation";
    private AnimatorSet mShowAnimSet;
    private AnimatorSet mHideAnimSet;
    private AnimatorSet mStartRefreshAnimSet;
    private AnimatorSet mStopRefreshAnimSet;
    private ObjectAnimator mRotateAnimator;

    private final PathInterpolator scaleInterpolator = new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F);
    private final PathInterpolator alphaInterpolator = new PathInterpolator(0.4F, 0.0F, 0.6F, 1.0F);

    /**
     * One full turn takes this long, so a stop can wait up to this many ms for the turn to finish.
     */
    public static final int sRotateDuration = 1000;
    private final int mAlphaRefreshDuration = 200;
    private final int mAlphaShowHideDuration = 300;
    private final int mScaleDuration = 300;
    /**
     * Refresh moves alpha between 0.85 and 1, and show moves it between 0 and 0.85, so 0.85 is the
     * resting alpha of a shown icon.
     */
    private final float mAlphaRefreshMax = 1.0f;
    private final float mAlphaRefreshMin = 0.85f;
    private final float mAlphaShowMin = 0.0f;
    private final float mAlphaShowMax = 0.85f;
    /**
     * Refresh scales between 1 and 1.3, and show scales between 0.3 and 1.
     */
    private final float mScaleRefreshMax = 1.3f;
    private final float mScaleRefreshMin = 1.0f;
    private final float mScaleShowMin = 0.3f;
    private final float mScaleShowMax = 1.0f;
    /**
     * Static and rewritten by every instance's init to the same value.
     */
    public static int mMaxAnimationDuration;
    /**
     * Set by the hide listener when the hide starts and cleared when it ends; hideAnim returns
     * early while it is true.
     */
    private boolean mIsHiding;
    private RefreshState mCurrentState;
    /**
     * When true, the rotation stops at the end of its current turn.
     */
    private boolean mStopRotateFlag;

    /**
     * 刷新状态
     */
    public enum RefreshState {
        IDLE,
        REFRESHING,
        PAUSE
    }

    public RefreshIcon(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RefreshIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshIcon(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mCurrentState = RefreshState.IDLE;
        mStopRotateFlag = false;
        int showHideDuration = mAlphaShowHideDuration;
        int alphaDuration = mAlphaRefreshDuration;
        showHideDuration = Math.max(showHideDuration, alphaDuration);
        // max(300, 200) + 1000 gives 1300 ms.
        mMaxAnimationDuration = showHideDuration
                + sRotateDuration;

        // The rotation is built up front so startRefreshAnim can start it without creating it.
        createRotateAnim();

        //refreshIcon无障碍播报
        AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(this,
                context.getString(R.string.refresh_description));
    }

    public void createRotateAnim() {
        mRotateAnimator = ObjectAnimator.ofFloat(this, ROTATION_ANIMATOR, 0, 360)
                .setDuration(sRotateDuration);
        mRotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mRotateAnimator.setInterpolator(new LinearInterpolator());
        mRotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                // Checked only when a full 360° turn ends, so a stop waits until the icon is back
                // at its starting angle. Example: a stop 250 ms into a turn takes effect about 750
                // ms later.
                if (mStopRotateFlag) {
                    // Pausing rather than cancelling lets startRefreshAnim resume the same
                    // animator from PAUSE.
                    mRotateAnimator.pause();
                    mCurrentState = RefreshState.PAUSE;
                    if (mStopRefreshAnimSet != null) {
                        mStopRefreshAnimSet.start();
                    }
                }
            }
        });
    }

    public void createShowOrHideAnim(boolean isShow) {
        // Each set is built only once and reused after that.
        if ((isShow && mShowAnimSet == null) || (!isShow && mHideAnimSet == null)) {
            // Show goes from scale 0.3 and alpha 0 to scale 1 and alpha 0.85; hide goes the other
            // way.
            float fromShowHideScale = isShow ? mScaleShowMin : mScaleShowMax;
            float toShowHideScale = isShow ? mScaleShowMax : mScaleShowMin;
            float fromShowHideAlpha = isShow ? mAlphaShowMin : mAlphaShowMax;
            float toShowHideAlpha = isShow ? mAlphaShowMax : mAlphaShowMin;

            ObjectAnimator animatorSX = ObjectAnimator.ofFloat(this, SCALE_X_ANIMATOR,
                    fromShowHideScale, toShowHideScale)
                    .setDuration(mScaleDuration);
            ObjectAnimator animatorSY = ObjectAnimator.ofFloat(this, SCALE_Y_ANIMATOR,
                    fromShowHideScale, toShowHideScale)
                    .setDuration(mScaleDuration);
            animatorSX.setInterpolator(scaleInterpolator);
            animatorSY.setInterpolator(scaleInterpolator);
            ObjectAnimator animatorA = ObjectAnimator.ofFloat(this, ALPHA_ANIMATOR,
                    fromShowHideAlpha, toShowHideAlpha)
                    .setDuration(mAlphaShowHideDuration);
            animatorA.setInterpolator(alphaInterpolator);
            if (isShow) {
                mShowAnimSet = new AnimatorSet();
                mShowAnimSet.playTogether(animatorSX, animatorSY, animatorA);
            } else {
                mHideAnimSet = new AnimatorSet();
                mHideAnimSet.playTogether(animatorSX, animatorSY, animatorA);
            }
        }
    }

    public void createStartOrStopAnim(boolean startRefresh, Context context) {
        // Without a hide flag, the stop animation leaves the icon shown at its resting scale and
        // alpha.
        createStartOrStopAnim(startRefresh, false, context);
    }

    public void createStartOrStopAnim(boolean startRefresh, boolean hide, Context context) {
        if ((startRefresh && mStartRefreshAnimSet == null) || (!startRefresh && mStopRefreshAnimSet == null)) {
            float fromStartStopScale = startRefresh ? mScaleRefreshMin : mScaleRefreshMax;
            // Start goes from scale 1 and alpha 0.85 to scale 1.3 and alpha 1. Stop returns to
            // scale 0.3 and alpha 0 when hiding, otherwise to scale 1 and alpha 0.85.
            float toStartStopScale = startRefresh ? mScaleRefreshMax : (hide ? mScaleShowMin : mScaleShowMax);
            float fromStartStopAlpha = startRefresh ? mAlphaRefreshMin : mAlphaRefreshMax;
            float toStartStopAlpha = startRefresh ? mAlphaRefreshMax : (hide ? mAlphaShowMin : mAlphaRefreshMin);
            ObjectAnimator animatorSX = ObjectAnimator.ofFloat(this, SCALE_X_ANIMATOR,
                    fromStartStopScale, toStartStopScale)
                    .setDuration(mScaleDuration);
            ObjectAnimator animatorSY = ObjectAnimator.ofFloat(this, SCALE_Y_ANIMATOR,
                    fromStartStopScale, toStartStopScale)
                    .setDuration(mScaleDuration);
            animatorSX.setInterpolator(scaleInterpolator);
            animatorSY.setInterpolator(scaleInterpolator);
            ObjectAnimator animatorA = ObjectAnimator.ofFloat(this, ALPHA_ANIMATOR,
                    fromStartStopAlpha, toStartStopAlpha)
                    .setDuration(hide ? mAlphaShowHideDuration : mAlphaRefreshDuration);
            animatorA.setInterpolator(alphaInterpolator);
            if (startRefresh) {
                mStartRefreshAnimSet = new AnimatorSet();
                mStartRefreshAnimSet.playTogether(animatorSX, animatorSY, animatorA);
            } else {
                mStopRefreshAnimSet = new AnimatorSet();
                mStopRefreshAnimSet.playTogether(animatorSX, animatorSY, animatorA);
                // The hide value is captured here when the set is built, which is why
                // stopRefreshAnim drops the cached set before rebuilding it.
                mStopRefreshAnimSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (hide) {
                            WidgetUtil.setVisibilitySafely(RefreshIcon.this, GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the animator only when it is running, and goes back to IDLE, so that startRefreshAnim
     * recreates the animator and starts it afresh.
     */
    public void releaseRotateAnim() {
        if (mRotateAnimator != null && mRotateAnimator.isRunning()) {
            mRotateAnimator.cancel();
            mRotateAnimator = null;
        }
        mCurrentState = RefreshState.IDLE;
    }

    //重置View的大小，透明度
    public void resetView(boolean show) {
        // Jumps straight to the shown or hidden end values with no animation.
        setScaleX(show ? mScaleShowMax : mScaleShowMin);
        setScaleY(show ? mScaleShowMax : mScaleShowMin);
        setAlpha(show ? mAlphaShowMax : mAlphaShowMin);
        WidgetUtil.setVisibilitySafely(this, show ? View.VISIBLE : View.GONE);
    }

    public void showAnim() {
        if (mHideAnimSet != null && mHideAnimSet.isRunning()) {
            // A cancel also delivers onAnimationEnd to the hide listeners, which request GONE and
            // clear mIsHiding before the visibility check below.
            mHideAnimSet.cancel();
        }
        // An icon that is already visible gets no show animation.
        if (getVisibility() == VISIBLE) {
            return;
        }
        if (mShowAnimSet != null && mShowAnimSet.isRunning()) {
            mShowAnimSet.cancel();
        }

        createShowOrHideAnim(true);
        // The icon is made visible before the set starts so the fade-in can be seen.
        WidgetUtil.setVisibilitySafely(this, View.VISIBLE);
        if (mShowAnimSet != null) {
            mShowAnimSet.start();
        }
    }

    public void hideAnim() {
        if (mShowAnimSet != null && mShowAnimSet.isRunning()) {
            mShowAnimSet.cancel();
        }
        // Repeated hide calls while a hide runs, or while the icon is already gone, do nothing.
        if (mIsHiding || getVisibility() == View.GONE) {
            return;
        }
        if (mHideAnimSet != null && mHideAnimSet.isRunning()) {
            mHideAnimSet.cancel();
        }
        createShowOrHideAnim(false);
        if (mHideAnimSet != null) {
            mHideAnimSet.start();
            mHideAnimSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsHiding = true;
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the hide ends the icon is set to GONE, so a later showAnim does not
                    // skip its animation.
                    WidgetUtil.setVisibilitySafely(RefreshIcon.this, GONE);
                    mIsHiding = false;
                }
            });
        }
    }

    public void startRefreshAnim(Context context) {
        VideoWidgetLog.logDebug(TAG,"startRefreshAnim: mCurrentState = " + mCurrentState);
        // While a stop is still waiting for the turn to end, the state stays REFRESHING, so this
        // call returns without clearing mStopRotateFlag and the rotation still stops.
        if (mCurrentState == RefreshState.REFRESHING) {
            //表示已经在刷新中了，就不再弹动画
            return;
        }
        if (mStartRefreshAnimSet != null && mStartRefreshAnimSet.isRunning()) {
            mStartRefreshAnimSet.cancel();
        }
        createStartOrStopAnim(true, context);
        if (mStartRefreshAnimSet != null) {
            mStartRefreshAnimSet.start();
        }
        if (mRotateAnimator == null) {
            // Rebuilds the rotation after releaseRotateAnim has cleared it.
            createRotateAnim();
        }
        mStopRotateFlag = false;
        //刷新中无障碍播报
        this.announceForAccessibility(context.getString(R.string.onRefresh));
        // From IDLE the rotation starts at 0°; from PAUSE it resumes from where it stopped.
        if (mCurrentState == RefreshState.IDLE) {
            mRotateAnimator.start();
            this.mCurrentState = RefreshState.REFRESHING;
        } else if (mCurrentState == RefreshState.PAUSE) {
            mRotateAnimator.resume();
            this.mCurrentState = RefreshState.REFRESHING;
        }
    }

    /**
     * Does not stop the rotation at once; it prepares the stop set and raises the flag that the
     * repeat listener acts on.
     */
    public void stopRefreshAnim(boolean isGone, Context context) {
        VideoWidgetLog.logDebug(TAG,"stopRefreshAnim: hide = " + isGone);
        if (mStopRefreshAnimSet != null && mStopRefreshAnimSet.isRunning()) {
            mStopRefreshAnimSet.cancel();
        }
        // Clearing the cached set forces a rebuild, so the current isGone value takes effect.
        mStopRefreshAnimSet = null;
        createStartOrStopAnim(false, isGone, context);

        mStopRotateFlag = true;
        //刷新完成无障碍播报
        this.announceForAccessibility(context.getString(R.string.refresh_finish));
    }
}
