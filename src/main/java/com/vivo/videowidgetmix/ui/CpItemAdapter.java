/*
 * Pager adapter that turns a list of CardItemBean into CardItemLayout pages. updateList swaps in
 * new cards and a card type, and instantiateItem inflates one layout per position and fills it
 * with that card and the current type. Each page view is its own key object, so destroyItem and
 * isViewFromObject work on the view itself. The object last passed to destroyItemCompat is kept
 * and handed back by getPrimaryItem.
 */
package com.vivo.videowidgetmix.ui;

import app.common.VideoWidgetLog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.ui.viewpager.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * CardItemLayout适配器
 */
class CpItemAdapter extends PagerAdapter {

    // 存放卡片信息
    private List<CardItemBean> items = new ArrayList<>();
    // 卡片类型
    private int cardType;
    // 当前主项
    private Object primaryItem;

    private Context context;

    public CpItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * 打印卡片数据
     * @param items 卡片信息
     */
    private void dumpCardItems(List<CardItemBean> items) {
        // A null or empty list logs one line instead of one line per card.
        if (items == null || items.size() == 0) {
            VideoWidgetLog.logDebug("CpItemAdapter", "dumpCardItems null or size 0");
        } else {
            for (CardItemBean item : items) {
                VideoWidgetLog.logDebug("CpItemAdapter", "dumpCardItems bean = " + item.toString());
            }
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the CardItemLayout returned by instantiateItem, so the cast to View holds.
        container.removeView((View) object);
        VideoWidgetLog.logDebug("CpItemAdapter", "destroyItem: pos = " + position + " hashcode = " + this.hashCode());
    }

    @Override
    public int getCount() {
        // Null-guarded, so a pager asking before any update sees zero pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return -2;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Returns null when there are no cards at all.
        if (items == null || items.size() == 0 || position > items.size()) {
            return null;
        }
        CardItemBean cardBean = items.get(position);
        // 加载CardItemLayout
        CardItemLayout child = (CardItemLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.card_pager_item, container, false);
        // Uses the cardType stored by the latest updateList, so that call must come before pages
        // are built for the new data.
        child.fillViewData(cardBean, position, cardType);
        // The view goes into the container and is returned as its own key, which matches the
        // identity check in isViewFromObject.
        container.addView(child);
        return child;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItemCompat(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItemCompat(container, position, object);
        // Keeps the last object passed through destroyItemCompat; getPrimaryItem returns it.
        primaryItem = object;
    }

    public Object getPrimaryItem() {
        return primaryItem;
    }

    /**
     * 更新数据
     * @param updateItems 卡片信息
     * @param cardType 卡片种类
     */
    public void updateList(List<CardItemBean> updateItems, int cardType) {
        this.cardType = cardType;
        // Logging runs before the null check, so a null update is logged too.
        dumpCardItems(updateItems);
        if (updateItems == null || updateItems.size() == 0) {
            // A null or empty update replaces the list with a new empty one rather than clearing
            // it.
            items = new ArrayList<>();
        } else {
            VideoWidgetLog.logDebug("CpItemAdapter", "updateList list size = " + updateItems.size());
            // Clearing and then calling addAll copies the element references into the adapter's
            // own list, so later structural changes to updateItems do not alter the pages.
            items.clear();
            // 更新卡片信息列表
            items.addAll(updateItems);
        }
    }
}
