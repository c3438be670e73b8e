/*
 * Shows an error panel for failed loads. The constructor inflates a layout into this LinearLayout
 * and wires two buttons. setExceptionType or setExceptionTypeAuto picks the tip text and whether
 * the network-settings button shows, and setRefreshClickListener supplies the retry action. The
 * refresh button forwards to that listener only while WidgetUtil.isNetworkAvailable() returns
 * true. The settings button launches the system settings screen.
 */
package com.vivo.videowidgetmix.ui;

import app.common.WidgetUtil;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vivo.videowidgetmix.R;

import app.common.IntentUtils;

/**
 * @Description: 网络异常界面
 */
public class NetworkExceptionView extends LinearLayout {

    /**
     * Values accepted by setExceptionType; any other value falls to the default branch and hides
     * the view like TYPE_NETWORK_NORMAL.
     */
    public static final int TYPE_NETWORK_NORMAL = 0; //网络正常
    public static final int TYPE_NETWORK_NOT_CONNECTED = 1; //断网
    public static final int TYPE_NETWORK_NOT_SERVE = 2; //网路异常
    public static final int TYPE_SERVER_ERROR = 3; //接口异常
    /**
     * Action of the system settings screen, launched by gotoNetWorkpage.
     */
    private static final String SETTING_ACTION = "android.settings.SETTINGS";
    private RelativeLayout mRootView;
    private ImageView mIvExceptionIcon;
    private TextView mTvTip;
    private TextView mTvRefresh;
    private TextView mSetNetworkTv;
    /**
     * Retry callback from setRefreshClickListener; while it is null a refresh tap does nothing.
     */
    private View.OnClickListener mRefreshClickListener;

    public NetworkExceptionView(Context context) {
        this(context, null);
    }

    public NetworkExceptionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkExceptionView(final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the layout, so contentView is this view itself.
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_network_exception, this);
        mRootView = contentView.findViewById(R.id.rl_network_root);
        mIvExceptionIcon = contentView.findViewById(R.id.iv_error_banner);
        mIvExceptionIcon.setImageResource(R.drawable.error_banner);
        mTvRefresh = contentView.findViewById(R.id.tv_refresh);
        mTvRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while offline are swallowed, so the retry callback only runs when a reload
                // can reach the network.
                if (!WidgetUtil.isNetworkAvailable()) {
                    return;
                }
                if (mRefreshClickListener != null) {
                    mRefreshClickListener.onClick(v);
                }
            }
        });
        mSetNetworkTv = contentView.findViewById(R.id.tv_set_network);
        mSetNetworkTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNetWorkpage(context);
            }
        });
        mTvTip = findViewById(R.id.tv_tip);
    }

    private void gotoNetWorkpage(Context context) {
        Intent intent = new Intent(SETTING_ACTION);
        // NEW_TASK lets the settings activity start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentUtils.startActivitySafely(context, intent);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // mRootView is assigned only during inflation in the constructor, so a call before then is
        // ignored instead of throwing. The background goes to the inner root, not to this
        // LinearLayout.
        if (mRootView != null) {
            mRootView.setBackgroundResource(resid);
        }
    }

    /**
     * @Description: 根据异常类型设置页面
     * @param exceptionType 当前的异常类型
     */
    public void setExceptionType(int exceptionType) {
        switch (exceptionType) {
            case TYPE_NETWORK_NOT_CONNECTED: // 无网络
                setVisibility(VISIBLE);
                mTvTip.setText(R.string.network_not_connected_tip);
                mSetNetworkTv.setText(R.string.set_network_tip);
                WidgetUtil.setVisibilitySafely(mSetNetworkTv, View.VISIBLE);
                break;
            case TYPE_NETWORK_NOT_SERVE: // 网络异常
                setVisibility(VISIBLE);
                mTvTip.setText(R.string.network_unavailable_tip);
                mSetNetworkTv.setText(R.string.set_network_tip);
                WidgetUtil.setVisibilitySafely(mSetNetworkTv, View.VISIBLE);
                break;
            // Only hides mSetNetworkTv and leaves its text alone, since network settings do not
            // help a server fault.
            case TYPE_SERVER_ERROR:
                setVisibility(VISIBLE);
                mTvTip.setText(R.string.server_error_tip);
                WidgetUtil.setVisibilitySafely(mSetNetworkTv, View.GONE);
                break;
            case TYPE_NETWORK_NORMAL:
            // Normal and unknown types hide the whole panel.
            default:
                setVisibility(GONE);
                break;
        }
    }

    /**
     * @Description: 根据当前的网络是否可用来切换
     */
    public void setExceptionTypeAuto() {
        // Picks one of two outcomes: with a network the failure is put on the server, otherwise on
        // no connection. TYPE_NETWORK_NOT_SERVE is never chosen here.
        if (WidgetUtil.isNetworkAvailable()) {
            setExceptionType(TYPE_SERVER_ERROR);
        } else {
            setExceptionType(TYPE_NETWORK_NOT_CONNECTED);
        }
    }

    /**
     * @Description: 重新点击
     * @param onClickListener 点击监听
     */
    public void setRefreshClickListener(OnClickListener onClickListener) {
        this.mRefreshClickListener = onClickListener;
    }
}
