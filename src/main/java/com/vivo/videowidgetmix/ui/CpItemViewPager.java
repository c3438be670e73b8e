/*
 * Pager that owns its CpItemAdapter and feeds card lists into it. onFinishInflate creates and
 * attaches the adapter, so updateCpItem must only be called after inflation. Every dispatched
 * touch sets a move flag, which CellLayout reads when a page is selected. A touch down while the
 * pager is in its bounce state sends an intercept command for the widget id stored by the last
 * update.
 */
package com.vivo.videowidgetmix.ui;

import app.common.AccessibilityHelper;
import app.common.VideoWidgetLog;
import app.common.WidgetUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RemoteViews;

import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.ui.pager.RtlViewPager;

import java.util.List;

@RemoteViews.RemoteView
public class CpItemViewPager extends RtlViewPager {
    private static final String TAG = "CpItemViewPager";
    private CpItemAdapter mCpItemAdapter;
    private Context mContext;

    private boolean mIsTouchMove;

    private int mWidgetId;

    public CpItemViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        VideoWidgetLog.logDebug(TAG, "CpItemViewPager dispatchTouchEvent: ");
        // Set on every dispatched event, not only on moves, and cleared only by
        // resetTouchMoveFlag.
        mIsTouchMove = true;
        int action = ev.getAction();
        // Masking removes the pointer-index bits so the down check compares only the action
        // itself.
        int actionMasked = action & MotionEvent.ACTION_MASK;
        boolean bounceState = getIsBounceState();
        if (actionMasked == MotionEvent.ACTION_DOWN && bounceState) {
            WidgetUtil.sendInterceptCommand(this, mWidgetId, true);
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean getTouchMoveFlag() {
        return mIsTouchMove;
    }

    @Override
    protected void onFinishInflate() {
        VideoWidgetLog.logDebug(TAG, "CpItemViewPager onFinishInflate: ");
        super.onFinishInflate();
        AccessibilityHelper.getInstance(mContext).setClassNameDelegate(this,
                mContext.getString(R.string.viewpager_class));
        mCpItemAdapter = new CpItemAdapter(mContext);
        setAdapter(mCpItemAdapter);
    }

    public void resetTouchMoveFlag() {
        mIsTouchMove = false;
    }

    /**
     * 更新cpitem
     */
    public void updateCpItem(List<CardItemBean> cardItemBeanList, int widgetId) {
        mCpItemAdapter.updateList(cardItemBeanList, widgetId);
        // The adapter's list is replaced before notifyDataSetChanged so that the pager rebuilds
        // its pages from the new list. The widget id stored afterwards is what the bounce
        // intercept command uses.
        mCpItemAdapter.notifyDataSetChanged();
        mWidgetId = widgetId;
    }
}
