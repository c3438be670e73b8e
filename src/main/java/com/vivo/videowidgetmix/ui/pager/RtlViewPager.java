/*
 * A ViewPager that keeps page indices in logical order for callers while reversing them internally
 * when the layout is right-to-left. setAdapter wraps the caller's adapter in RtlPagerAdapter,
 * which maps each position with count - position - 1. The current-item methods and the wrapped
 * page-change listeners apply the same mapping, so callers never see reversed indices. isRtl
 * decides the direction from the forced type or from the last direction received or restored. That
 * direction is saved with instance state. init also attaches an OverScrollHandler.
 */
package com.vivo.videowidgetmix.ui.pager;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.common.VideoWidgetLog;

import com.vivo.videowidgetmix.ui.viewpager.PagerAdapter;
import com.vivo.videowidgetmix.ui.viewpager.ViewPager;

import java.util.HashMap;

/**
 * 功能描述
 *
 * function：对ViewPager增加Rtl适配
 */
public class RtlViewPager extends ViewPager{
    private static final String TAG = "Doubletimezoneclock.RtlViewPager";

    /**
     * Maps each caller listener to the wrapper actually registered with the base class, so removal
     * can find it. Adding the same listener twice replaces the entry, and only the newer wrapper
     * is kept here.
     */
    private final HashMap<OnPageChangeListener, RtlPageChangeListener> mPageChangeListeners = new HashMap<>();
    /**
     * 0 is View.LAYOUT_DIRECTION_LTR, so the pager starts left-to-right until
     * onRtlPropertiesChanged or a restore changes it.
     */
    private int mLayoutDirection = 0;
    RtlViewPager.LayoutDirection mLayoutDirectionType = LayoutDirection.AUTO;

    protected RtlViewPager.RtlPagerCallback mRtlViewPagerCallBack;
    private OverScrollHandler mLRBounceEffectHelper;

    public RtlViewPager(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RtlViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * If setting the 600 ms scroll duration throws, the error is logged and init goes on, so the
     * over-scroll handler is still attached.
     */
    private void init(Context context) {
        try {
            mScroller.setScrollDuration(600);
        } catch (Exception e) {
            VideoWidgetLog.logError(TAG, "init Exception e = " + e.getMessage());
        }
        mLRBounceEffectHelper = new OverScrollHandler();
        mLRBounceEffectHelper.attachViewPager(this);
    }

    /**
     * ALWAYS_RTL and ALWAYS_LTR override the view's direction. AUTO follows mLayoutDirection.
     */
    private boolean isRtl() {
        if (mLayoutDirectionType == LayoutDirection.ALWAYS_RTL) {
            return true;
        } else if (mLayoutDirectionType == LayoutDirection.ALWAYS_LTR) {
            return false;
        }
        return (mLayoutDirection == LAYOUT_DIRECTION_RTL);
    }

    @Override
    public void addOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        RtlPageChangeListener decorated = new RtlPageChangeListener(listener);
        mPageChangeListeners.put(listener, decorated);
        super.addOnPageChangeListener(decorated);
    }

    @Override
    public void clearOnPageChangeListeners() {
        super.clearOnPageChangeListeners();
        mPageChangeListeners.clear();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If the base class throws while dispatching, the event is reported as not handled instead
        // of propagating.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        RtlViewPager.RtlPagerAdapter adapter = (RtlViewPager.RtlPagerAdapter) super.getAdapter();
        return adapter == null ? null : adapter.getWrappedAdapter();
    }

    /**
     * Converts the internal index back to a logical one. With 5 pages in RTL, internal 0 returns
     * 4.
     */
    @Override
    public int getCurrentItem() {
        int position = super.getCurrentItem();
        PagerAdapter adapter = super.getAdapter();
        if ((adapter != null) && isRtl()) {
            return adapter.getCount() - position - 1;
        } else {
            return position;
        }
    }

    public RtlViewPager.RtlPagerCallback getRtlViewPagerCallBack() {
        return null;
    }

    /**
     * When the height is unconstrained, each child is measured with unbounded height and the
     * tallest one becomes the exact height. With no children the height is 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) {
                    height = h;
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fields are written superState first, then layoutDirection. The Parcel constructor must read
     * them in that same order.
     */
    public static class SavedState implements Parcelable {

        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public SavedState createFromParcel(final Parcel source, final ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        private final Parcelable superState;
        private final int layoutDirection;

        private SavedState(final Parcelable superState, final int layoutDirection) {
            this.superState = superState;
            this.layoutDirection = layoutDirection;
        }

        private SavedState(final Parcel source, final ClassLoader loader) {
            // Uses this class's loader when the creator is called without one.
            this.superState = source.readParcelable(loader == null ? getClass().getClassLoader() : loader);
            this.layoutDirection = source.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeParcelable(this.superState, flags);
            dest.writeInt(this.layoutDirection);
        }

    }

    /**
     * State not created by this class goes to the base class unchanged.
     */
    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if (!(state instanceof RtlViewPager.SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final RtlViewPager.SavedState savedState = (RtlViewPager.SavedState) state;
        mLayoutDirection = savedState.layoutDirection;
        super.onRestoreInstanceState(savedState.superState);
    }

    /**
     * Any value other than RTL is treated as LTR, and an unchanged direction returns early. The
     * logical current item is read before mLayoutDirection changes, because getCurrentItem maps
     * with the old direction. The adapter is then refreshed and the item re-set under the new one.
     * For example, with 5 pages, logical item 1 is internal 1 in LTR and becomes internal 3 after
     * the switch to RTL.
     */
    @Override
    public void onRtlPropertiesChanged(final int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        final int direction = (layoutDirection == LAYOUT_DIRECTION_RTL) ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR;
        if (direction == mLayoutDirection) {
            return;
        }
        final PagerAdapter adapter = super.getAdapter();
        final int currentItem = (adapter != null) ? this.getCurrentItem() : 0;
        mLayoutDirection = direction;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            setCurrentItem(currentItem);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, mLayoutDirection);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A listener that was never added, or was set with setOnPageChangeListener, is not in the map
     * and is ignored.
     */
    @Override
    public void removeOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        final RtlPageChangeListener decorated = mPageChangeListeners.remove(listener);
        if (decorated != null) {
            super.removeOnPageChangeListener(decorated);
        }
    }

    /**
     * A null adapter is passed through as null. setCurrentItem(0) goes through the override, so in
     * RTL the pager opens on the last internal page, which is logical page 0.
     */
    @Override
    public void setAdapter(final PagerAdapter adapter) {
        final RtlPagerAdapter adp = (adapter != null) ? new RtlPagerAdapter(adapter) : null;
        super.setAdapter(adp);
        setCurrentItem(0);
    }

    /**
     * With 5 pages in RTL, position 1 becomes internal 3.
     */
    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        PagerAdapter adapter = super.getAdapter();
        if ((adapter != null) && isRtl()) {
            position = adapter.getCount() - position - 1;
        }
        super.setCurrentItem(position, smoothScroll);
    }

    /**
     * Maps the position only on the smooth path. The non-smooth path relies on setCurrentItem to
     * do the mapping, so neither path maps twice.
     */
    public void setCurrentItemWithDuration(int position, int duration, boolean smoothScroll) {
        if (smoothScroll) {
            PagerAdapter adapter = super.getAdapter();
            if ((adapter != null) && isRtl()) {
                position = adapter.getCount() - position - 1;
            }
            super.setCurrentItemWithDuration(position, smoothScroll, duration);
        } else {
            setCurrentItem(position, smoothScroll);
        }
    }

    /**
     * Does not refresh the adapter or move the current page. The new type applies from the next
     * call that checks isRtl.
     */
    public void setDirectionType(LayoutDirection directionType) {
        mLayoutDirectionType = directionType;
    }

    /**
     * This wrapper is not stored in mPageChangeListeners.
     */
    @Override
    @Deprecated
    public void setOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        super.setOnPageChangeListener(new RtlPageChangeListener(listener));
    }

    /**
     * See TouchHandler for how its return value is used.
     */
    public void setOnTouchHandler(TouchHandler touchHandler) {
        setOnTouchListener(touchHandler);
    }

    public void setRtlViewPagerCallBack(RtlPagerCallback mRtlViewPagerCallBack) {
    }

    @Override
    public void setCurrentItem(int position) {
        PagerAdapter adapter = super.getAdapter();
        if ((adapter != null) && isRtl()) {
            position = adapter.getCount() - position - 1;
        }
        super.setCurrentItem(position);
    }

    /**
     * Inner class, not static, because it reads the pager's adapter, width and direction on each
     * callback.
     */
    private class RtlPageChangeListener implements OnPageChangeListener {

        private final OnPageChangeListener listener;

        RtlPageChangeListener(final OnPageChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // A non-zero state means a scroll is under way. On API 29 and lower, each child's
            // layer type is cleared before the caller is told.
            if (state != 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = getChildAt(i);
                    view.setLayerType(LAYER_TYPE_NONE, null);
                }
            }
            listener.onPageScrollStateChanged(state);
        }

        /**
         * In RTL the base class reports the internal page on the left. This code turns that into
         * the logical page and its offset toward the next logical page. Trace with width 1000, all
         * page widths 1.0, 5 pages, internal position 3 and 250 pixels. offsetPixels starts at
         * 250, so the loop moves to position 4 with -750. The position maps to 0, and the result
         * is an offset of 0.75 and 750 pixels. With 0 pixels, internal 3 simply maps to logical 1
         * with offset 0.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int width = getWidth();
            final PagerAdapter adapter = RtlViewPager.super.getAdapter();

            if ((RtlViewPager.this.isRtl()) && (adapter != null)) {
                final int count = adapter.getCount();
                int offsetPixels = (int) ((1.0f - adapter.getPageWidth(position)) * width) + positionOffsetPixels;
                while (position < count && offsetPixels > 0) {
                    position++;
                    offsetPixels -= (int) (adapter.getPageWidth(position) * width);
                }

                position = count - position - 1;

                offsetPixels = -offsetPixels;
                positionOffset = offsetPixels / (adapter.getPageWidth(position) * width);
                positionOffsetPixels = offsetPixels;
            }

            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int newPosition) {
            PagerAdapter adapter = RtlViewPager.super.getAdapter();
            int reversePosition = ((RtlViewPager.this.isRtl()) && (adapter != null)) ?
                    adapter.getCount() - newPosition - 1 : newPosition;
            listener.onPageSelected(reversePosition);
        }
    }

    /**
     * Reverses the positions the base ViewPager passes in before they reach the caller's adapter.
     * getCount is not mapped.
     */
    private class RtlPagerAdapter extends PagerAdapterWrapper {

        RtlPagerAdapter(@NonNull PagerAdapter wrappedAdapter) {
            super(wrappedAdapter);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup viewGroup, int position, @NonNull Object object) {
            super.destroyItem(viewGroup, RtlViewPager.this.isRtl() ? getCount() - position - 1 : position, object);
        }

        @Override
        public void destroyItemCompat(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.destroyItemCompat(container, RtlViewPager.this.isRtl() ? getCount() - position - 1 : position, object);
        }

        @Override
        @Deprecated
        public void destroyItemLegacy(@NonNull View container, int position, @NonNull Object object) {
            super.destroyItemLegacy(container, RtlViewPager.this.isRtl() ? getCount() - position - 1 : position, object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int position = super.getItemPosition(object);
            // In RTL, both -1 and -2 come back as -2, and any other result is reversed. For
            // example, 0 of 5 becomes 4.
            return RtlViewPager.this.isRtl() ? (position == -1 || position == -2) ? -2 : getCount() - position - 1 : position;
        }

        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(RtlViewPager.this.isRtl() ? getCount() - position - 1 : position);
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            return super.instantiateItem(container, RtlViewPager.this.isRtl() ? getCount() - position - 1 : position);
        }
    }

    /**
     * This defines the layout direction specially for this view pager.
     */
    public enum LayoutDirection {
        /**
         * AUTO follows the direction last passed to onRtlPropertiesChanged or restored from saved
         * state.
         */
        AUTO,
        // Always uses RTL layout.
        ALWAYS_RTL,
        // Always uses LTR layout.
        ALWAYS_LTR,
    }

    public interface RtlPagerCallback {}

    /**
     * Subclasses implement handleTouch. Returning true from it consumes the event, so the pager's
     * own onTouchEvent is not called for it.
     */
    public abstract static class TouchHandler implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(v, event);
        }

        public abstract boolean handleTouch(View v, MotionEvent event);
    }
}
