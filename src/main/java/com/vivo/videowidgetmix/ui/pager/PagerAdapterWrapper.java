/*
 * Wraps another PagerAdapter and forwards every adapter call to it unchanged. Subclasses can
 * override single calls to alter arguments. The constructor registers an AdapterObserver on the
 * wrapped adapter. A change reported there is re-sent through this wrapper's base
 * notifyDataSetChanged. Observers added through registerDataSetObserver go straight to the wrapped
 * adapter, so they hear its changes directly.
 */
package com.vivo.videowidgetmix.ui.pager;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.vivo.videowidgetmix.ui.viewpager.PagerAdapter;

/**
 * 功能描述
 *
 * function：自定义Adapter
 */
public class PagerAdapterWrapper extends PagerAdapter {
    /**
     * Set once in the constructor. Every delegating method reads it, so it must not be null.
     */
    private final PagerAdapter wrappedAdapter;

    PagerAdapterWrapper(@NonNull final PagerAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        // The observer lets a change in the wrapped adapter also reach anything listening on this
        // wrapper's base-class notification path.
        this.wrappedAdapter.registerDataSetObserver(new AdapterObserver(this));
    }

    /**
     * Calls the base implementation on purpose. The overridden notifyDataSetChanged would forward
     * to the wrapped adapter again, which fires AdapterObserver again and recurses.
     */
    private void notifyWrappedDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
        this.wrappedAdapter.destroyItem(container, position, object);
    }

    @Deprecated
    @Override
    public void startUpdateLegacy(@NonNull final View container) {
        this.wrappedAdapter.startUpdateLegacy(container);
    }

    @Override
    public void startUpdate(@NonNull final ViewGroup container) {
        this.wrappedAdapter.startUpdate(container);
    }

    @Override
    public int getCount() {
        return this.wrappedAdapter.getCount();
    }

    @Override
    public int getItemPosition(@NonNull final Object object) {
        return this.wrappedAdapter.getItemPosition(object);
    }

    @Override
    public float getPageWidth(final int position) {
        return this.wrappedAdapter.getPageWidth(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        return this.wrappedAdapter.instantiateItem(container, position);
    }

    @Override
    public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
        return this.wrappedAdapter.isViewFromObject(view, object);
    }

    /**
     * Only tells the wrapped adapter. Its observers, including AdapterObserver, then bring the
     * change back to this wrapper through notifyWrappedDataSetChanged.
     */
    @Override
    public void notifyDataSetChanged() {
        this.wrappedAdapter.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(@NonNull final DataSetObserver observer) {
        this.wrappedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        this.wrappedAdapter.restoreState(state, loader);
    }

    @Override
    public Parcelable saveState() {
        return this.wrappedAdapter.saveState();
    }

    @Deprecated
    @Override
    public void destroyItemLegacy(@NonNull final View container, final int position, @NonNull final Object object) {
        this.wrappedAdapter.destroyItemLegacy(container, position, object);
    }

    @Override
    public void destroyItemCompat(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
        this.wrappedAdapter.destroyItemCompat(container, position, object);
    }

    @Deprecated
    @Override
    public void finishUpdateLegacy(@NonNull final View container) {
        this.wrappedAdapter.finishUpdateLegacy(container);
    }

    @Override
    public void finishUpdate(@NonNull final ViewGroup container) {
        this.wrappedAdapter.finishUpdate(container);
    }

    /**
     * Package-private. RtlViewPager.getAdapter uses it to hand callers their own adapter instead
     * of the wrapper.
     */
    PagerAdapter getWrappedAdapter() {
        return this.wrappedAdapter;
    }

    /**
     * Static nested class that holds the wrapper in an explicit field.
     */
    private static class AdapterObserver extends DataSetObserver {
        final PagerAdapterWrapper owner;

        private AdapterObserver(final PagerAdapterWrapper owner) {
            this.owner = owner;
        }

        @Override
        public void onChanged() {
            if (this.owner != null) {
                this.owner.notifyWrappedDataSetChanged();
            }
        }

        /**
         * Invalidation is handled the same as a change.
         */
        @Override
        public void onInvalidated() {
            this.onChanged();
        }
    }
}
