package com.vivo.videowidgetmix.ui;

import app.common.VideoWidgetLog;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.data.CardItemBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The widget's content (single_video_container in video_widget): the WorkSpace with its icon
 * column and page dots. It takes the updates that VideoWidgetUpdater sends through RemoteViews and
 * hands them on to the WorkSpace, the indicators and the drag layer's refresh icon; it also holds
 * the accessibility text of the card on screen and the blind box's opening animation.
 */
@RemoteViews.RemoteView
public class ContentSwitchContainer extends FrameLayout {
    private static final String TAG = "ContentSwitchContainer";
    private WorkSpace mWorkSpace;
    private WorkSpacePageIndicator mWorkSpacePageIndicator;
    /** cpId to [app name, icon drawable name], as the updater sends it. */
    private Map<Integer, List<String>> mPkgAndDrawableMap = new HashMap<>();
    private ValueAnimator mOpenBoxAnim;

    public ContentSwitchContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mWorkSpace = findViewById(R.id.workspace_id);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof WorkSpacePageIndicator) {
                mWorkSpacePageIndicator = (WorkSpacePageIndicator) getChildAt(i);
            }
        }
    }

    public Map<Integer, List<String>> getPkgAndDrawbleMap() {
        return mPkgAndDrawableMap;
    }

    /** The cards of each partner app in the given order, each widget on its stored card. */
    @RemotableViewMethod
    @SuppressWarnings("unchecked")
    public void onUpdateVideoWidget(Bundle bundle) {
        readAppBeans(bundle);
        ArrayList<Integer> order = bundle.getIntegerArrayList("update_widget_order");
        HashMap<Integer, List<CardItemBean>> detail =
                (HashMap<Integer, List<CardItemBean>>) bundle.getSerializable("update_widget_detail");
        HashMap<Integer, List<Integer>> show =
                (HashMap<Integer, List<Integer>>) bundle.getSerializable("update_widget_show");
        VideoWidgetLog.logDebug(TAG, "onUpdateVideoWidget: order = " + order);
        if (order.size() < 2) {
            clearIcons();
        }
        // The new pages are a page change even when the same page number stays on screen.
        mWorkSpace.resetLastPage();
        mWorkSpace.updateVideoWidget(order, detail, show, bundle.getInt("update_widget_id"));
        afterUpdate(bundle);
    }

    @RemotableViewMethod
    public void onShowEmptyWidget(Bundle bundle) {
        readAppBeans(bundle);
        clearIcons();
        mWorkSpace.showEmptyWidget(bundle.getInt("update_widget_id"));
        mWorkSpace.showOrHideRefreshIcon();
        afterUpdate(bundle);
    }

    /** The answer to a manual refresh that changed nothing: the refresh icon stops. */
    @RemotableViewMethod
    public void onOnlyStopRefresh(Bundle bundle) {
        stopManualRefresh();
    }

    private void readAppBeans(Bundle bundle) {
        Serializable beans = bundle.getSerializable("update_widget_app_beans");
        if (beans instanceof Map) {
            mPkgAndDrawableMap = (Map<Integer, List<String>>) beans;
        }
    }

    private void afterUpdate(Bundle bundle) {
        // After a draw-again click the closed box card on screen opens itself (the drag layer's
        // autoPlayLottieAnim runs only after that click).
        mWorkSpace.showOrHideExtractView(true);
        if (bundle.getBoolean("update_widget_by_manual")) {
            stopManualRefresh();
        }
    }

    private void stopManualRefresh() {
        if (getParent() instanceof DragLayerForWidget) {
            ((DragLayerForWidget) getParent()).stopManualRefresh(mWorkSpace.isNeedHideRefreshIcon());
        }
    }

    /** The icon column shows two apps or more; with fewer its icons go. */
    private void clearIcons() {
        if (mWorkSpacePageIndicator != null) {
            mWorkSpacePageIndicator.setIconList(new ArrayList<>(), -1, false);
        }
    }

    public void setCardDescription(CardItemBean bean, int card, int cardCount, int page, int pageCount) {
        setContentDescription(getResources().getString(R.string.widget_card_description, titleOf(bean),
                card, cardCount, page, pageCount));
    }

    /** After a horizontal move: the new card is described and announced. */
    public void setRtlDescription(int card, int cardCount, CardItemBean bean, int page, int pageCount) {
        setCardDescription(bean, card, cardCount, page, pageCount);
        announceForAccessibility(getContentDescription());
    }

    /** After a vertical move: the new app page is described and announced. */
    public void setVerticalDescription(CardItemBean bean, int page, int pageCount, int card) {
        setContentDescription(getResources().getString(R.string.widget_page_description, titleOf(bean),
                page, pageCount, card));
        announceForAccessibility(getContentDescription());
    }

    private static String titleOf(CardItemBean bean) {
        return bean == null || bean.getVideoTitle() == null ? "" : bean.getVideoTitle();
    }

    /** The blind box's opening animation: the cards pulse once, or until the next call when repeating. */
    public void createLottieAnim(boolean repeat) {
        if (mOpenBoxAnim != null) {
            mOpenBoxAnim.cancel();
        }
        mOpenBoxAnim = ObjectAnimator.ofPropertyValuesHolder(mWorkSpace,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f, 1f));
        mOpenBoxAnim.setDuration(600);
        mOpenBoxAnim.setRepeatCount(repeat ? ValueAnimator.INFINITE : 0);
        mOpenBoxAnim.start();
    }
}
