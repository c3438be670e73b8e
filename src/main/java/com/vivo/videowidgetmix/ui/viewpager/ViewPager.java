/*
 * Keeps a list of ItemInfo records sorted by position, one for each page the adapter has
 * instantiated. Each record holds the adapter's object, its position and its left edge in pager
 * widths. populate creates and destroys pages so that only positions within mOffscreenPageLimit of
 * mCurItem remain, and calculatePageOffsets gives each page the sum of the widths before it. Drags
 * scroll this view directly in performDrag. A release, a setCurrentItem call or a cancel goes to
 * scrollToItem, whose smooth path starts the PagerScroller; computeScroll steps it until
 * completeScroll ends the settle. pageScrolled turns each scroll position into a position and a
 * fraction for the listeners and the transformer.
 */
package com.vivo.videowidgetmix.ui.viewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager of the widget's cards, working with {@link PagerAdapter} the way AndroidX's
 * ViewPager works with its PagerAdapter: the adapter makes the pages around the current one (the
 * offscreen limit on each side), a drag or fling moves to the next page, and the listeners hear
 * scroll offsets, selections and scroll states. The page on screen is handed to the adapter's
 * {@link PagerAdapter#destroyItemCompat}, which stands where AndroidX sets the primary item. While
 * an overscroll bounces back, the pager is in its bounce state.
 */
public class ViewPager extends ViewGroup {
    /**
     * States reported to the listeners: IDLE at rest, DRAGGING while a finger moves the pages,
     * SETTLING while the scroller animates.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    /**
     * Values the adapter's getItemPosition may return: −1 leaves a page where it is and −2 removes
     * it; any other value is the page's new position.
     */
    private static final int POSITION_UNCHANGED = -1;
    private static final int POSITION_NONE = -2;
    /**
     * Upper bound in milliseconds for a computed settle time.
     */
    private static final int MAX_SETTLE_DURATION = 600;
    /**
     * Minimum finger travel, in dp, for a release to count as a fling.
     */
    private static final int MIN_FLING_DISTANCE_DP = 25;
    private static final int INVALID_POINTER = -1;

    /** Moves the pages; a duration set on it replaces the one each scroll would compute. */
    protected final PagerScroller mScroller;
    /**
     * The instantiated pages in ascending position order. populate relies on this order to find
     * gaps, and dataSetChanged sorts the list again after positions change.
     */
    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private final List<OnPageChangeListener> mOnPageChangeListeners = new ArrayList<>();
    /**
     * Ends a settle, on the next animation frame when posted: the state goes back to idle and
     * populate runs, so that pages kept for a long jump can now be destroyed.
     */
    private final Runnable mEndScrollRunnable = () -> {
        setScrollState(SCROLL_STATE_IDLE);
        populate();
    };
    private PagerAdapter mAdapter;
    private DataSetObserver mObserver;
    private OnPageChangeListener mOnPageChangeListener;
    private PageTransformer mPageTransformer;
    /**
     * The selected position. populate also writes it, so it always names the page the others are
     * arranged around.
     */
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * True until the first layout after attaching or setting an adapter. Meanwhile
     * setCurrentItemInternal only records the position, and the next onLayout jumps there.
     */
    private boolean mFirstLayout = true;
    /**
     * Set while onMeasure populates, so that pages the adapter adds then go in through
     * addViewInLayout and are measured at layout.
     */
    private boolean mInLayout;
    /**
     * Set when a drag is released, so populate does nothing until the settle completes or a new
     * touch or setCurrentItem clears it.
     */
    private boolean mPopulatePending;
    private boolean mIsBounceState;
    /**
     * Scroll limits in pager widths: the first page's offset, which is 0, and the offset at which
     * the last page's right edge meets the pager's right edge.
     */
    private float mFirstOffset;
    private float mLastOffset;

    private boolean mIsBeingDragged;
    /**
     * Set when a gesture went vertical past the slop first; onInterceptTouchEvent then leaves the
     * rest of it to the children.
     */
    private boolean mIsUnableToDrag;
    private float mLastMotionX;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private int mActivePointerId = INVALID_POINTER;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final int mFlingDistance;

    public ViewPager(@NonNull Context context) {
        this(context, null);
    }

    public ViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        // Quintic ease-out: for t in 0 to 1, (t − 1)^5 + 1 rises fast and then flattens; for
        // example, t = 0.5 gives 0.96875.
        mScroller = new PagerScroller(context, t -> {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        });
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (MIN_FLING_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
    }

    /** Hears the pager's scroll offsets, page selections and scroll states. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** Transforms each page as it scrolls; position 0 is on screen, -1 a page to the left. */
    public interface PageTransformer {
        void transformPage(@NonNull View page, float position);
    }

    /** The pager's scroller: a BaseScroller moving at the pager's ease-out over a fixed or computed time. */
    public static class PagerScroller extends BaseScroller {
        /**
         * mScrollDuration is the override from setScrollDuration; mDuration is the length of the
         * scroll in progress.
         */
        private int mScrollDuration;
        private int mDuration;

        public PagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /** Every later scroll takes this many milliseconds; 0 goes back to the computed times. */
        public void setScrollDuration(int duration) {
            mScrollDuration = duration;
        }

        void startScroll(int sx, int sy, int dx, int dy, int duration) {
            finished = false;
            // A positive override wins over the duration passed in, including a computed settle
            // time.
            mDuration = mScrollDuration > 0 ? mScrollDuration : duration;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            startX = currX = sx;
            startY = currY = sy;
            finalX = sx + dx;
            finalY = sy + dy;
            deltaX = dx;
            deltaY = dy;
            // The duration is at least 1 ms here so a zero duration does not divide by zero; such
            // a scroll ends at the first computeScrollOffset.
            durationReciprocal = 1.0f / Math.max(1, mDuration);
        }

        int getFinalX() {
            return finalX;
        }

        /** Moves to the position for the current time; false once the scroll had already ended. */
        boolean computeScrollOffset() {
            if (finished) {
                return false;
            }
            int passed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
            if (passed < mDuration) {
                // The share of time passed, eased by the interpolator; for example, halfway
                // through a 300 px move the quintic curve puts currX about 291 px along.
                float x = interpolator.getInterpolation(passed * durationReciprocal);
                currX = startX + Math.round(x * deltaX);
                currY = startY + Math.round(x * deltaY);
            } else {
                // At or past the duration the final position is reported and the scroll is marked
                // finished, and this last step still returns true.
                currX = finalX;
                currY = finalY;
                finished = true;
            }
            return true;
        }
    }

    /** Per-page layout data: its share of the pager's width and its position. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * widthFactor is 0 until populate copies it from the page's record; needsMeasure marks
         * children added during onMeasure, which onLayout then measures.
         */
        float widthFactor;
        boolean needsMeasure;
        int position;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /**
     * Records one instantiated page: the adapter's object, its position, whether it must survive
     * until the current scroll ends, its width factor and its left edge in pager widths.
     */
    private static class ItemInfo {
        Object object;
        int position;
        boolean scrolling;
        float widthFactor;
        float offset;
    }

    private class PagerObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Both kinds of change are handled alike, by asking the adapter for each page's
            // position again.
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(PagerAdapter adapter) {
        // Tears down every page of the old adapter after first detaching the pager's observer, so
        // that the old adapter's later notifications no longer reach this pager.
        if (mAdapter != null) {
            mAdapter.setViewPagerObserver(null);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            removeAllViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            if (mObserver == null) {
                mObserver = new PagerObserver();
            }
            mAdapter.setViewPagerObserver(mObserver);
            mPopulatePending = false;
            // A pager already laid out populates at once, and one not yet laid out waits for
            // layout. In both cases mFirstLayout makes the next layout jump to the current item.
            boolean wasFirstLayout = mFirstLayout;
            mFirstLayout = true;
            if (!wasFirstLayout) {
                populate();
            } else {
                requestLayout();
            }
        }
    }

    public void addOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        mOnPageChangeListeners.add(listener);
    }

    public void removeOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        mOnPageChangeListeners.remove(listener);
    }

    public void clearOnPageChangeListeners() {
        mOnPageChangeListeners.clear();
    }

    /** @deprecated use {@link #addOnPageChangeListener}; this one replaces the listener it set before. */
    @Deprecated
    public void setOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /** Scrolls smoothly once the pager has been laid out, otherwise jumps. */
    public void setCurrentItem(int item) {
        // Clears the hold left by a drag release, so the new position is populated right away.
        mPopulatePending = false;
        setCurrentItemInternal(item, !mFirstLayout, false, 0, 0);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        mPopulatePending = false;
        setCurrentItemInternal(item, smoothScroll, false, 0, 0);
    }

    public void setCurrentItemWithDuration(int item, boolean smoothScroll, int duration) {
        mPopulatePending = false;
        setCurrentItemInternal(item, smoothScroll, false, 0, duration);
    }

    /** Pages kept on each side of the current one; at least 1. */
    public void setOffscreenPageLimit(int limit) {
        // A changed limit repopulates at once, which may create or destroy pages.
        limit = Math.max(1, limit);
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    /** The drawing order argument is kept for callers; pages are drawn in position order. */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        mPageTransformer = transformer;
    }

    public void setIsBounceState(boolean isBounceState) {
        mIsBounceState = isBounceState;
    }

    public boolean getIsBounceState() {
        return mIsBounceState;
    }

    private void setScrollState(int newState) {
        // Listeners hear only real changes of state.
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(newState);
        }
        // Iterates over a copy so that a listener may add or remove listeners during the callback.
        for (OnPageChangeListener listener : new ArrayList<>(mOnPageChangeListeners)) {
            listener.onPageScrollStateChanged(newState);
        }
    }

    private void dispatchOnPageSelected(int position) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
        for (OnPageChangeListener listener : new ArrayList<>(mOnPageChangeListeners)) {
            listener.onPageSelected(position);
        }
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity,
            int duration) {
        // With no pages there is nothing to select.
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        // Choosing the current item again is ignored unless always is set, as after a drag release
        // or a data change, or unless no page exists yet.
        if (!always && mCurItem == item && mItems.size() != 0) {
            return;
        }
        // For example, 7 with 5 pages becomes 4.
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        // Beyond the offscreen limit, for example from 0 to 3 with a limit of 1, populate would
        // otherwise destroy the pages the scroll starts from.
        if (item > mCurItem + mOffscreenPageLimit || item < mCurItem - mOffscreenPageLimit) {
            // A jump of several pages keeps the pages on screen until the scroll ends.
            for (ItemInfo ii : mItems) {
                ii.scrolling = true;
            }
        }
        // Compared before populate overwrites mCurItem.
        boolean dispatchSelected = mCurItem != item;
        // Before the first layout the offsets are unknown, so the item is only recorded; onLayout
        // then jumps to it.
        if (mFirstLayout) {
            mCurItem = item;
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            requestLayout();
        } else {
            populate(item);
            scrollToItem(item, smoothScroll, velocity, duration, dispatchSelected);
        }
    }

    private void scrollToItem(int item, boolean smoothScroll, int velocity, int duration,
            boolean dispatchSelected) {
        ItemInfo curInfo = infoForPosition(item);
        int destX = 0;
        if (curInfo != null) {
            // The page's offset clamped to the scroll limits, in pixels; for example, item 2 of
            // full-width pages at width 1000 gives 2000.
            destX = (int) (getClientWidth() * Math.max(mFirstOffset, Math.min(curInfo.offset, mLastOffset)));
        }
        // When scrolling smoothly, selection is reported as the scroll starts. When jumping, it is
        // reported first, then any settle is finished and one pageScrolled call lets the listeners
        // and the transformer see the final position.
        if (smoothScroll) {
            smoothScrollTo(destX, velocity, duration);
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
        } else {
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            completeScroll(false);
            scrollTo(destX, 0);
            pageScrolled(destX);
        }
    }

    private void smoothScrollTo(int x, int velocity, int duration) {
        if (getChildCount() == 0) {
            return;
        }
        int sx = getScrollX();
        // A scroll in progress is taken over at its current point, so the new one starts where the
        // pages are.
        if (!mScroller.isFinished()) {
            sx = mScroller.getCurrX();
            mScroller.abortAnimation();
        }
        int dx = x - sx;
        // Already at the target: finishes and goes idle without starting the scroller.
        if (dx == 0) {
            completeScroll(false);
            populate();
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        if (duration <= 0) {
            int width = getClientWidth();
            int halfWidth = width / 2;
            // The distance is eased with a sine. For example, at width 1000 and dx 1000, ratio 1
            // gives 500 + 500 × sin(0.075π), about 617.
            float distanceRatio = Math.min(1f, 1.0f * Math.abs(dx) / Math.max(1, width));
            float distance = halfWidth + halfWidth
                    * (float) Math.sin((distanceRatio - 0.5f) * 0.3f * (float) Math.PI / 2.0f);
            velocity = Math.abs(velocity);
            if (velocity > 0) {
                // With a release velocity, the time is four times distance over speed: 617 px at
                // 2000 px/s gives 4 × 309 = 1236 ms, which is then cut to 600.
                duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
            } else {
                float pageWidth = width * mAdapter.getPageWidth(mCurItem);
                // Without a velocity, the time grows with the pages covered: dx 500 on a 1000 px
                // page gives (0.5 + 1) × 100 = 150 ms.
                duration = (int) ((Math.abs(dx) / Math.max(1f, pageWidth) + 1) * 100);
            }
            duration = Math.min(duration, MAX_SETTLE_DURATION);
        }
        // The scroller's own duration override, if set, replaces the one passed here.
        mScroller.startScroll(sx, getScrollY(), dx, 0, duration);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Steps the scroller once per frame, and listeners are told only when the pixel position
        // changes.
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            if (getScrollX() != x) {
                scrollTo(x, getScrollY());
                pageScrolled(x);
            }
            postInvalidateOnAnimation();
            return;
        }
        // Reached on every redraw once the scroller is done. completeScroll clears the populate
        // hold, but repopulates only after a settle or a long jump.
        completeScroll(true);
    }

    private void completeScroll(boolean postEvents) {
        boolean needPopulate = mScrollState == SCROLL_STATE_SETTLING;
        // A settle cut short jumps to its final position first.
        if (needPopulate && !mScroller.isFinished()) {
            mScroller.abortAnimation();
            int x = mScroller.getCurrX();
            if (getScrollX() != x) {
                scrollTo(x, getScrollY());
                pageScrolled(x);
            }
        }
        mPopulatePending = false;
        for (ItemInfo ii : mItems) {
            if (ii.scrolling) {
                needPopulate = true;
                ii.scrolling = false;
            }
        }
        if (needPopulate) {
            // Called from computeScroll, the end runs on the next animation frame; otherwise it
            // runs immediately.
            if (postEvents) {
                postOnAnimation(mEndScrollRunnable);
            } else {
                mEndScrollRunnable.run();
            }
        }
    }

    private void dataSetChanged() {
        int adapterCount = mAdapter.getCount();
        // Repopulates when fewer pages exist than the limit allows and the adapter has more; for
        // example, a limit of 1 wants 3 pages.
        boolean needPopulate = mItems.size() < mOffscreenPageLimit * 2 + 1 && mItems.size() < adapterCount;
        int newCurrItem = mCurItem;
        boolean isUpdating = false;
        for (int i = 0; i < mItems.size(); i++) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == POSITION_UNCHANGED) {
                continue;
            }
            if (newPos == POSITION_NONE) {
                // The record is removed while the loop runs, so i steps back to visit the record
                // that moved into its place.
                mItems.remove(i);
                i--;
                // startUpdate is called once, before the first page is destroyed, and is paired
                // with finishUpdate after the loop.
                if (!isUpdating) {
                    mAdapter.startUpdate(this);
                    isUpdating = true;
                }
                mAdapter.destroyItem(this, ii.position, ii.object);
                needPopulate = true;
                if (mCurItem == ii.position) {
                    // If the current page is removed, the same index stays selected, clamped to
                    // the new count; for example, removing page 4 of 5 while it is current selects
                    // 3.
                    newCurrItem = Math.max(0, Math.min(mCurItem, adapterCount - 1));
                }
                continue;
            }
            if (ii.position != newPos) {
                if (ii.position == mCurItem) {
                    // A moved current page carries the selection with it.
                    newCurrItem = newPos;
                }
                ii.position = newPos;
                needPopulate = true;
            }
        }
        if (isUpdating) {
            mAdapter.finishUpdate(this);
        }
        // Restores ascending order after positions have changed.
        mItems.sort((a, b) -> a.position - b.position);
        if (needPopulate) {
            // Zeroed width factors make populate copy fresh values from the records.
            for (int i = 0; i < getChildCount(); i++) {
                ((LayoutParams) getChildAt(i).getLayoutParams()).widthFactor = 0.f;
            }
            // always is true so the selection is applied again even if the index is unchanged; it
            // jumps without animation.
            setCurrentItemInternal(newCurrItem, false, true, 0, 0);
            requestLayout();
        }
    }

    private void populate() {
        populate(mCurItem);
    }

    /** Keeps the pages within the offscreen limit of the current one, and drops the others. */
    private void populate(int newCurrentItem) {
        mCurItem = newCurrentItem;
        // mCurItem is recorded even when the work is held back, so that a later populate uses it.
        if (mAdapter == null || mPopulatePending) {
            return;
        }
        int count = mAdapter.getCount();
        // The window of positions to keep; for example, current 5, limit 1 and count 10 give 4 to
        // 6, while current 0 gives 0 to 1.
        int startPos = Math.max(0, mCurItem - mOffscreenPageLimit);
        int endPos = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        // Runs backwards so removals do not shift records still to be checked; pages marked
        // scrolling survive outside the window.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if ((ii.position < startPos || ii.position > endPos) && !ii.scrolling) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        int index = 0;
        // Walks the window and the sorted list together and inserts a record wherever a position
        // is missing, which keeps the list sorted.
        for (int pos = startPos; pos <= endPos; pos++) {
            while (index < mItems.size() && mItems.get(index).position < pos) {
                index++;
            }
            if (index >= mItems.size() || mItems.get(index).position != pos) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = mAdapter.instantiateItem(this, pos);
                ii.widthFactor = mAdapter.getPageWidth(pos);
                mItems.add(index, ii);
            }
        }
        calculatePageOffsets(count);
        ItemInfo curItem = infoForPosition(mCurItem);
        if (curItem != null && curItem.object != null) {
            // Called on each populate that has a record for the current page, inside the
            // startUpdate and finishUpdate pair.
            mAdapter.destroyItemCompat(this, mCurItem, curItem.object);
        }
        mAdapter.finishUpdate(this);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Only children whose width factor is still 0, because they are new or were zeroed by
            // dataSetChanged, take the width and position of their record.
            if (lp.widthFactor == 0.f) {
                ItemInfo ii = infoForChild(child);
                if (ii != null) {
                    lp.widthFactor = ii.widthFactor;
                    lp.position = ii.position;
                }
            }
        }
    }

    private void calculatePageOffsets(int count) {
        for (ItemInfo ii : mItems) {
            // Offsets are recomputed from position 0 each time, so they stay right even after
            // earlier pages change width.
            ii.offset = offsetOf(ii.position);
        }
        mFirstOffset = 0;
        // For example, 5 full-width pages give 4 + 1 − 1 = 4 widths, while 5 half-width pages give
        // 2 + 0.5 − 1 = 1.5, so the last page ends at the right edge.
        mLastOffset = count == 0 ? 0 : offsetOf(count - 1) + mAdapter.getPageWidth(count - 1) - 1;
    }

    private float offsetOf(int position) {
        float offset = 0;
        for (int i = 0; i < position; i++) {
            // Sums the widths of all earlier pages, asking the adapter for each one, so the cost
            // grows with the position.
            offset += mAdapter.getPageWidth(i);
        }
        return offset;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (ii.object != null && mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    /** The page under the left edge of the scroll position. */
    private ItemInfo infoForCurrentScrollPosition() {
        int width = getClientWidth();
        // The scroll in pager widths; for example, scrollX 1500 at width 1000 is 1.5, which falls
        // in page 1 (offset 1, width 1).
        float scrollOffset = width > 0 ? (float) getScrollX() / width : 0;
        ItemInfo info = new ItemInfo();
        int count = mAdapter.getCount();
        float offset = 0;
        for (int pos = 0; pos < count; pos++) {
            float widthFactor = mAdapter.getPageWidth(pos);
            info.position = pos;
            info.offset = offset;
            info.widthFactor = widthFactor;
            // Stops at the first page whose right edge is past the scroll point; if there is none,
            // the last page is returned.
            if (scrollOffset < offset + widthFactor) {
                break;
            }
            offset += widthFactor;
        }
        return info;
    }

    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    private boolean pageScrolled(int xpos) {
        if (mItems.size() == 0) {
            // With no pages, listeners hear position 0 once layout has happened.
            if (!mFirstLayout) {
                onPageScrolled(0, 0, 0);
            }
            return false;
        }
        ItemInfo ii = infoForCurrentScrollPosition();
        int width = Math.max(1, getClientWidth());
        // The fraction of the page scrolled past its left edge; for example, 1.5 widths on page 1
        // gives (1.5 − 1) / 1 = 0.5, which is 500 px at width 1000.
        float pageOffset = (((float) xpos / width) - ii.offset) / ii.widthFactor;
        onPageScrolled(ii.position, pageOffset, (int) (pageOffset * width));
        return true;
    }

    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, offset, offsetPixels);
        }
        for (OnPageChangeListener listener : new ArrayList<>(mOnPageChangeListeners)) {
            listener.onPageScrolled(position, offset, offsetPixels);
        }
        if (mPageTransformer != null && getClientWidth() > 0) {
            int scrollX = getScrollX();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each child's place relative to the scroll in client widths; for example, left
                // 2000, scrollX 2500 and width 1000 give −0.5.
                float transformPos = (float) (child.getLeft() - scrollX) / getClientWidth();
                mPageTransformer.transformPage(child, transformPos);
            }
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Any other kind of layout params is replaced by the pager's own.
        if (!checkLayoutParams(params)) {
            params = generateLayoutParams(params);
        }
        // During onMeasure's populate a plain addView would request another layout, so the child
        // is added in layout and measured in onLayout instead.
        if (mInLayout) {
            ((LayoutParams) params).needsMeasure = true;
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After attaching again, the next layout jumps to the current item.
        mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending end-of-scroll run and stops the scroller, so nothing moves the pages
        // while detached.
        removeCallbacks(mEndScrollRunnable);
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidthSize = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childHeightSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        mInLayout = true;
        // Pages are created or destroyed before the loop below measures the children, so the pages
        // measured match the current window.
        populate();
        mInLayout = false;
        int heightSpec = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // A page whose width factor is not yet known is measured at full width.
                float widthFactor = lp.widthFactor > 0 ? lp.widthFactor : 1f;
                child.measure(MeasureSpec.makeMeasureSpec((int) (childWidthSize * widthFactor),
                        MeasureSpec.EXACTLY), heightSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change after the first layout keeps the current page in place; for example,
        // offset 2 at a new width of 800 scrolls to 1600.
        if (w != oldw && !mFirstLayout) {
            completeScroll(false);
            ItemInfo ii = infoForPosition(mCurItem);
            float offset = ii == null ? 0 : Math.min(ii.offset, mLastOffset);
            scrollTo((int) (offset * getClientWidth()), getScrollY());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childWidth = r - l - getPaddingLeft() - getPaddingRight();
        int childHeight = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (child.getVisibility() == GONE || ii == null) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.needsMeasure) {
                lp.needsMeasure = false;
                child.measure(MeasureSpec.makeMeasureSpec((int) (childWidth * ii.widthFactor), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
            // The left edge comes from the page's offset; for example, offset 2 at client width
            // 1000 with no padding gives x = 2000.
            int childLeft = getPaddingLeft() + (int) (childWidth * ii.offset);
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        // The first layout jumps to the recorded item without reporting a selection.
        if (mFirstLayout) {
            scrollToItem(mCurItem, false, 0, 0, false);
        }
        mFirstLayout = false;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mAdapter == null) {
            return false;
        }
        int width = getClientWidth();
        int scrollX = getScrollX();
        if (direction < 0) {
            // Can scroll left while past the first limit, and right while short of the last.
            return scrollX > (int) (width * mFirstOffset);
        } else if (direction > 0) {
            return scrollX < (int) (width * mLastOffset);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // The end of a gesture resets touch state, and the up or cancel stays with the children.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            resetTouch();
            return false;
        }
        // After the down, a decision already made is kept: a drag is taken over and a vertical
        // gesture is left alone.
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                float x = ev.getX(pointerIndex);
                float dx = x - mLastMotionX;
                float xDiff = Math.abs(dx);
                float yDiff = Math.abs(ev.getY(pointerIndex) - mInitialMotionY);
                // Needs horizontal travel past the slop and more than twice the vertical travel.
                // For example, with slop 16, dx 30 and dy 10 start a drag; with dy 20 no drag
                // starts and the gesture is given up as vertical.
                if (xDiff > mTouchSlop && xDiff * 0.5f > yDiff) {
                    // The drag starts one slop past the down point in the direction of the move,
                    // so the pages move only by the travel beyond the slop.
                    startDrag(dx > 0 ? mInitialMotionX + mTouchSlop : mInitialMotionX - mTouchSlop);
                } else if (yDiff > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                if (mIsBeingDragged) {
                    performDrag(x);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = mInitialMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                mIsUnableToDrag = false;
                // Brings the scroller up to date so that its current and final positions can be
                // compared.
                mScroller.computeScrollOffset();
                // Only a settle with more than the slop still to go is caught; a nearly finished
                // one is completed instead.
                if (mScrollState == SCROLL_STATE_SETTLING
                        && Math.abs(mScroller.getFinalX() - mScroller.getCurrX()) > mTouchSlop) {
                    // Catches a settling page under the finger.
                    mScroller.abortAnimation();
                    mPopulatePending = false;
                    populate();
                    startDrag(mLastMotionX);
                } else {
                    completeScroll(false);
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            default:
                break;
        }
        // Velocity is tracked from the down on, so a drag taken over here already has its history.
        trackVelocity(ev);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without pages the touch is declined.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch that lands on the pager directly stops any settle where it is and
                // repopulates at once.
                mScroller.abortAnimation();
                mPopulatePending = false;
                populate();
                mLastMotionX = mInitialMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    // Touch state is reset when the tracked pointer cannot be found.
                    resetTouch();
                    break;
                }
                float x = ev.getX(pointerIndex);
                if (!mIsBeingDragged) {
                    float xDiff = Math.abs(x - mLastMotionX);
                    float yDiff = Math.abs(ev.getY(pointerIndex) - mInitialMotionY);
                    // Here a drag needs only more horizontal than vertical travel past the slop, a
                    // looser test than interception uses.
                    if (xDiff > mTouchSlop && xDiff > yDiff) {
                        startDrag(x - mInitialMotionX > 0 ? mInitialMotionX + mTouchSlop
                                : mInitialMotionX - mTouchSlop);
                    }
                }
                if (mIsBeingDragged) {
                    performDrag(x);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    // Release velocity of the tracked pointer in pixels per second, capped at the
                    // system maximum; positive means the finger moved right.
                    int initialVelocity = (int) mVelocityTracker.getXVelocity(mActivePointerId);
                    // Holds populate back until the settle completes, so the pages around the old
                    // item stay while it runs.
                    mPopulatePending = true;
                    ItemInfo ii = infoForCurrentScrollPosition();
                    // How far the scroll stands into the page under the left edge; for example,
                    // 0.3 when 30% of that page has scrolled off.
                    float pageOffset = (((float) getScrollX() / Math.max(1, getClientWidth())) - ii.offset)
                            / ii.widthFactor;
                    int pointerIndex = Math.max(0, ev.findPointerIndex(mActivePointerId));
                    int totalDelta = (int) (ev.getX(pointerIndex) - mInitialMotionX);
                    int nextPage = determineTargetPage(ii.position, pageOffset, initialVelocity, totalDelta);
                    // always is true, so a release back onto the current page still settles there.
                    setCurrentItemInternal(nextPage, true, true, initialVelocity, 0);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // A cancelled drag settles back on the current item.
                    scrollToItem(mCurItem, true, 0, 0, false);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                // A new finger takes over the drag from its own position.
                mLastMotionX = ev.getX(index);
                mActivePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                // After a finger lifts, motion resumes from the tracked pointer's position, so the
                // pages do not jump.
                mLastMotionX = ev.getX(Math.max(0, ev.findPointerIndex(mActivePointerId)));
                break;
            default:
                break;
        }
        return true;
    }

    private void startDrag(float lastMotionX) {
        mIsBeingDragged = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
        mLastMotionX = lastMotionX;
    }

    private void performDrag(float x) {
        float deltaX = mLastMotionX - x;
        mLastMotionX = x;
        float width = getClientWidth();
        float scrollX = getScrollX() + deltaX;
        // Clamped to the scroll limits, so a drag stops at the first and last pages instead of
        // overscrolling.
        scrollX = Math.max(width * mFirstOffset, Math.min(scrollX, width * mLastOffset));
        // Carries the fraction dropped by the int cast into the next delta, so slow drags do not
        // lose pixels.
        mLastMotionX += scrollX - (int) scrollX;
        scrollTo((int) scrollX, getScrollY());
        // Listeners and the transformer follow the finger.
        pageScrolled((int) scrollX);
    }

    private int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaX) {
        int targetPage;
        // A fling, meaning enough travel and enough speed, goes by direction. Positive velocity
        // (finger moving right) keeps the page under the left edge, which is the previous page;
        // negative velocity takes the next one.
        if (Math.abs(deltaX) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            targetPage = velocity > 0 ? currentPage : currentPage + 1;
        } else {
            // Otherwise the position is rounded with a bias. For example, from page 2, a scroll to
            // 2.6 widths selects 3 while 2.5 stays on 2; a scroll back to 1.3 selects 1 while 1.6
            // returns to 2.
            float truncator = currentPage >= mCurItem ? 0.4f : 0.6f;
            targetPage = currentPage + (int) (pageOffset + truncator);
        }
        // Kept within the instantiated pages, so a release never targets a page that has no view
        // yet.
        if (mItems.size() > 0) {
            targetPage = Math.max(mItems.get(0).position,
                    Math.min(targetPage, mItems.get(mItems.size() - 1).position));
        }
        return targetPage;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        if (ev.getPointerId(pointerIndex) == mActivePointerId) {
            // The remaining finger takes over: index 1 if the lifted one was 0, otherwise 0. The
            // tracker is cleared so that old motion does not skew the release velocity.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = ev.getX(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void resetTouch() {
        // Ends the touch state of the gesture and releases the tracker; the scroll state is left
        // to any settle that follows.
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        mActivePointerId = INVALID_POINTER;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Each foreign params object is replaced by default ones, and its values are dropped.
        return generateDefaultLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only the pager's own LayoutParams are accepted as they are.
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
