package com.vivo.videowidgetmix.ui.viewpager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 基础适配器，为ViewPager提供页面。
 */
public abstract class PagerAdapter {

  /**
   * Public observers live here. The pager's own observer has a separate single slot.
   */
  private final DataSetObservable dataSetObservable =
      new DataSetObservable();
  private DataSetObserver viewPagerObserver;

  /**
   * 返回可用的不同条目的数量。
   *
   * @return The number of available entries.
   */
  public abstract int getCount();

  /**
   * 为给定位置创建页面。
   *
   * @param container The containing View in which the page will be shown.
   * @param position The page position to be instantiated.
   * @return 返回表示新页面的对象。
   */
  @NonNull
  public abstract Object instantiateItem(@NonNull ViewGroup container, int position);

  /**
   * 销毁给定位置的页面。
   *
   * @param container The containing View from which the page will be removed.
   * @param position The page position to be removed.
   * @param object The same object that was returned by {@link #instantiateItem(ViewGroup, int)}.
   */
  public abstract void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object);

  /**
   * {@link #destroyItemCompat(ViewGroup, int, Object)}的传统版本，默认不做任何事。
   */
  @Deprecated
  public void destroyItemLegacy(@NonNull View container, int position, @NonNull Object object) {}

  /**
   * 默认调用 {@link #destroyItemLegacy(View, int, Object)}。
   */
  public void destroyItemCompat(@NonNull ViewGroup container, int position, @NonNull Object object) {
    // Forwards to the legacy no-op, so a subclass may override either method.
    destroyItemLegacy(container, position, object);
  }

  /**
   * 识别页面的 {@link View} 是否与特定key相关联。
   *
   * @param view 检查与object的关联
   * @param object {@link #instantiateItem(ViewGroup, int)} 返回的key。
   * @return 如果视图来自特定key，则返回true，否则返回false。
   */
  public abstract boolean isViewFromObject(@NonNull View view, @NonNull Object object);

  /**
   * 保存此适配器的状态。
   *
   * @return Parcelable的状态。可能为空。
   */
  @Nullable
  public Parcelable saveState() {
    // Null means there is nothing to restore.
    return null;
  }

  /**
   * @param state {@link #saveState()}的状态.
   * @param loader 恢复状态时使用的类加载器。
   */
  public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {}

  /**
   * 默认调用 {@link #startUpdateLegacy(View)}。
   *
   * @param container 表示当前所显示页面的ViewPager。
   */
  public void startUpdate(@NonNull ViewGroup container) {
    startUpdateLegacy(container);
  }

  /**
   * 这是{@link #startUpdate(ViewGroup)}的传统版本，默认不做任何事。
   *
   * @param container 表示当前所显示页面的ViewPager容器。
   */
  @Deprecated
  public void startUpdateLegacy(@NonNull View container) {}

  /**
   * 默认调用 {@link #finishUpdateLegacy(View)}。
   *
   * @param container 表示当前所显示页面的ViewPager容器。
   */
  public void finishUpdate(@NonNull ViewGroup container) {
    finishUpdateLegacy(container);
  }

  /**
   * 这是{@link #finishUpdate(ViewGroup)}的传统版本，默认不做任何事。
   *
   * @param container 表示当前所显示页面的ViewPager容器。
   */
  @Deprecated
  public void finishUpdateLegacy(@NonNull View container) {}

  /**
   * 当适配器的数据集发生更改时，调用此方法。
   * 这个方法将通知附加的观察者（例如 ViewPager）数据集已更改。
   */
  public void notifyDataSetChanged() {
    // The pager's observer is notified first, while holding the same lock setViewPagerObserver
    // uses. Public observers are notified after it.
    synchronized (this) {
      if (viewPagerObserver != null) {
        viewPagerObserver.onChanged();
      }
    }
    dataSetObservable.notifyChanged();
  }

  /**
   * Holds one observer and replaces any earlier one; null detaches it.
   */
  void setViewPagerObserver(DataSetObserver observer) {
    synchronized (this) {
      viewPagerObserver = observer;
    }
  }

  /**
   * 返回给定位置页面相对于ViewPager可用宽度的比例，默认为1。
   *
   * @param position 页面位置
   */
  public float getPageWidth(int position) {
    // 1 fills the pager's width; 0.5 fits two pages.
    return 1.f;
  }

  /**
   * 返回条目的新位置。
   *
   * @return 条目的新位置。
   */
  public abstract int getItemPosition(@NonNull Object object);

  public void registerDataSetObserver(@NonNull DataSetObserver observer) {
    dataSetObservable.registerObserver(observer);
  }

}
