/*
 * Hosts one pager of cards inside a widget page and tracks which card is shown. Card data enters
 * through updateViewPager or showEmptyViewPage, which keep a copy of the list and pass it with the
 * widget id to CpItemViewPager. The page listener registered in onFinishInflate reads that copy to
 * update the current type and page, report exposure, and update the parent WorkSpace's round
 * indicator and refresh icon. It also pushes a position description to the enclosing
 * ContentSwitchContainer. onFinishInflate must run before any update or scroll call, because the
 * pager field is only assigned there.
 */
package com.vivo.videowidgetmix.ui;

import app.common.VideoWidgetLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.VCodeReportInfoBroadReceiver;
import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.ui.pager.RtlViewPager;
import com.vivo.videowidgetmix.ui.viewpager.ViewPager;

import java.util.ArrayList;
import java.util.List;

import resources.ImageResources;
import transformer.PageTransformerFactory;
import transformer.TransformType;

@RemoteViews.RemoteView
public class CellLayout extends FrameLayout {
    private static final String TAG = "CellLayout";
    private Context mContext;
    /**
     * Index last set by onPageSelected; it starts at 0 and is not reset by updateViewPager.
     */
    private int mCurrentPage;
    private CpItemViewPager mCpItemViewPager;
    /**
     * 页面被选中时置为true，由外部读取并重置
     */
    private boolean mPageChangeFlag;
    /**
     * Item type of the shown card: set to the first card's type by updateViewPager and to the
     * selected card's type on each page selection.
     */
    private int mCurrentShowType;
    /**
     * Fetched lazily from the parent WorkSpace on the first selection that finds one, then reused
     * for later selections.
     */
    private RoundPageIndicator mRoundPageIndicator;
    /**
     * Cached on page selection; it stays null while this cell is not a direct child of a
     * WorkSpace, and that skips the refresh-icon and description updates.
     */
    private WorkSpace mWorkSpace;
    /**
     * Widget id from the latest update call, passed along with exposure reports.
     */
    private int mWidgetId;

    public CellLayout(Context context) {
        super(context);
        init(context);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Logs every touch action with this instance's hash so several cells can be told apart,
        // then dispatches normally.
        VideoWidgetLog.logVerbose(TAG, "CellLayout dispatchTouchEvent:"
                + hashCode() + " action = " + ev.getAction());
        return super.dispatchTouchEvent(ev);
    }

    public int getCurrentItemType() {
        return mCurrentShowType;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * 获取当前显示的CardItemLayout，获取失败时将原因写入sb
     */
    public CardItemLayout getCurrentShowCardItem(StringBuffer sb) {
        // Each failure appends a distinct reason to sb and returns null, so callers must pass a
        // non-null buffer. The checks run in order: pager, then adapter, then the object the
        // adapter returns from getPrimaryItem.
        if (null == mCpItemViewPager) {
            sb.append("mCpItemViewPager null");
            return null;
        }
        CpItemAdapter cpItemAdapter = (CpItemAdapter) mCpItemViewPager.getAdapter();
        if (cpItemAdapter == null) {
            sb.append("cpItemAdapter null");
            return null;
        }
        Object primaryObj = cpItemAdapter.getPrimaryItem();
        if (primaryObj == null) {
            sb.append("primaryObj null");
            return null;
        }
        // A primary item of any other view type counts as a failure instead of being cast.
        if (primaryObj instanceof CardItemLayout) {
            return (CardItemLayout) primaryObj;
        } else {
            sb.append("primaryObj not CardItemLayout");
            return null;
        }
    }

    public boolean getPageChangeFlag() {
        return mPageChangeFlag;
    }

    @Override
    protected void onFinishInflate() {
        VideoWidgetLog.logDebug(TAG, "CellLayout onFinishInflate: ");
        super.onFinishInflate();
        // The layout must contain cp_item_view_pager, or the listener registration below throws a
        // NullPointerException.
        mCpItemViewPager = findViewById(R.id.cp_item_view_pager);
        mCpItemViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Guards against a position past the stored list, for example a selection before
                // any update call. In that case only the page and flag change, and the type keeps
                // its old value.
                if (mCardItemBeans != null && position < mCardItemBeans.size()) {
                    mCurrentShowType = mCardItemBeans.get(position).getItemType();
                }
                mPageChangeFlag = true;
                mCurrentPage = position;
                // With no stored cards, reporting, indicator, refresh-icon and description updates
                // are all skipped.
                if (mCardItemBeans == null || mCardItemBeans.size() == 0) {
                    return;
                }

                if (mCardItemBeans.size() > position && mCardItemBeans.get(position) != null) {
                    CardItemBean cardItemBean = mCardItemBeans.get(position);
                    // Cards with cpId -1, such as those built by generateEmptyList, are reported
                    // with fixed values instead of their own type, id and priority.
                    if (cardItemBean.getCpId() != -1) {
                        VCodeReportInfoBroadReceiver.reportCardFirstExposure(mContext, mWidgetId,
                                cardItemBean.getItemType(), cardItemBean.getCpId(),
                                cardItemBean.getPriority());
                    } else {
                        VCodeReportInfoBroadReceiver.reportCardFirstExposure(mContext, mWidgetId,
                                16, -1, -1);
                    }
                }
                int mCardNum = mCardItemBeans.size();
                boolean isActive = false;
                // The parent is checked again on every selection, so isActive stays false whenever
                // this cell is not inside a WorkSpace.
                if (getParent() instanceof WorkSpace) {
                    mWorkSpace = (WorkSpace) getParent();
                    isActive = mWorkSpace.isActive();
                }
                VideoWidgetLog.logDebug(TAG, "onPageSelected workspace isActive = " + isActive);
                // If the WorkSpace has no indicator yet, nothing is drawn now and the fetch is
                // retried on the next selection.
                if (mRoundPageIndicator == null) {
                    if (getParent() instanceof WorkSpace) {
                        mRoundPageIndicator = mWorkSpace.getRoundPageIndicator();
                        if (mRoundPageIndicator != null) {
                            mRoundPageIndicator.setRoundIndicator(mCardNum, position, isActive);
                        }
                    }
                } else {
                    mRoundPageIndicator.setRoundIndicator(mCardNum, position, isActive);
                }

                // The pager sets this flag on any dispatched touch and clears it only in
                // resetTouchMoveFlag. A move is therefore reported whenever a touch has reached
                // the pager since the last reset.
                if (mCpItemViewPager.getTouchMoveFlag()) {
                    VCodeReportInfoBroadReceiver.reportCardMove(mContext, "0");
                }

                if (mWorkSpace != null
                        && mCardItemBeans != null
                        && position < mCardItemBeans.size()) {
                    mWorkSpace.showOrHideRefreshIcon(mCardItemBeans.get(position));
                }
                // The description uses one-based numbers: the second of five cards on the first
                // workspace page gives 2 and 5, then 1 and the page count.
                if (mWorkSpace != null) {
                    View mLayout = (View) mWorkSpace;
                    ViewParent parent = mLayout.getParent();
                    if (parent instanceof ContentSwitchContainer) {
                        ((ContentSwitchContainer) parent).setRtlDescription(
                                position + 1, mCardNum, mCardItemBeans.get(position),
                                mWorkSpace.getCurrentPage() + 1, mWorkSpace.getPageCount());
                    }
                }
            }

        });
        // Keeps up to two pages on each side of the current one attached; with five cards and page
        // 2 selected, all five stay built.
        mCpItemViewPager.setOffscreenPageLimit(2);
        // The scale transformer is applied with the boolean set to true, which reverses the child
        // drawing order.
        mCpItemViewPager.setPageTransformer(true,
                PageTransformerFactory.create(TransformType.SCALE));
        // Pins paging to ALWAYS_LTR so card order does not follow the locale's layout direction.
        mCpItemViewPager.setDirectionType(RtlViewPager.LayoutDirection.ALWAYS_LTR);
    }

    public void scrollToItemPos(int itemType) {
        // Selects the first card whose item type matches; if none matches, the page stays put. An
        // earlier update call is required so the list is not null.
        for (CardItemBean itemBean : mCardItemBeans) {
            if (itemBean.getItemType() == itemType) {
                int index = mCardItemBeans.indexOf(itemBean);
                if (index >= 0 && index < mCardItemBeans.size()) {
                    VideoWidgetLog.logDebug(TAG, "scrollToInitPos: index = " + index);
                    mCpItemViewPager.setCurrentItem(index);
                }
                break;
            }
        }
    }

    public void setPageChangeFlag(boolean pageChangeFlag) {
        mPageChangeFlag = pageChangeFlag;
    }

    /**
     * Copy of the cards last handed to the pager, read by the page listener and by
     * scrollToItemPos.
     */
    private ArrayList<CardItemBean> mCardItemBeans;

    /**
     * Shows one placeholder card per entry in ImageResources.IMAGES. Unlike updateViewPager, it
     * leaves mCurrentShowType unchanged.
     */
    public void showEmptyViewPage(int widgetId) {
        mWidgetId = widgetId;
        mCardItemBeans = generateEmptyList();
        VideoWidgetLog.logDebug(TAG,
                "showEmptyViewPage: generateEmptyList size = " + mCardItemBeans.size());
        mCpItemViewPager.updateCpItem(mCardItemBeans, widgetId);
    }

    /**
     * 更新cpItemViewpager
     */
    public void updateViewPager(List<CardItemBean> cardItemBeans, int widgetId) {
        VideoWidgetLog.logDebug(TAG, "updateViewPager: ");
        mWidgetId = widgetId;
        // The copy keeps later changes to the caller's list out of what the listener reads, while
        // the pager itself receives the caller's list.
        mCardItemBeans = new ArrayList<>(cardItemBeans);
        mCpItemViewPager.updateCpItem(cardItemBeans, widgetId);
        // An empty list keeps the previous type.
        if (mCardItemBeans.size() != 0) {
            mCurrentShowType = mCardItemBeans.get(0).getItemType();
        }
    }

    /**
     * Builds placeholders with cpId -1 and an empty cover URL. ITEM_TYPES is read at each IMAGES
     * index, so it must be at least as long as IMAGES.
     */
    private ArrayList<CardItemBean> generateEmptyList() {
        ArrayList<CardItemBean> cardItemBeans = new ArrayList<>();
        for (int i = 0; i < ImageResources.IMAGES.length; i++) {
            CardItemBean cardItemBean = new CardItemBean();
            cardItemBean.setCpId(-1);
            cardItemBean.setCoverUrl("");
            cardItemBean.setItemType(ImageResources.ITEM_TYPES[i]);
            cardItemBeans.add(cardItemBean);
        }
        return cardItemBeans;
    }
}
