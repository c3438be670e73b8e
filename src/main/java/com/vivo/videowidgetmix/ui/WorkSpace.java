/*
 * Shows a widget's content as a vertically paged view in which each page is a CellLayout holding
 * the card list of one cp id. Pages are built from the ordered id list and detail map passed to
 * updateVideoWidget, or replaced by a single placeholder page in showEmptyWidget. After a rebuild
 * or a finished page transition, the view finds sibling views through the parent
 * ContentSwitchContainer to update the round-dot and icon indicators and the card description. It
 * reaches the grandparent DragLayerForWidget to show or hide the refresh icon and the extract
 * panel. onActive and onInactive bracket each visible period: the first may send an exposure
 * report, and the second stores the shown cp id and item type through ShowRecorder.
 */
package com.vivo.videowidgetmix.ui;

import app.common.VideoWidgetLog;
import app.common.WidgetUtil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.PathInterpolator;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.vivo.common.widget.BBKAnimWidgetBase;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.VCodeReportInfoBroadReceiver;
import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.ui.viewpager.RefreshIcon;

import app.mystery.ShowRecorder;
import app.videowidget.WidgetUris;
import resources.ImageResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The annotation lets this view be inflated inside RemoteViews layouts, which accept only custom
 * view classes that carry it.
 */
@RemoteViews.RemoteView
public class WorkSpace extends VerticalPagedView implements BBKAnimWidgetBase {

    private static final String TAG = "WorkSpace";

    /**
     * What-code of the only message LoadListenerHandler reacts to. setLoadImgListener removes any
     * pending copy before sending, so several quick calls collapse into one delivery.
     */
    private static final int LOAD_IMG_LISTENER_MSG_WHAT = 1004;

    private Context mContext;
    private int mWidgetId;
    /**
     * Card lists keyed by cp id, and a page is built only for cp ids whose list is non-empty.
     * Current-card lookups take the cp id from mOrder at the current page index and then read this
     * map.
     */
    private HashMap<Integer, List<CardItemBean>> mDetail;
    /**
     * Cp ids in display order. selectRoundDotImpl, selectPageIconDotImpl and the current-card
     * lookups index it with the current page number.
     */
    private ArrayList<Integer> mOrder;
    private WorkSpacePageIndicator mWorkSpacePageIndicator;
    private RoundPageIndicator mRoundPageIndicator;
    /**
     * Keyed by widget id. An entry with exactly two values is read as the cp id and the item type
     * to open at; an entry of any other length is ignored.
     */
    private HashMap<Integer, List<Integer>> mShow;
    private boolean mIsActive;
    /**
     * Set when a finished transition lands on a page other than mLastPage. onInactive consumes it
     * to decide whether to persist the shown position.
     */
    private boolean mWorkSpaceScrolled;
    /**
     * True while guideScrollAnim runs; dispatchTouchEvent swallows all touches meanwhile.
     */
    private boolean isAnimRunning;
    private ShowRecorder mShowTask;
    private CardItemLayout.LoadImgListener mLoadImgListener;
    private LoadListenerHandler mLoadListenerHandler;
    /**
     * Target cp id and item type taken from mShow. A value of -1 means there is no target, and
     * exposureTargetView then falls back to page 0.
     */
    private int mShowCpId = -1;
    private int mShowItemType = -1;
    /**
     * Page seen at the last finished transition or activation. While it is -1 (at start or after
     * resetLastPage), the next onPageEndTransition counts any page as a change.
     */
    private int mLastPage = -1;
    /**
     * Time of the last exposure report, 0 until the first one. The interval is 5 * 3600 * 1000 =
     * 18,000,000 ms, so the first onActive always reports and later ones report only after five
     * hours have passed.
     */
    private long lastSubmitTime;
    private long mSubmitTimeInterval = 5 * 3600 * 1000;
    /**
     * Found lazily as the grandparent of this view, and only inside showOrHideRefreshIcon. Until
     * that method has run once, the extract panel, the lottie trigger and the manual-refresh touch
     * blocking are all skipped.
     */
    private DragLayerForWidget mDragLayerForWidget;

    public WorkSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
        VideoWidgetLog.logDebug(TAG, "WorkSpace construct:");
        init(context);
    }

    /**
     * The Handler is created on the constructing thread, so its messages run on that thread's
     * looper.
     */
    private void init(Context context) {
        mContext = context;
        mShowTask = new ShowRecorder(context);
        mLoadListenerHandler = new LoadListenerHandler(this);
    }

    /**
     * Resets all data maps to empty before inflating one placeholder page. selectPageRoundDot then
     * takes its no-data branch and describes the default cards.
     */
    public void showEmptyWidget(int widgetId) {
        mWidgetId = widgetId;
        mOrder = new ArrayList<Integer>();
        mDetail = new HashMap<Integer, List<CardItemBean>>();
        mShow = new HashMap<Integer, List<Integer>>();
        removeAllViews();
        CellLayout emptyCL = (CellLayout) LayoutInflater.from(mContext).inflate(R.layout.cell_layout, this, false);
        emptyCL.showEmptyViewPage(mWidgetId);
        addView(emptyCL, getChildCount());
        selectPageRoundDot();
    }

    /**
     * Copies the order and the maps, extracts the target position for widgetId, detaches image
     * listeners from the old cards, rebuilds one CellLayout per non-empty cp list in mOrder order,
     * and finally jumps to the target page. The map copies are shallow, so deleteRecentIfNeed
     * edits the caller's lists in place.
     */
    public void updateVideoWidget(ArrayList<Integer> cpList, HashMap<Integer, List<CardItemBean>> detail,
                                  HashMap<Integer, List<Integer>> show, int widgetId) {
        mOrder = new ArrayList<Integer>(cpList);
        mDetail = new HashMap<Integer, List<CardItemBean>>(detail);
        deleteRecentIfNeed(mDetail);
        mShow = new HashMap<Integer, List<Integer>>(show);
        mShowCpId = -1;
        mShowItemType = -1;
        mWidgetId = widgetId;
        // Example: show = {7: [3, 2]} with widgetId 7 gives mShowCpId 3 and mShowItemType 2. A
        // list of any other length leaves both at -1.
        if (show != null && !show.isEmpty()) {
            List<Integer> list = mShow.get(mWidgetId);
            if (list != null && list.size() == 2) {
                mShowCpId = list.get(0);
                mShowItemType = list.get(1);
            }
        }
        // This must run before removeAllViews, because it walks the current children to reach each
        // card.
        removeAllCardImgListener();
        removeAllViews();
        Iterator<Integer> cpIterator = mOrder.iterator();
        while (cpIterator.hasNext()) {
            int cpId = cpIterator.next();
            List<CardItemBean> cpItem = mDetail.get(cpId);
            if (cpItem != null && cpItem.size() != 0) {
                insertCellLayout(cpItem);
            }
        }

        exposureTargetView();
    }

    /**
     * For each cp list whose first card has item type 0, removes every card of item type 1; lists
     * led by any other type stay unchanged. Example: types [0, 1, 2, 1] become [0, 2]. The removal
     * acts on the list objects stored in the map.
     */
    private void deleteRecentIfNeed(HashMap<Integer, List<CardItemBean>> mDetail) {
        Iterator<Map.Entry<Integer, List<CardItemBean>>> entryIterator = mDetail.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Integer, List<CardItemBean>> entry = entryIterator.next();
            List<CardItemBean> childList = entry.getValue();
            if (childList != null && childList.size() > 0 && childList.get(0) != null && childList.get(0).getItemType() == 0) {
                childList.removeIf(item -> item != null && item.getItemType() == 1);
            }
        }

    }

    /**
     * Appends the page at the end, so pages follow the order of the calls.
     */
    public void insertCellLayout(List<CardItemBean> list) {
        VideoWidgetLog.logDebug(TAG, "insertCellLayout: ");
        CellLayout cellLayout = (CellLayout) LayoutInflater.from(mContext).inflate(R.layout.cell_layout, this, false);
        cellLayout.updateViewPager(list, mWidgetId);
        addView(cellLayout, getChildCount());
    }

    /**
     * Stores the listener and hands it to the current card only when the handler runs. If the
     * listener is set twice before delivery, there is one callback carrying the latest listener.
     * Nothing happens when the handler is null.
     */
    public void setLoadImgListener(CardItemLayout.LoadImgListener l) {
        if (mLoadListenerHandler != null) {
            mLoadImgListener = l;
            if (mLoadListenerHandler.hasMessages(LOAD_IMG_LISTENER_MSG_WHAT)) {
                mLoadListenerHandler.removeMessages(LOAD_IMG_LISTENER_MSG_WHAT);
            }

            mLoadListenerHandler.sendEmptyMessage(LOAD_IMG_LISTENER_MSG_WHAT);
        }
    }

    /**
     * Runs from LoadListenerHandler. It reports through onBeanNull when no page is current, or
     * when the page has no current card, passing the reason text the page wrote into the buffer.
     * Otherwise it attaches the listener to that card.
     */
    private void loadImgCallback() {
        if (mLoadImgListener == null) {
            VideoWidgetLog.logError(TAG, "loadImgCallback: mLoadImgListener null!");
        } else {
            CellLayout currentShowCell = (CellLayout) this.getChildAt(this.getCurrentPage());
            if (currentShowCell == null) {
                mLoadImgListener.onBeanNull("currentShowCell null");
            } else {
                StringBuffer sb = new StringBuffer();
                CardItemLayout card = currentShowCell.getCurrentShowCardItem(sb);
                if (card == null) {
                    mLoadImgListener.onBeanNull(sb.toString());
                } else {
                    card.setLoadImgListener(mLoadImgListener);
                }

            }
        }
    }

    /**
     * Uses the position of mShowCpId in mOrder as the page index and selects that page if the
     * index lies within the page count. The item scroll is then tried on that child. When the id
     * is absent, idx is -1, getChildAt returns null and the item scroll is skipped. Without a
     * target, page 0 is chosen whenever any page exists.
     */
    private void exposureTargetView() {
        if (mShowCpId != -1) {
            int idx = this.mOrder.indexOf(this.mShowCpId);
            if (idx >= 0 && idx < this.getPageCount()) {
                this.setCurrentPage(idx);
            }

            VideoWidgetLog.logDebug(TAG, "exposureTargetView widgetId = " + this.mWidgetId + " and setCurrentPageCpId = " + this.mShowCpId);
            CellLayout currentLayout = (CellLayout) this.getChildAt(idx);
            if (this.mShowItemType != -1 && currentLayout != null) {
                currentLayout.scrollToItemPos(this.mShowItemType);
                VideoWidgetLog.logDebug(TAG, "exposureTargetView widgetId = " + this.mWidgetId + " and setCurrentItemType = " + this.mShowItemType);
            }
        } else if (this.getChildCount() != 0) {
            this.setCurrentPage(0);
        }

        this.selectPageRoundDot();
    }

    /**
     * Walks the CpItemViewPager children of every page and clears each card's image listener; null
     * children are skipped.
     */
    private void removeAllCardImgListener() {
        int pageCount = getChildCount();
        if (pageCount > 0) {
            for (int i = 0; i < pageCount; ++i) {
                int itemCount;
                CpItemViewPager adapter = ((CellLayout) this.getChildAt(i)).findViewById(R.id.cp_item_view_pager);
                itemCount = adapter.getChildCount();
                if (itemCount > 0) {
                    for (int j = 0; j < itemCount; ++j) {
                        CardItemLayout child = (CardItemLayout) adapter.getChildAt(j);
                        if (child != null) {
                            child.removeLoadImgListener();
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the card on the current page from the pager's current item and the card list of the cp
     * id at that page index in mOrder. Nothing changes when the index is beyond the list. With no
     * data, the icon is hidden.
     */
    public void showOrHideRefreshIcon() {
        if (mDetail != null && mDetail.size() > 0) {
            CellLayout currentCellLayout = (CellLayout) this.getChildAt(this.getCurrentPage());
            CpItemViewPager cpItemViewPager = currentCellLayout.findViewById(R.id.cp_item_view_pager);
            int currentItem = cpItemViewPager.getCurrentItem();
            Integer cpId = mOrder.get(this.getCurrentPage());
            List<CardItemBean> cardItemBeanList = mDetail.get(cpId);
            if (cardItemBeanList != null && cardItemBeanList.size() > currentItem) {
                CardItemBean cardItemBean = cardItemBeanList.get(currentItem);
                showOrHideRefreshIcon(cardItemBean);
            }
        } else {
            showOrHideRefreshIcon(null);
        }
    }

    /**
     * Caches the drag layer on first use by going up through a ContentSwitchContainer parent. If
     * the parent is anything else, the field stays null and the icon is left alone.
     */
    public void showOrHideRefreshIcon(CardItemBean cardItemBean) {
        VideoWidgetLog.logDebug(TAG, "showOrHideRefreshIcon: itemType = " + (cardItemBean == null ? null : cardItemBean.getItemType()));
        if (mDragLayerForWidget == null) {
            View parent = null;
            if (getParent() instanceof ContentSwitchContainer) {
                parent = (ContentSwitchContainer) getParent();
            }

            if (parent != null && parent.getParent() instanceof DragLayerForWidget) {
                mDragLayerForWidget = (DragLayerForWidget) parent.getParent();
            }
        }

        if (mDragLayerForWidget != null) {
            RefreshIcon refreshIcon = mDragLayerForWidget.findViewById(R.id.refresh_icon);
            if (refreshIcon != null) {
                if (cardItemBean == null) {
                    refreshIcon.hideAnim();
                } else {
                    int itemType = cardItemBean.getItemType();
                    int cpId = cardItemBean.getCpId();
                    // The icon shows only when the item type is not -50, -100 or -99, the cp id is
                    // not -1, and cp id 10000 comes only with item type -200. Example: cp 10000
                    // with type -200 shows it, cp 10000 with type 3 hides it, and cp 5 with type 3
                    // shows it.
                    if (itemType != -50
                            && itemType != -100
                            && itemType != -99
                            && cpId != -1
                            && (cpId != 10000 || itemType == -200)) {
                        refreshIcon.showAnim();
                    } else {
                        refreshIcon.hideAnim();
                    }
                }
            }

        }
    }

    public RoundPageIndicator getRoundPageIndicator() {
        return mRoundPageIndicator;
    }

    /**
     * Finds the RoundPageIndicator among the container's children once and caches it. If none is
     * found, nothing is drawn and the search repeats on the next call.
     */
    private void selectPageRoundDot() {
        VideoWidgetLog.logDebug(TAG, "selectPageRoundDot: ");
        if (mRoundPageIndicator == null) {
            ViewParent container = this.getParent();
            if (container instanceof ContentSwitchContainer) {
                ContentSwitchContainer switchContainer = (ContentSwitchContainer) container;

                for (int i = 0; i < switchContainer.getChildCount(); i++) {
                    View v = switchContainer.getChildAt(i);
                    if (v instanceof RoundPageIndicator) {
                        mRoundPageIndicator = (RoundPageIndicator) v;
                        VideoWidgetLog.logDebug(TAG, "mRoundPageIndicator is child at = " + i);
                        selectRoundDotImpl();
                        return;
                    }
                }
            }

        } else {
            selectRoundDotImpl();
        }

    }

    /**
     * With data, sets the dot count to the current cp's card count and the selected dot to the
     * page's inner position. It then passes the card's 1-based index and page number to the
     * description. Example: 4 cards, inner page 1 and outer page 0 of 3 cps give
     * updateCardDes(card, 2, 4, 1, 3). If only one of order or detail is empty, neither branch
     * runs.
     */
    private void selectRoundDotImpl() {
        VideoWidgetLog.logDebug(TAG, "selectRoundDotImpl: mCurrentPage = " + mCurrentPage);
        if (mOrder != null && mOrder.size() != 0 && mDetail != null && !mDetail.isEmpty()) {
            int cpId = mOrder.get(mCurrentPage);
            List<CardItemBean> cardItemBeanList = mDetail.get(cpId);
            if (cardItemBeanList == null) {
                return;
            }

            int cpItemNum = cardItemBeanList.size();
            VideoWidgetLog.logDebug(TAG, "selectRoundDotImpl: cpItemNum = " + cpItemNum);
            CellLayout currentCellLayout = (CellLayout) this.getPageAt(mCurrentPage);
            if (currentCellLayout == null) {
                return;
            }

            int selectIndex = currentCellLayout.getCurrentPage();
            VideoWidgetLog.logDebug(TAG, "selectRoundDotImpl: selectIndex = " + selectIndex);
            mRoundPageIndicator.setRoundIndicator(cpItemNum, selectIndex, mIsActive);
            // Guards the get for the case where the page's inner position has run past the card
            // list.
            if (cpItemNum > selectIndex) {
                CardItemBean cardItemBean = cardItemBeanList.get(selectIndex);
                updateCardDes(cardItemBean, selectIndex + 1, cpItemNum, mCurrentPage + 1, mDetail.size());
            }
        } else if ((mOrder == null || mOrder.size() == 0) && (mDetail == null || mDetail.size() == 0)) {
            // No data at all: describe the default placeholder cards
            mRoundPageIndicator.setRoundIndicator(ImageResources.DEFAULT_PAGES.length, 0, mIsActive);
            // Placeholder bean with cp id -1 and the first default item type, described as card 1
            // of DEFAULT_ITEM_TYPES.length on page 1 of 1.
            CardItemBean cardItemBean = new CardItemBean();
            cardItemBean.setCpId(-1);
            cardItemBean.setCoverUrl("");
            int[] imgIds = ImageResources.DEFAULT_ITEM_TYPES;
            cardItemBean.setItemType(imgIds[0]);
            updateCardDes(cardItemBean, 1, imgIds.length, 1, 1);
        }

    }

    /**
     * Forwards only when the parent is a ContentSwitchContainer; otherwise the description is not
     * updated.
     */
    private void updateCardDes(CardItemBean cardItemBean, int curCardIndex, int totalCardcount, int curPage, int totalPageCount) {
        ViewParent container = this.getParent();
        if (container instanceof ContentSwitchContainer) {
            ContentSwitchContainer switchContainer = (ContentSwitchContainer) container;
            switchContainer.setCardDescription(cardItemBean, curCardIndex, totalCardcount, curPage, totalPageCount);
        }

    }

    /**
     * Runs only with two or more cp ids; with zero or one the icon indicator is never touched.
     */
    private void selectPageIconDot() {
        if (mOrder != null && mOrder.size() != 0 && mOrder.size() != 1) {
            if (mWorkSpacePageIndicator == null) {
                ViewParent container = this.getParent();
                if (container instanceof ContentSwitchContainer) {
                    ContentSwitchContainer switchContainer = (ContentSwitchContainer) container;

                    for (int i = 0; i < switchContainer.getChildCount(); ++i) {
                        View childView = switchContainer.getChildAt(i);
                        if (childView instanceof WorkSpacePageIndicator) {
                            mWorkSpacePageIndicator = (WorkSpacePageIndicator) childView;
                            selectPageIconDotImpl();
                            return;
                        }
                    }
                }

            } else {
                selectPageIconDotImpl();
            }
        }
    }

    /**
     * Falls back to the first cp id when mCurrentPage is past the end of mOrder.
     */
    private void selectPageIconDotImpl() {
        int firstCpID = mOrder.get(0);
        int currentCpId = firstCpID;
        if (this.mCurrentPage < mOrder.size()) {
            currentCpId = mOrder.get(this.mCurrentPage);
        }

        mWorkSpacePageIndicator.setIconList(mOrder, currentCpId, this.mIsActive);
    }

    /**
     * Uses the same current-card lookup as showOrHideRefreshIcon(). useAnim is passed on as the
     * outFocus flag that allows the lottie animation.
     */
    public void showOrHideExtractView(boolean useAnim) {
        if (mDetail != null && mDetail.size() > 0) {
            CellLayout currentCellLayout = (CellLayout) this.getChildAt(this.getCurrentPage());
            CpItemViewPager cpItemViewPager = currentCellLayout.findViewById(R.id.cp_item_view_pager);
            int currentItem = cpItemViewPager.getCurrentItem();
            Integer cpId = mOrder.get(this.getCurrentPage());
            List<CardItemBean> cardItemBeanList = mDetail.get(cpId);
            if (cardItemBeanList != null && cardItemBeanList.size() > currentItem) {
                CardItemBean cardItemBean = cardItemBeanList.get(currentItem);
                showOrHideExtractView(cardItemBean, useAnim);
            }
        } else {
            showOrHideExtractView(null, false);
        }
    }

    /**
     * Shows the extract panel only for cp id 10000 with item type 1 to 4. For cp 10000 with type
     * -150 and priority 10000, it hides the panel. In that case, when outFocus is true and the
     * drag layer is known, it also asks the drag layer to play its lottie animation.
     */
    private void showOrHideExtractView(CardItemBean cardItemBean, boolean outFocus) {
        if (cardItemBean == null) {
            isShowExtractViewAnim(false);
        } else {
            int itemType = cardItemBean.getItemType();
            int cpId = cardItemBean.getCpId();
            if (itemType >= 1 && itemType <= 4 && cpId == 10000) {
                isShowExtractViewAnim(true);
            } else {
                isShowExtractViewAnim(false);
                if (cpId == 10000 && itemType == -150 && cardItemBean.getPriority() == 10000 && outFocus && mDragLayerForWidget != null) {
                    mDragLayerForWidget.autoPlayLottieAnim();
                }
            }
        }

    }

    /**
     * To hide, fades the panel out over 160 ms and sets it GONE when the fade ends. To show, sets
     * the extract text, makes the panel VISIBLE and fades it in over 250 ms. Each direction
     * returns early when the panel is already GONE or already VISIBLE, so repeated calls do not
     * restart the animation.
     */
    private void isShowExtractViewAnim(boolean show) {
        if (mDragLayerForWidget != null) {
            RelativeLayout vertical_extract = mDragLayerForWidget.findViewById(R.id.vertical_extract);
            if (vertical_extract != null) {
                // Cubic Bezier ease with control points (0.4, 0) and (0.6, 1), used by both fades.
                PathInterpolator sCubicLogDecelerateInterpolator = new PathInterpolator(0.4F, 0.0F, 0.6F, 1.0F);
                if (!show) {
                    if (vertical_extract.getVisibility() == View.GONE) {
                        return;
                    }

                    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(vertical_extract, "alpha", 1.0f, 0.0f).setDuration(160L);
                    fadeOut.setInterpolator(sCubicLogDecelerateInterpolator);
                    AnimatorSet fadeOutSet = new AnimatorSet();
                    fadeOutSet.play(fadeOut);
                    fadeOutSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            WidgetUtil.setVisibilitySafely(vertical_extract, View.GONE);
                        }
                    });
                    fadeOutSet.start();
                } else {
                    if (vertical_extract.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(vertical_extract, "alpha", 0f, 1f).setDuration(250L);
                    fadeIn.setInterpolator(sCubicLogDecelerateInterpolator);
                    AnimatorSet fadeInSet = new AnimatorSet();
                    fadeInSet.play(fadeIn);
                    mDragLayerForWidget.setExtractText();
                    // The panel has to be VISIBLE for the fade-in to be seen, while the fade-out
                    // hides it only after its animation ends.
                    WidgetUtil.setVisibilitySafely(vertical_extract, View.VISIBLE);
                    fadeInSet.start();
                }
            }

        }
    }

    /**
     * Returns true for item types -50, -100 and -99, or for cp id 10000 with any type except -200.
     * Returns false when there is no current card.
     */
    public boolean isNeedHideRefreshIcon() {
        CardItemBean cardItemBean = obtainCurrentCard();
        if (cardItemBean == null) {
            return false;
        }

        int itemType = cardItemBean.getItemType();
        return itemType == -50 || itemType == -100 || itemType == -99 || cardItemBean.getCpId() == 10000 && itemType != -200;
    }

    /**
     * Runs only while active. Animates the scroll offset from the current page's top to
     * scroll_guide_distance below it over 2000 ms through BounceInterpolator, with touch input
     * blocked by isAnimRunning. It then calls "setGuideScrollShowed" on the provider at
     * WidgetUris.BASE_URI.
     */
    public void guideScrollAnim() {
        if (this.isActive()) {
            VideoWidgetLog.logDebug(TAG, "guideScrollAnim");
            ValueAnimator guideScrollAnim = ValueAnimator.ofInt(0, this.getResources().getDimensionPixelSize(R.dimen.scroll_guide_distance));
            guideScrollAnim.setDuration(2000L);
            guideScrollAnim.setInterpolator(new BounceInterpolator());
            // Captured once at start. Example: page 2 of a 400 px tall view gives 800, so the
            // scroll moves between 800 and 800 plus the guide distance.
            final int baseOffset = this.mCurrentPage * this.getHeight();
            guideScrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    WorkSpace.this.scrollTo(0, baseOffset + value);
                }
            });
            guideScrollAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator, boolean isReverse) {
                    WorkSpace.this.isAnimRunning = false;
                }

                @Override
                public void onAnimationStart(Animator animator, boolean isReverse) {
                    WorkSpace.this.isAnimRunning = true;
                }
            });
            guideScrollAnim.start();
            // The provider call is made right after start, not when the animation ends.
            ContentResolver wcsResolver = this.mContext.getContentResolver();
            if (wcsResolver != null) {
                wcsResolver.call(WidgetUris.BASE_URI, "setGuideScrollShowed", null, null);
            }
        }

    }

    /**
     * Acts only when the settled page differs from mLastPage. It marks the workspace scrolled,
     * refreshes both indicators and reports a move if the change came via the wheel. It also
     * reports first exposure of the shown card and updates the refresh icon, the extract panel and
     * the vertical description. outFocus is false here, so the lottie path never runs on a page
     * change. mLastPage is updated in every case.
     */
    @Override
    protected void onPageEndTransition(boolean viaWheel) {
        super.onPageEndTransition(viaWheel);
        VideoWidgetLog.logDebug(TAG, "onPageEndTransition: near = " + this.getPageNearestToCenterOfScreen() + " currentPage = " + this.mCurrentPage);
        if (this.mLastPage != this.mCurrentPage) {
            this.mWorkSpaceScrolled = true;
            this.selectPageIconDot();
            this.selectPageRoundDot();
            if (viaWheel) {
                VCodeReportInfoBroadReceiver.reportCardMove(this.mContext, "1");
            }

            if (this.mDetail != null && this.mDetail.size() > 0) {
                CellLayout currentCellLayout = (CellLayout) this.getChildAt(this.getCurrentPage());
                CpItemViewPager cpItemViewPager = currentCellLayout.findViewById(R.id.cp_item_view_pager);
                int currentItem = cpItemViewPager.getCurrentItem();
                Integer cpId = this.mOrder.get(this.getCurrentPage());
                List<CardItemBean> cardItemBeanList = this.mDetail.get(cpId);
                if (cardItemBeanList != null && cardItemBeanList.size() > currentItem) {
                    CardItemBean cardItemBean = cardItemBeanList.get(currentItem);
                    VCodeReportInfoBroadReceiver.reportCardFirstExposure(this.mContext, this.mWidgetId, cardItemBean.getItemType(), cardItemBean.getCpId(), cardItemBean.getPriority());
                    this.showOrHideRefreshIcon(cardItemBean);
                    this.showOrHideExtractView(cardItemBean, false);
                    ViewParent parent = this.getParent();
                    if (parent instanceof ContentSwitchContainer) {
                        ((ContentSwitchContainer) parent).setVerticalDescription(cardItemBean, this.getCurrentPage() + 1, this.mDetail.size(), currentItem + 1);
                    }
                }
            } else {
                // With no data, the exposure report uses the fixed values 16, -1, -1 and both
                // overlays are hidden.
                VCodeReportInfoBroadReceiver.reportCardFirstExposure(this.mContext, this.mWidgetId, 16, -1, -1);
                this.showOrHideRefreshIcon(null);
                this.showOrHideExtractView(null, false);
            }
        }

        this.mLastPage = this.mCurrentPage;
    }

    @Override
    protected void onPageBeginTransition() {
        super.onPageBeginTransition();
        VideoWidgetLog.logDebug(TAG, "onPageBeginTransition:");
    }

    @Override
    protected void onAttachedToWindow() {
        VideoWidgetLog.logDebug(TAG, "WorkSpace onAttachedToWindow:");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        VideoWidgetLog.logDebug(TAG, "WorkSpace onDetachedFromWindow:");
        super.onDetachedFromWindow();
    }

    /**
     * Takes the current page as mLastPage, so only a real page change afterwards counts as
     * scrolled. Sends an exposure report when more than mSubmitTimeInterval has passed since the
     * last one.
     */
    public void onActive(int order, int screenMode) {
        this.mLastPage = this.getCurrentPage();
        this.mWorkSpaceScrolled = false;
        this.mIsActive = true;
        if (System.currentTimeMillis() - this.lastSubmitTime > this.mSubmitTimeInterval) {
            this.vCodeCardFirstExposure();
        }

    }

    /**
     * Reads the current cp id and item type and clears the page-change flag on every page. It
     * stores the position through ShowRecorder only if the workspace was scrolled or the current
     * page's inner pager changed, and only when both values are known (not -1). The active flag is
     * cleared last in every case.
     */
    public void onInactive(int order) {
        int currentCpId = -1;
        if (this.mOrder != null && this.mOrder.size() != 0 && this.mCurrentPage < this.mOrder.size()) {
            currentCpId = this.mOrder.get(this.mCurrentPage);
        }

        int currentShowType = -1;
        boolean pageChangeFlag = false;
        if (this.getChildCount() != 0) {
            CellLayout currentCellLayout = (CellLayout) this.getPageAt(this.mCurrentPage);
            // The flag is read here, before the loop below resets it on all pages.
            pageChangeFlag = currentCellLayout.getPageChangeFlag();

            for (int i = 0; i < this.getChildCount(); ++i) {
                ((CellLayout) this.getChildAt(i)).setPageChangeFlag(false);
            }

            currentShowType = currentCellLayout.getCurrentItemType();
        }

        if (this.mWorkSpaceScrolled || pageChangeFlag) {
            this.mWorkSpaceScrolled = false;
            if (currentCpId != -1 && currentShowType != -1) {
                VideoWidgetLog.logDebug(TAG, "recordPos to db: widgetId = " + this.mWidgetId + " cpId = " + currentCpId + " currentShowType = " + currentShowType);
                this.mShowTask.recordShow(String.valueOf(this.mWidgetId), currentCpId, currentShowType, 0);
            }
        }

        this.mIsActive = false;
    }

    public void resetLastPage() {
        this.mLastPage = -1;
    }

    public boolean isActive() {
        return this.mIsActive;
    }

    /**
     * Returns 0 rather than -1 when no data is loaded.
     */
    public int getCurrentCpId() {
        int currentCpId = 0;
        if (this.mDetail != null && this.mDetail.size() > 0) {
            currentCpId = this.mOrder.get(this.getCurrentPage());
        }

        return currentCpId;
    }

    /**
     * Uses the same lookup as obtainCurrentCard and returns 0 when there is no data or the inner
     * index is past the list.
     */
    public int getCurrentItemType() {
        int currentItemType = 0;
        if (this.mDetail != null && this.mDetail.size() > 0) {
            CellLayout currentCellLayout = (CellLayout) this.getChildAt(this.getCurrentPage());
            CpItemViewPager cpItemViewPager = currentCellLayout.findViewById(R.id.cp_item_view_pager);
            int currentItem = cpItemViewPager.getCurrentItem();
            Integer cpId = this.mOrder.get(this.getCurrentPage());
            List<CardItemBean> cardItemBeanList = this.mDetail.get(cpId);
            if (cardItemBeanList != null && cardItemBeanList.size() > currentItem) {
                CardItemBean cardItemBean = cardItemBeanList.get(currentItem);
                currentItemType = cardItemBean.getItemType();
            }
        }

        return currentItemType;
    }

    /**
     * Returns null when there is no data or the current inner index is beyond the current cp's
     * list.
     */
    private CardItemBean obtainCurrentCard() {
        CardItemBean cardItemBean = null;
        if (this.mDetail != null && this.mDetail.size() > 0) {
            CellLayout currentCellLayout = (CellLayout) this.getChildAt(this.getCurrentPage());
            CpItemViewPager cpItemViewPager = currentCellLayout.findViewById(R.id.cp_item_view_pager);
            int currentItem = cpItemViewPager.getCurrentItem();
            Integer cpId = this.mOrder.get(this.getCurrentPage());
            List<CardItemBean> cardItemBeanList = this.mDetail.get(cpId);
            if (cardItemBeanList != null && cardItemBeanList.size() > currentItem) {
                cardItemBean = cardItemBeanList.get(currentItem);
            }
        }

        return cardItemBean;
    }

    /**
     * While the guide animation runs or the drag layer reports a request in progress, swallows
     * every event by returning true without dispatching. On ACTION_DOWN (masked action 0) after an
     * overscroll, it first sends an intercept command with false for this widget id.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean isInManualRefresh = false;
        if (this.mDragLayerForWidget != null) {
            isInManualRefresh = this.mDragLayerForWidget.getIsInRequest();
        }

        int action = event.getAction();
        VideoWidgetLog.logVerbose("WorkSpace", "WorkSpace dispatchTouchEvent: isAnimRunning = " + this.isAnimRunning + " isInManualRefresh = " + isInManualRefresh + " mWasInOverscroll = " + this.mWasInOverscroll);
        if ((action & 255) == 0 && this.mWasInOverscroll) {
            WidgetUtil.sendInterceptCommand(this, this.mWidgetId, false);
        }

        return !this.isAnimRunning && !isInManualRefresh ? super.dispatchTouchEvent(event) : true;
    }

    /**
     * Reports the card now shown, or the fixed no-data values, and stamps lastSubmitTime so
     * onActive waits another full interval.
     */
    private void vCodeCardFirstExposure() {
        if (this.mDetail != null && this.mDetail.size() > 0) {
            CellLayout currentCellLayout = (CellLayout) this.getChildAt(this.getCurrentPage());
            CpItemViewPager cpItemViewPager = currentCellLayout.findViewById(R.id.cp_item_view_pager);
            int currentItem = cpItemViewPager.getCurrentItem();
            Integer cpId = this.mOrder.get(this.getCurrentPage());
            List<CardItemBean> cardItemBeanList = this.mDetail.get(cpId);
            if (cardItemBeanList != null && cardItemBeanList.size() > currentItem) {
                CardItemBean cardItemBean = cardItemBeanList.get(currentItem);
                VCodeReportInfoBroadReceiver.reportCardFirstExposure(this.mContext, this.mWidgetId, cardItemBean.getItemType(), cardItemBean.getCpId(), cardItemBean.getPriority());
            }
        } else {
            VCodeReportInfoBroadReceiver.reportCardFirstExposure(this.mContext, this.mWidgetId, 16, -1, -1);
        }

        this.lastSubmitTime = System.currentTimeMillis();
    }

    /**
     * Holds the workspace only weakly, so pending messages do not keep the view alive; messages
     * that arrive after it was collected are dropped.
     */
    private static final class LoadListenerHandler extends Handler {
        private final WeakReference<WorkSpace> spaceRef;

        public LoadListenerHandler(WorkSpace space) {
            this.spaceRef = new WeakReference<>(space);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.spaceRef == null) {
                return;
            }

            WorkSpace workSpace = this.spaceRef.get();
            if (workSpace == null) {
                return;
            }

            // Messages with any other what-code are ignored.
            if (msg.what == LOAD_IMG_LISTENER_MSG_WHAT) {
                workSpace.loadImgCallback();
            }
        }
    }
}
