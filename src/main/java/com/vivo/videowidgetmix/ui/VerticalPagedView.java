/*
 * Pages its children vertically by moving its own scroll position: each child gets the view's full
 * size and sits one view height below the one before, so page n is shown at scrollY = n × height.
 * onInterceptTouchEvent and onTouchEvent share the down point, the drag flag and the velocity
 * tracker. A drag calls scrollTo directly, and a release hands a target page to snapToPage. Its
 * Scroller is then stepped in computeScroll until it finishes. mSettling ties each snap to a
 * single onPageEndTransition call, made once the scroller is done and no drag is under way.
 */
package com.vivo.videowidgetmix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Launcher-style vertical pager: one full-size page per child, stacked top to bottom. A vertical
 * drag or fling, or a turn of the mouse wheel, moves one page; a drag past the first or last page
 * follows the finger at half speed (an overscroll) and springs back. Each move starts with
 * onPageBeginTransition and, once the page has settled, ends with onPageEndTransition, which also
 * follows setCurrentPage.
 */
public abstract class VerticalPagedView extends BasePagedView {
    /**
     * Milliseconds for each snap that has distance to cover; a snap of zero distance gets 0, so it
     * ends at the first computeScroll.
     */
    private static final int SNAP_DURATION = 350;
    private static final int MIN_FLING_DISTANCE_DP = 25;

    /**
     * Index of the page shown or being settled to; validPage keeps it within 0 to childCount − 1
     * wherever it is set, and it is 0 when there are no children because the max with 0 wins.
     */
    protected int mCurrentPage;
    /** Set when the last drag went past the first or last page; cleared when a new touch starts. */
    protected boolean mWasInOverscroll;

    /**
     * Drives snaps only, since drags call scrollTo themselves; the DecelerateInterpolator slows
     * each snap as it reaches its page.
     */
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final int mFlingDistance;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastMotionY;
    /**
     * True from the moment a vertical drag is recognised, or a touch catches a settle, until the
     * finger lifts or the gesture is cancelled. While true, computeScroll holds back the end hook,
     * onLayout leaves the scroll alone and the wheel is ignored.
     */
    private boolean mIsBeingDragged;
    /**
     * Set by snapToPage and cleared when computeScroll reports the end, so each snap gives one
     * onPageEndTransition; setCurrentPage clears it because it reports the end itself.
     */
    private boolean mSettling;
    /**
     * Remembers whether the snap in progress came from the wheel, for the end hook.
     */
    private boolean mViaWheel;

    public VerticalPagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // Minimum finger travel for a fling, converted from dp to pixels once; for example, 25 dp
        // is 75 px at density 3.
        mFlingDistance = (int) (MIN_FLING_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        return getChildCount();
    }

    public View getPageAt(int index) {
        return getChildAt(index);
    }

    /** Shows the page at once, as a transition that is not driven by the wheel. */
    public void setCurrentPage(int page) {
        // With no pages nothing is scrolled and neither hook runs.
        if (getChildCount() == 0) {
            return;
        }
        // Stops any snap first, so computeScroll can neither move away from this page later nor
        // report a second end.
        mScroller.forceFinished(true);
        mSettling = false;
        mCurrentPage = validPage(page);
        scrollTo(0, mCurrentPage * getHeight());
        onPageBeginTransition();
        onPageEndTransition(false);
    }

    /** The page whose middle is nearest to the middle of the view. */
    public int getPageNearestToCenterOfScreen() {
        // At least 1, so the division is safe before layout, when the height is still 0.
        int height = Math.max(1, getHeight());
        // Rounds the scroll in page heights. For example, with height 1000, scrollY 1499 gives
        // page 1 and 1500 gives page 2; the result is then clamped to the pages that exist.
        int nearest = Math.round((float) getScrollY() / height);
        return validPage(nearest);
    }

    @Override
    public float getScrollProgress(View view, int page) {
        // The reference point is the vertical centre of the visible area.
        return getScrollProgress(getScrollY() + getHeight() / 2, view, page);
    }

    /** -1 when the page lies a whole page below the given centre, 1 a whole page above, 0 on it. */
    @Override
    public float getScrollProgress(int center, View view, int page) {
        int height = Math.max(1, view.getMeasuredHeight());
        // Uses the page view's measured height. For example, with height 1000, page 2 has its
        // centre at 2500, so a centre of 2000 gives −0.5 and 3500 gives 1; anything past a page is
        // clamped to ±1.
        float progress = (float) (center - (page * height + height / 2)) / height;
        return Math.max(-1f, Math.min(1f, progress));
    }

    /**
     * Hook run before a move: when a drag is recognised, on a wheel step and in setCurrentPage. It
     * does nothing here.
     */
    protected void onPageBeginTransition() {
    }

    /**
     * Hook run when a move ends; viaWheel is true only for snaps started by the wheel. A settle
     * caught by a touch gets no end of its own: the single end follows the snap after that drag.
     */
    protected void onPageEndTransition(boolean viaWheel) {
    }

    private int validPage(int page) {
        // For example, with 3 pages, 5 becomes 2 and −1 becomes 0.
        return Math.max(0, Math.min(page, getChildCount() - 1));
    }

    private void snapToPage(int page, boolean viaWheel) {
        mCurrentPage = validPage(page);
        mViaWheel = viaWheel;
        mSettling = true;
        // Distance from the current scroll, overscroll included, to the page's top; for example,
        // page 1 at height 1000 from scrollY 1300 gives dy −300.
        int dy = mCurrentPage * getHeight() - getScrollY();
        // Zero distance gets zero duration, so the scroller ends on the next frame and the end
        // hook still runs through computeScroll.
        mScroller.startScroll(0, getScrollY(), 0, dy, dy == 0 ? 0 : SNAP_DURATION);
        // Requests a frame so that computeScroll starts stepping the scroller.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // True while the scroller has a position to report, including its final step; false once
        // it had already finished.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            if (!mScroller.isFinished()) {
                postInvalidateOnAnimation();
                return;
            }
        }
        // Reached on the frame the scroller finishes and on later redraws too. mSettling lets only
        // the first of these report the end, and a drag in progress holds the report back.
        if (mSettling && !mIsBeingDragged) {
            mSettling = false;
            onPageEndTransition(mViaWheel);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Removing a child can leave the index past the last page, so it is clamped; the scroll
        // position itself is only corrected at the next layout.
        mCurrentPage = validPage(mCurrentPage);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Each child gets exactly the pager's size, so one page fills the view.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            // Child i spans i × height to (i + 1) × height; for example, at height 1000, page 2
            // covers 2000 to 3000.
            getChildAt(i).layout(0, i * height, width, (i + 1) * height);
        }
        // A relayout, for example after a size change, puts the scroll back on the current page
        // unless a snap or a drag owns the scroll position.
        if (mScroller.isFinished() && !mIsBeingDragged) {
            scrollTo(0, mCurrentPage * height);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse-wheel scrolling is handled only while no finger drag is in progress.
        if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)
                && event.getActionMasked() == MotionEvent.ACTION_SCROLL && !mIsBeingDragged) {
            float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            // A negative axis value moves forward one page and a positive one moves back one, one
            // page per event.
            int target = validPage(mCurrentPage + (vscroll < 0 ? 1 : -1));
            // At the first or last page the target equals the current page, so the event is passed
            // on unhandled.
            if (vscroll != 0 && target != mCurrentPage) {
                onPageBeginTransition();
                snapToPage(target, true);
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        // The gesture is taken from the children only once a drag is recognised, or on a
        // touch-down that catches a settling page.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Fed each event this view handles, so the release velocity reflects the latest moves.
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(ev);
                }
                if (mIsBeingDragged) {
                    drag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Velocity in pixels per second, capped at the system maximum.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    float velocity = mVelocityTracker.getYVelocity();
                    int target = getPageNearestToCenterOfScreen();
                    // A fling needs both more than the minimum travel from the down point and more
                    // than the minimum speed. It then moves one page from mCurrentPage however far
                    // the drag went, to the next page for upward (negative) velocity; snapToPage
                    // clamps the result. Otherwise the page nearest the centre wins; for example,
                    // scrollY 1400 at height 1000 stays on page 1.
                    if (Math.abs(ev.getY() - mDownY) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
                        target = velocity < 0 ? mCurrentPage + 1 : mCurrentPage - 1;
                    }
                    // Cleared before snapToPage so that computeScroll can report the end when the
                    // snap finishes.
                    mIsBeingDragged = false;
                    snapToPage(target, false);
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // A cancelled drag settles back on the page it left.
                    snapToPage(mCurrentPage, false);
                }
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        // Always consumes, so the rest of a gesture that reached this view keeps arriving here.
        return true;
    }

    private void onTouchDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = mLastMotionY = ev.getY();
        mWasInOverscroll = false;
        // A touch during a settle catches the page where it is.
        mIsBeingDragged = mSettling || !mScroller.isFinished();
        // forceFinished leaves the scroll where it is. mSettling stays set, so the caught move
        // still ends with one end hook after the drag's own snap.
        if (mIsBeingDragged) {
            mScroller.forceFinished(true);
        }
    }

    private void checkStartDrag(MotionEvent ev) {
        float yDiff = Math.abs(ev.getY() - mDownY);
        // A drag starts only when vertical travel from the down point is past the paging slop and
        // also larger than horizontal travel, which leaves sideways gestures to other views.
        if (yDiff > mTouchSlop && yDiff > Math.abs(ev.getX() - mDownX)) {
            mIsBeingDragged = true;
            // Later deltas are measured from here rather than from the down point, so the page
            // does not jump by the slop.
            mLastMotionY = ev.getY();
            ViewParent parent = getParent();
            if (parent != null) {
                // Stops ancestors from taking the rest of the gesture once this pager owns it.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            onPageBeginTransition();
        }
    }

    private void drag(float y) {
        float delta = mLastMotionY - y;
        mLastMotionY = y;
        // Scroll position of the last page's top; 0 with one page or none.
        int maxScroll = Math.max(0, (getChildCount() - 1) * getHeight());
        float newScroll = getScrollY() + delta;
        if (newScroll < 0 || newScroll > maxScroll) {
            mWasInOverscroll = true;
            // Beyond either end the move is halved; for example, a 40 px move past the top scrolls
            // 20 px.
            newScroll = getScrollY() + delta / 2;
        }
        // Rounded to whole pixels, and the fraction is dropped on each event rather than carried
        // over.
        scrollTo(0, Math.round(newScroll));
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
