/*
 * Adds an elastic pull to a ViewPager when the user drags past its ends. The first page pulls
 * rightward, the last page pulls leftward, and a single page pulls both ways. During a drag
 * onTouchEvent moves the whole view with layout(), damping each step by how far it already is from
 * the resting bounds saved in mRect. On release or cancel doSpringBack restores those bounds and
 * starts a SpringScroller, and a ValueAnimator calls mUpdateListener each frame to copy the
 * scroller's value into translationX until the scroller stops. A page change listener records the
 * scroll offset, so pulled moves made while the pager rests on a page are not passed on to
 * ViewPager.
 */
package com.vivo.springkit.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.log.Logger;

import app.scroller.SpringScroller;

import com.vivo.springkit.nestedScroll.NestedScrollConfig;

import java.util.Objects;

@Deprecated
public class VivoViewPager extends ViewPager {
    private static final String TAG = "VivoViewPager";
    private int mCurrentItem = 0;
    /**
     * Resting bounds saved when a pull starts; an empty rect means the view is not pulled, and
     * doSpringBack empties it again after restoring them.
     */
    private Rect mRect = new Rect();

    private SpringScroller mScroller;
    /**
     * Its 0-to-1 values are never read; it only serves as a per-frame clock that drives
     * mUpdateListener.
     */
    private ValueAnimator mValueAnimator;
    /**
     * True from doSpringBack until endAnimator; the update listener does nothing while it is
     * false.
     */
    private boolean isSpringing = false;

    private boolean mIsDragging = false;
    /**
     * False while the view is displaced by a pull; move events then keep shifting the view by raw
     * steps until it returns to rest.
     */
    private boolean mCanScroll = true;

    /**
     * Starts as 2 in dp and is overwritten with pixels by initParams; on a density of 3 it becomes
     * 6.
     */
    private int mTouchSlop = 2; // dp
    private int mInitMotionX;
    private int mInitMotionY;
    private int mMotionX;
    private int mMotionY;
    /**
     * Coefficients of the damping divisor in calculateDamping; see the worked number there.
     */
    private float mCoeffZoom = 2.5f;
    private float mCoeffPow = 1.0f;
    private float mCoeffFix = 1.0f;
    private float mCoeffFixFactorPow = 1.2f;
    private final int INVALID_POINTER = -1;
    private int mActivePointerId;
    /**
     * Both limits come from NestedScrollConfig; a limit of 0 turns the pull off in that direction,
     * because calculateDamping then returns 0.
     */
    private int mMaxPullLeftDistance;
    private int mMaxPullRightDistance;
    private boolean mIntercepted;

    private int mScrollState = -1;
    private int mPagePosition = -1;
    /**
     * Last positionOffset from onPageScrolled, -1 before the first callback; onTouchEvent consumes
     * a pulled move only when it is exactly 0.
     */
    private float mScrollerPosition = -1;

    public VivoViewPager(@NonNull Context context) {
        super(context);
        mValueAnimator = ValueAnimator.ofFloat(0, 1);
        initParams();
    }

    public VivoViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mValueAnimator = ValueAnimator.ofFloat(0, 1);
        initParams();
    }

    /**
     * The divisor grows as the view is pulled away from its resting place. Before a pull it is 1,
     * so the offset passes through. At half of max, scale is 0.5 and the divisor is
     * 1.5^1.2 + 0.5 * 2.5 ≈ 2.88, so an offset of 10 becomes 3.
     */
    private float calculateDamping(float offset) {
        // Positive offsets are limited by mMaxPullLeftDistance, zero and negative ones by
        // mMaxPullRightDistance.
        float max = offset > 0 ? mMaxPullLeftDistance : mMaxPullRightDistance;
        if (max == 0) {
            return 0;
        }
        // How far the view already sits from its saved left edge, as a share of max; with no
        // bounds saved in mRect the share is 0.
        float scale = (mRect.isEmpty() ? 0 : Math.abs(getLeft() - mRect.left)) / max;
        float deltaX = (float) Math.pow(1 + scale, mCoeffFixFactorPow) * mCoeffFix + (float) Math.pow(scale, mCoeffPow) * mCoeffZoom;
        // The cast truncates toward zero: an offset of 2 at a divisor of 2.88 gives 0, so small
        // steps are dropped once the view is displaced.
        return (int) (offset / deltaX);
    }

    private void doSpringBack() {
        Logger.debug(TAG, "doSpringBack");
        // Stops a spring still running, which removes its listener before it is added again below,
        // so the listener is not attached twice.
        endAnimator();
        isSpringing = true;
        // A fresh scroller for each release; the update listener reads getCurrent from it on every
        // frame.
        mScroller = new SpringScroller(getContext());
        mValueAnimator.setDuration(1500);
        // The pull's offset is read before the layout call below restores mRect.
        mScroller.start(getLeft() - mRect.left, 0, 0);
        mValueAnimator.addUpdateListener(mUpdateListener);
        mValueAnimator.start();
        // Puts the view back at its saved bounds; from here the displacement is carried by
        // translationX, which the listener sets from the scroller.
        layout(mRect.left, mRect.top, mRect.right, mRect.bottom);
        mRect.setEmpty();
        mCanScroll = true;
    }

    private int dp2px(int dpValue) {
        // Uses the system display density, not the view's context; 2 dp at density 3 gives (int)
        // 6.5 = 6 px.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void endAnimator() {
        // Does nothing unless a spring is running, so repeated calls are no-ops.
        if (isSpringing) {
            Logger.debug(TAG, "endAnimator");
            isSpringing = false;
            mValueAnimator.removeUpdateListener(mUpdateListener);
            mValueAnimator.end();
        }
    }

    private void initParams() {
        // Converts the field in place, so this must run once; a second call would scale an already
        // converted value.
        mTouchSlop = dp2px(mTouchSlop);
        NestedScrollConfig.init(getContext());
        mMaxPullLeftDistance = mMaxPullRightDistance = NestedScrollConfig.getMaxPullDistance(getContext());
        // Keeps mScrollerPosition current for the consume check in onTouchEvent.
        addOnPageChangeListener(mPageChangeListener);
    }

    private void onSecondaryPointerDown(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        // x adds getX() to match the parent-coordinate values compared in onTouchEvent; resetting
        // mMotionX makes the next step start from the new finger instead of jumping.
        final int x = (int) (ev.getX(pointerIndex) + getX());
        final int y = (int) ev.getY(pointerIndex);
        mMotionX = x;
        mMotionY = y;
        mActivePointerId = pointerId;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // When the active finger lifts, another pointer takes over: index 1 if index 0 lifted,
            // otherwise index 0.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mMotionX = (int) (ev.getX(newPointerIndex) + getX());
            mMotionY = (int) ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private void translationLayout(float dx) {
        // Only the first pull of a gesture saves the bounds, so later calls keep the original rest
        // position.
        if (mRect.isEmpty()) {
            mRect.set(getLeft(), getTop(), getRight(), getBottom());
        }
        mCanScroll = false;
        // At rest the scale is 0 and the divisor is 1, so the first pulled step moves the full dx;
        // later steps shrink as the view moves further out.
        int distance = (int) calculateDamping(dx);
        layout(getLeft() + distance, getTop(), getRight() + distance, getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        Logger.debug(TAG, "onInterceptTouchEvent action=" + action);
        // A gesture is claimed only once the pager itself starts dragging, so page children still
        // receive their touch events.
        if (action == MotionEvent.ACTION_DOWN) {
            Logger.debug(TAG, "onInterceptTouchEvent ACTION_DOWN");
            // Starts a gesture: the first pointer becomes active, and both the last and the
            // initial x are taken in parent coordinates.
            mActivePointerId = ev.getPointerId(0);
            mMotionX = (int) (ev.getX() + getX());
            mMotionY = (int) ev.getY();
            mInitMotionX = mMotionX;
            mInitMotionY = mMotionY;
            // The page at touch-down decides in onTouchEvent whether an edge pull is possible for
            // the whole gesture.
            mCurrentItem = getCurrentItem();
            mIntercepted = false;
        }
        return super.onInterceptTouchEvent(ev) || mIntercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float dx;
                final int activePointerIndex = ev.findPointerIndex(mActivePointerId);
                // If the active pointer is missing from this event, pointer 0 takes over and is
                // read below.
                if (activePointerIndex == INVALID_POINTER) {
                    mActivePointerId = ev.getPointerId(0);
                }
                // The finger is tracked in the parent's coordinates, which don't move with the pull.
                int x = (int) (ev.getX(activePointerIndex == INVALID_POINTER ? 0 : activePointerIndex) + getX());
                // dx is the step since the previous event, while motionDiff below is the total
                // since touch-down.
                dx = x - mMotionX;
                mMotionX = x;
                // The damped step is used only to test against the slop; translationLayout damps
                // dx again itself when it moves the view.
                int newDx = (int) calculateDamping(dx);
                int motionDiff = mMotionX - mInitMotionX;
                // requireNonNull throws when no adapter is set. With one page the pull works in
                // both directions.
                if (Objects.requireNonNull(getAdapter()).getCount() == 1) {
                    if (!mIsDragging) {
                        Logger.debug(TAG, "Single Page");
                    }
                    // Example: with a slop of 6 px and the view at rest, a step of 10 gives newDx
                    // 10 and starts a pull, while a step of 4 does not.
                    if (newDx > mTouchSlop || newDx < -mTouchSlop) {
                        translationLayout(dx);
                        mIsDragging = true;
                    } else if (!mCanScroll) {
                        mIsDragging = true;
                        if ((getLeft() + dx) != mRect.left) {
                            layout(getLeft() + (int) dx, getTop(), getRight() + (int) dx, getBottom());
                        }

                    }
                } else if (mCurrentItem == 0 || mCurrentItem == getAdapter().getCount() - 1) {
                    if (mCurrentItem == 0) {
                        if (!mIsDragging) {
                            Logger.debug(TAG, "First Page");
                        }
                        // First page: a pull starts only on a rightward step in a gesture that has
                        // not moved left overall.
                        if (newDx > mTouchSlop && motionDiff >= 0) {  //向右抽拉
                            translationLayout(dx);
                            mIsDragging = true;
                        } else if (!mCanScroll) {
                            mIsDragging = true;
                            // While pulled, raw steps move the view; a step that would cross left
                            // of rest snaps to the saved bounds and hands scrolling back to
                            // ViewPager.
                            if ((getLeft() + dx) >= mRect.left) {  // 防止向左过度抽拉
                                layout(getLeft() + (int) dx, getTop(), getRight() + (int) dx, getBottom());
                            } else {
                                layout(mRect.left, mRect.top, mRect.right, mRect.bottom);
                                mCanScroll = true;
                            }
                        }
                    } else {
                        if (!mIsDragging) {
                            Logger.debug(TAG, "Last Page");
                        }
                        // Last page mirrors the first: a leftward step in a gesture with no net
                        // rightward motion.
                        if (newDx < -mTouchSlop && motionDiff <= 0) { //向左抽拉
                            translationLayout(dx);
                            mIsDragging = true;
                        } else if (!mCanScroll) {
                            mIsDragging = true;
                            // Same snap-back as the first page, but guarding the right edge.
                            if ((getRight() + dx) <= mRect.right) {  // 防止向右过度抽拉
                                layout(getLeft() + (int) dx, getTop(), getRight() + (int) dx, getBottom());
                            } else {
                                layout(mRect.left, mRect.top, mRect.right, mRect.bottom);
                                mCanScroll = true;
                            }
                        }
                    }
                } else {
                    if (!mIsDragging) {
                        Logger.debug(TAG, "Else Page");
                    }
                    // Middle pages leave all movement to ViewPager.
                    mCanScroll = true;
                }
                // Consumes the move so ViewPager does not also scroll pages while the view is
                // pulled and the pager sits exactly on a page.
                if (mIsDragging && mScrollerPosition == 0 && !mCanScroll) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel ends the gesture; if a pull saved bounds, the view springs
                // back.
                mIsDragging = false;
                mActivePointerId = INVALID_POINTER;
                mIntercepted = false;
                if (!mRect.isEmpty()) {
                    doSpringBack();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger.debug(TAG, "onInterceptTouchEvent ACTION_POINTER_DOWN");
                onSecondaryPointerDown(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            default:
                break;
        }
        // Every event except a consumed pulled move still reaches ViewPager, including the
        // release.
        return super.onTouchEvent(ev);
    }

    /**
     * Records scroll progress; mScrollerPosition feeds the consume check in onTouchEvent, and the
     * other two values are stored and logged.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mScrollerPosition = positionOffset;
            Logger.debug(TAG, "onPageScrolled mScrollerPosition=" + mScrollerPosition);
        }

        @Override
        public void onPageSelected(int position) {
            mPagePosition = position;
            Logger.debug(TAG, "onPageSelected mPagePosition=" + mPagePosition);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            Logger.debug(TAG, "onPageScrollStateChanged state=" + state);
        }
    };

    /**
     * Runs each animator frame while springing; once the scroller stops it calls endAnimator,
     * which removes this listener and ends the animator.
     */
    private ValueAnimator.AnimatorUpdateListener mUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (isSpringing) {
                if (mScroller.isRunning()) {
                    final int currX = mScroller.getCurrent();
                    setTranslationX(currX);
                } else {
                    endAnimator();
                }
            }
        }
    };
}
