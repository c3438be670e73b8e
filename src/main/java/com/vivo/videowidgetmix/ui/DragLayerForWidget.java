/*
 * Top layer of the widget that connects its refresh icon and extract button to broadcasts and
 * reacts to launcher commands. Attaching registers with KeepAliveManager and OpenHandOverManager;
 * detaching unregisters both and cancels the rotation. A launcher command with scene 4 binds or
 * releases the keep-alive service depending on its focus extra. A manual refresh sets
 * mIsInRequest, starts the icon animation, schedules a fallback stop after STOP_ROTATE_DELAY and
 * broadcasts the current item type and cp id. stopManualRefresh, called directly or by
 * StopRotateHandler, ends the animation and clears the flag shortly after.
 */
package com.vivo.videowidgetmix.ui;

import app.common.VideoWidgetLog;
import app.common.WidgetUtil;
import app.keepalive.KeepAliveListener;
import app.keepalive.KeepAliveManager;
import app.videowidget.WidgetUris;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vivo.common.widget.BBKAnimWidgetBase;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.manager.OpenHandOverManager;
import com.vivo.videowidgetmix.ui.viewpager.RefreshIcon;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RemoteViews.RemoteView
public class DragLayerForWidget extends FrameLayout implements
    KeepAliveListener, BBKAnimWidgetBase {
    private static final String TAG = "DragLayerForWidget";
    private RefreshIcon mRefreshIcon;
    private CardAnimLinearLayout mExtractButton;
    private TextView mExtractText;
    private Context mContext;
    /**
     * Set by an extract click and consumed once by autoPlayLottieAnim.
     */
    private boolean mIsExtractClick;
    //是否处于刷新请求中，默认为false
    private boolean mIsInRequest;
    /**
     * Milliseconds before the handler forces the refresh animation to stop if no one has stopped
     * it yet.
     */
    public static final int STOP_ROTATE_DELAY = 4000;
    private static final int STOP_ROTATE_MSG_WHAT = 1004;

    /**
     * Holds this view only weakly, so a pending delayed message cannot keep a detached widget
     * reachable.
     */
    private StopRotateHandler mStopRotateHandler;

    public DragLayerForWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        mStopRotateHandler = new StopRotateHandler(this);
    }

    @Override
    public void onActive(int first, int second) {

    }

    @Override
    protected void onAttachedToWindow() {
        VideoWidgetLog.logDebug(TAG, "DragLayerForWidget onAttachedToWindow: hashcode = " + hashCode());
        super.onAttachedToWindow();
        getParent();
        KeepAliveManager.getInstance(mContext).addListener(this);
        OpenHandOverManager.getInstance(mContext).registerBroadCast(this);
    }

    @Override
    public void onCommandLauncherToWidget(int command, Bundle extras) {
        int scene = command;
        // Commands without extras are ignored. Because focus defaults to false, a scene-4 command
        // that lacks it releases the binding.
        if (extras != null) {
            boolean focus = extras.getBoolean("focus", false);
            if (scene == 4) {
                VideoWidgetLog.logDebug(TAG, "onCommandLauncherToWidget: scene = " + scene
                    + " isResume = " + focus);
                if (focus) {
                    KeepAliveManager.getInstance(mContext).bindService();
                } else {
                    KeepAliveManager.getInstance(mContext).releaseBinding();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        VideoWidgetLog.logDebug(TAG, "DragLayerForWidget onDetachedFromWindow: hashcode = " + hashCode());
        KeepAliveManager.getInstance(mContext).removeListener(this);
        OpenHandOverManager.getInstance(mContext).unregisterBroadCast(this);
        // Cancels the icon animation and drops any queued fallback stop, so the handler does not
        // act on a detached view.
        releaseRotate();
        super.onDetachedFromWindow();
    }

    private void releaseRotate() {
        if (mRefreshIcon != null) {
            mRefreshIcon.releaseRotateAnim();
        }
        // Only the fallback stop message is removed; any other message on the handler is left
        // alone.
        if (mStopRotateHandler != null&& mStopRotateHandler.hasMessages(STOP_ROTATE_MSG_WHAT)) {
            mStopRotateHandler.removeMessages(STOP_ROTATE_MSG_WHAT);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // refresh_icon and mystery_button must exist in the inflated layout, or setting their
        // click listeners throws; mystery_text may be absent, because setExtractText checks for
        // null.
        mRefreshIcon = findViewById(R.id.refresh_icon);
        mRefreshIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startManualRefresh();
            }
        });
        mExtractButton = findViewById(R.id.mystery_button);
        mExtractButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startExtractMystery();
            }
        });
        mExtractText = findViewById(R.id.mystery_text);
        // Reads the remaining extract count right after inflation so the button state is set
        // before the first display.
        setExtractText();
    }

    @Override
    public void onInactive(int widgetId) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        VideoWidgetLog.logDebug(TAG, "onTouchEvent action = " + ev.getAction());
        return super.onTouchEvent(ev);
    }

    /**
     * 发送抽取点击广播
     */
    private void startExtractMystery() {
        // Records the click so that a later autoPlayLottieAnim call sends the follow-up broadcast
        // and starts the animation.
        mIsExtractClick = true;
        Intent intent = new Intent("com.vivo.videowidgetmix.MYSTERY_CLICK");
        intent.setPackage("com.vivo.videowidgetmix");
        intent.putExtra("mystery_click_is_from_extract", true);
        // This first broadcast passes true for the push-close extra, while the follow-up in
        // autoPlayLottieAnim passes false.
        intent.putExtra("mystery_click_is_push_close_data", true);
        mContext.sendBroadcast(intent);
    }

    private void startManualRefresh() {
        // Both views are looked up before the in-request check, so these ids must exist even when
        // the click is then ignored.
        ContentSwitchContainer container = findViewById(R.id.single_video_container);
        WorkSpace workspace = container.findViewById(R.id.workspace_id);

        // A click while a request is pending is dropped until stopManualRefresh clears the flag
        // after its delay.
        if (mIsInRequest) {
            return;
        } else {
            mIsInRequest = true;
        }
        mRefreshIcon.startRefreshAnim(mContext);
        // The fallback stop is queued only once; if one is already queued, its original deadline
        // is kept.
        if (null != mStopRotateHandler && !mStopRotateHandler.hasMessages(STOP_ROTATE_MSG_WHAT)) {
            mStopRotateHandler.sendEmptyMessageDelayed(STOP_ROTATE_MSG_WHAT, STOP_ROTATE_DELAY);
        }
        Intent intent = new Intent("com.vivo.videowidgetmix.REFRESH_CLICK");
        intent.setPackage("com.vivo.videowidgetmix");
        intent.putExtra("refresh_click_current_itemtype", workspace.getCurrentItemType());
        intent.putExtra("refresh_click_current_cpid", workspace.getCurrentCpId());
        mContext.sendBroadcast(intent);
    }

    /**
     * 抽取点击之后，自动播放动画
     */
    public void autoPlayLottieAnim() {
        // Does nothing unless an extract click came first, and it clears the flag at the end so a
        // repeated call is a no-op.
        if (mIsExtractClick) {
            Intent intent = new Intent("com.vivo.videowidgetmix.MYSTERY_CLICK");
            intent.setPackage("com.vivo.videowidgetmix");
            intent.putExtra("mystery_click_is_from_extract", true);
            intent.putExtra("mystery_click_is_push_close_data", false);
            mContext.sendBroadcast(intent);
            ContentSwitchContainer container = findViewById(
                R.id.single_video_container);
            container.createLottieAnim(false);
            mIsExtractClick = false;
        }
    }

    /**
     * 更新抽取剩余次数
     */
    public void setExtractText() {
        if (mExtractText != null) {
            ContentResolver resolver = mContext.getContentResolver();
            if (resolver == null) {
                return;
            }
            // Asks the content provider for the count. A null bundle keeps the default of 2, while
            // a bundle without the key yields 0 from getLong.
            Bundle bundle = resolver.call(WidgetUris.BASE_URI, "getMysteryExtractCount", null, null);
            long count = 2; // 默认值
            if (bundle != null) {
                count = bundle.getLong("mystery_Extract_Count");
            }
            // A count of 1 or 2 shows the number and the button, and 0 hides the button and shows
            // the unavailable text. Any other value, such as 3 or -1, leaves both views as they
            // were.
            if (count > 0 && count <= 2) {
                mExtractText.setText(mContext.getString(R.string.mystery_extract_times, String.valueOf(count)));
                WidgetUtil.setVisibilitySafely(mExtractButton, VISIBLE);
            } else if (count == 0) {
                WidgetUtil.setVisibilitySafely(mExtractButton, GONE);
                mExtractText.setText(mContext.getString(R.string.mystery_extract_times_unavailable));
            }
        }
    }

    public boolean getIsInRequest() {
        return mIsInRequest;
    }

    /**
     * 停止刷新动画
     */
    public void stopManualRefresh(boolean hide) {
        // Without a pending request, the icon is reset at once with the inverse of hide and no
        // stop animation or delayed clear runs.
        if (!mIsInRequest) {
            VideoWidgetLog.logError(TAG,"stopManualRefresh exception: hide = " + hide);
            mRefreshIcon.resetView(!hide);
            return;
        }
        mRefreshIcon.stopRefreshAnim(hide, mContext);
        if (mStopRotateHandler != null && mStopRotateHandler.hasMessages(STOP_ROTATE_MSG_WHAT)) {
                mStopRotateHandler.removeMessages(STOP_ROTATE_MSG_WHAT);
        }
        // Clears the flag 100 ms after the longest icon animation, so refresh clicks are still
        // ignored while the closing animation plays.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsInRequest = false;
            }
        }, RefreshIcon.mMaxAnimationDuration + 100);
    }

    public String getWidgetDeepShortcutsData() {
        // Returns an object whose shortcut field holds a one-entry array serialized as a string,
        // pointing at the manage activity with a localized title. If JSON building fails, whatever
        // was filled in before the error is returned.
        JSONObject data = new JSONObject();
        JSONArray json = new JSONArray();
        try {
            JSONObject pend = new JSONObject();
            pend.put("id", "1");
            pend.put("type", 1);
            pend.put("action", "com.vivo.videowidgetmix.WIDGET_MANAGER");
            pend.put("component",
                "com.vivo.videowidgetmix/com.vivo.videowidgetmix.activity.VideoWidgetManageActivity");
            pend.put("title", this.getResources().getString(R.string.widget_card_manager_title));
            json.put(pend);
            data.put("shortcut", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    private static final class StopRotateHandler extends Handler {
        private final WeakReference<DragLayerForWidget> widgetRef;
        public StopRotateHandler(DragLayerForWidget ref) {
            widgetRef = new WeakReference<>(ref);
        }
        @Override
        public void handleMessage(Message msg) {
            if (widgetRef == null) {
                return;
            }
            DragLayerForWidget dragLayer = widgetRef.get();
            if (dragLayer == null) {
                return;
            }
            // 兜底更新动画结束及刷新按钮显隐
            if (msg.what == STOP_ROTATE_MSG_WHAT && dragLayer.mIsInRequest) {
                // Acts only while a request is still pending, so a refresh that was already
                // stopped makes this message a no-op. The workspace decides whether the icon ends
                // hidden.
                WorkSpace workspace = dragLayer.findViewById(R.id.workspace_id);
                if (workspace != null) {
                    dragLayer.stopManualRefresh(workspace.isNeedHideRefreshIcon());
                }
            }
        }
    }
}
