package com.vivo.videowidgetmix.ui;

import app.common.VideoWidgetLog;
import app.network.HttpThreadPool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.manager.OpenHandOverManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import resources.ImageResources;

/**
 * One card of a partner app's pager (the root of card_pager_item): the video's cover, title and
 * subtitle, or the text of a state card. A click hands a card with a link to OpenHandOverManager,
 * which opens its target and reports the click; a click on the closed blind box opens it, and a
 * click on another state card does nothing.
 */
@RemoteViews.RemoteView
public class CardItemLayout extends FrameLayout {
    private ImageView mCover;
    private TextView mTitle;
    private TextView mSubtitle;
    private CardItemBean mCardItemBean;
    private int mWidgetId;
    private LoadImgListener mLoadImgListener;

    /** Told when this page has no card to show. */
    public interface LoadImgListener {
        void onBeanNull(String reason);
    }

    public CardItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCover = findViewById(R.id.card_cover);
        mTitle = findViewById(R.id.card_title);
        mSubtitle = findViewById(R.id.card_subtitle);
        setOnClickListener(v -> {
            if (mCardItemBean != null && mCardItemBean.getCpId() == 10000 && mCardItemBean.getItemType() == -150) {
                getContext().sendBroadcast(new Intent("com.vivo.videowidgetmix.MYSTERY_CLICK")
                        .setPackage("com.vivo.videowidgetmix"));
            } else if (mCardItemBean != null && !TextUtils.isEmpty(mCardItemBean.getJumpParam())) {
                OpenHandOverManager.getInstance(getContext()).startClick(getContext(), mWidgetId,
                        mCardItemBean.getItemType(), mCardItemBean.getCpId(),
                        mCardItemBean.getPhoneDeviceId(), mCardItemBean.getJumpParam());
            }
        });
    }

    /**
     * A placeholder card (cp -1) shows the empty-state picture for its position; another card its
     * cover, loaded from its URL off the main thread (the grey background stays until it arrives).
     */
    public void fillViewData(CardItemBean bean, int position, int widgetId) {
        mCardItemBean = bean;
        mWidgetId = widgetId;
        if (bean == null) {
            return;
        }
        if (bean.getCpId() == -1) {
            mCover.setImageResource(ImageResources.IMAGES[position % ImageResources.IMAGES.length]);
        } else if (!TextUtils.isEmpty(bean.getCoverUrl())) {
            String url = bean.getCoverUrl();
            HttpThreadPool.execute(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap cover = BitmapFactory.decodeStream(in);
                    if (cover != null) {
                        mCover.post(() -> mCover.setImageBitmap(cover));
                    }
                } catch (IOException e) {
                    VideoWidgetLog.logError("CardItemLayout", "cover not loaded: " + url + " " + e);
                }
            }, null);
        }
        String title = bean.getVideoTitle();
        mTitle.setText(TextUtils.isEmpty(title) ? stateText(bean.getItemType()) : title);
        mSubtitle.setText(bean.getVideoSubTitle());
    }

    private String stateText(int itemType) {
        switch (itemType) {
            case -100:
                return getContext().getString(R.string.card_state_unauthorized);
            case -99:
                return getContext().getString(R.string.card_state_not_login);
            case -50:
                return getContext().getString(R.string.card_state_young_mode);
            case -101:
            case -200:
                return getContext().getString(R.string.card_state_no_video);
            case -150:
                return getContext().getString(R.string.card_state_mystery_opening);
            default:
                return "";
        }
    }

    public void setLoadImgListener(LoadImgListener listener) {
        mLoadImgListener = listener;
        if (mLoadImgListener != null && mCardItemBean == null) {
            mLoadImgListener.onBeanNull("card bean null");
        }
    }

    public void removeLoadImgListener() {
        mLoadImgListener = null;
    }
}
