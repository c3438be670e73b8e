/*
 * Holds a hand-over result tagged with a cp id and a request id: video links, display text, expiry
 * and playback progress, packed as a Parcelable. An empty result is encoded by sentinels, with
 * every string set to "" and both expiry and progress set to -1. generateEmptyBean builds such a
 * bean and isEmptyResponseBean recognises one. writeToParcel and the Parcel constructor must walk
 * all twelve fields in the same order and widths.
 */
package com.vivo.videowidgetmix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class HandOverResponseBean implements Parcelable {
    private static final String TAG = "HandOverResponseBean";

    /** cp标志 */
    private int mCpId;
    /** 视频native-url */
    private String mVideoUrl;
    /** 视频web-url */
    private String mVideoWebUrl;
    /** 截止时间 */
    private int mExpireTime;
    /** 图标图片地址 */
    private String mIconUrl;
    /** 封面地址 */
    private String mCoverUrl;
    /** 标题 */
    private String mVideoTitle;
    /** 副标题 */
    private String mVideoSubTitle;
    /** 跳转url */
    private String mJumpParam;
    /** 列表跳转 */
    private String mJumpListParam;
    /** 进度 */
    private long mProgress;
    /** 请求代码 */
    private int mRequestId;

    /**
     * 构造函数
     */
    public HandOverResponseBean(final int pCpId, final String pVideoUrl,
            final String pVideoWebUrl, final int pExpireTime, final String pIconUrl, final String pCoverUrl,
            final String pVideoTitle, final String pVideoSubTitle, final String pJumpParam, final String pJumpListParam,
            final long pProgress, final int pRequestId) {
        mCpId = pCpId;
        mVideoUrl = pVideoUrl;
        mVideoWebUrl = pVideoWebUrl;
        mExpireTime = pExpireTime;
        mIconUrl = pIconUrl;
        mCoverUrl = pCoverUrl;
        mVideoTitle = pVideoTitle;
        mVideoSubTitle = pVideoSubTitle;
        mJumpParam = pJumpParam;
        mJumpListParam = pJumpListParam;
        mProgress = pProgress;
        mRequestId = pRequestId;
    }

    /**
     * Leaves the strings null and the numbers 0, which isEmptyResponseBean does not count as
     * empty.
     */
    public HandOverResponseBean() {
    }

    /**
     * Keeps the caller's cpId and requestId so the empty bean still carries both ids, and fills
     * every other field with the sentinels that isEmptyResponseBean checks.
     */
    public static HandOverResponseBean generateEmptyBean(int pCpId, int pRequestId) {
        return new HandOverResponseBean(pCpId, "", "", -1, "",
                "", "", "", "", "",
                -1L, pRequestId);
    }

    public static boolean isEmptyResponseBean(HandOverResponseBean pBean) {
        // A null bean counts as not empty.
        if (pBean == null) {
            return false;
        }
        // Checks only the ten content fields and ignores cpId and requestId. Every string must be
        // exactly "" (null fails) and both numbers must be -1. generateEmptyBean(3, 7) passes, but
        // the same bean after setProgress(0) does not.
        return "".equals(pBean.getVideoUrl())
                && "".equals(pBean.getVideoWebUrl())
                && -1 == pBean.getExpireTime()
                && "".equals(pBean.getIconUrl())
                && "".equals(pBean.getCoverUrl())
                && "".equals(pBean.getVideoTitle())
                && "".equals(pBean.getVideoSubTitle())
                && "".equals(pBean.getJumpParam())
                && "".equals(pBean.getJumpListParam())
                && -1L == pBean.getProgress();
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public int getCpId() {
        return mCpId;
    }

    public int getExpireTime() {
        return mExpireTime;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getJumpListParam() {
        return mJumpListParam;
    }

    public String getJumpParam() {
        return mJumpParam;
    }

    public long getProgress() {
        return mProgress;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public String getVideoSubTitle() {
        return mVideoSubTitle;
    }

    public String getVideoTitle() {
        return mVideoTitle;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public String getVideoWebUrl() {
        return mVideoWebUrl;
    }

    public void setCoverUrl(final String pCoverUrl) {
        mCoverUrl = pCoverUrl;
    }

    public void setCpId(final int pCpId) {
        mCpId = pCpId;
    }

    public void setExpireTime(final int pExpireTime) {
        mExpireTime = pExpireTime;
    }

    public void setIconUrl(final String pIconUrl) {
        mIconUrl = pIconUrl;
    }

    public void setJumpListParam(final String pJumpListParam) {
        mJumpListParam = pJumpListParam;
    }

    public void setJumpParam(final String pJumpParam) {
        mJumpParam = pJumpParam;
    }

    public void setProgress(final long pProgress) {
        mProgress = pProgress;
    }

    public void setRequestId(final int pRequestId) {
        mRequestId = pRequestId;
    }

    public void setVideoSubTitle(final String pVideoSubTitle) {
        mVideoSubTitle = pVideoSubTitle;
    }

    public void setVideoTitle(final String pVideoTitle) {
        mVideoTitle = pVideoTitle;
    }

    public void setVideoUrl(final String pVideoUrl) {
        mVideoUrl = pVideoUrl;
    }

    public void setVideoWebUrl(final String pVideoWebUrl) {
        mVideoWebUrl = pVideoWebUrl;
    }

    @Override
    public String toString() {
        return "HandOverResponseBean{" + "mCpId=" + mCpId + ", mVideoUrl='" + mVideoUrl + '\''
                + ", mVideoWebUrl='" + mVideoWebUrl + '\'' + ", mExpireTime=" + mExpireTime
                + ", mIconUrl='" + mIconUrl + '\'' + ", mCoverUrl='" + mCoverUrl + '\''
                + ", mVideoTitle='" + mVideoTitle + '\'' + ", mVideoSubTitle='" + mVideoSubTitle
                + '\'' + ", mJumpParam='" + mJumpParam + '\'' + ", mJumpListParam='" + mJumpListParam
                + '\'' + ", mProgress=" + mProgress + ", mRequestId=" + mRequestId + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel pDest, final int pFlags) {
        pDest.writeInt(this.mCpId);
        // writeString keeps "" as "" rather than null, so a bean built by generateEmptyBean is
        // still recognised as empty after crossing a Parcel.
        pDest.writeString(this.mVideoUrl);
        pDest.writeString(this.mVideoWebUrl);
        pDest.writeInt(this.mExpireTime);
        pDest.writeString(this.mIconUrl);
        pDest.writeString(this.mCoverUrl);
        pDest.writeString(this.mVideoTitle);
        pDest.writeString(this.mVideoSubTitle);
        pDest.writeString(this.mJumpParam);
        pDest.writeString(this.mJumpListParam);
        pDest.writeLong(this.mProgress);
        pDest.writeInt(this.mRequestId);
    }

    /**
     * Reads the fields in the same order and with the same int, string and long calls as
     * writeToParcel; any mismatch misaligns every later field.
     */
    protected HandOverResponseBean(final Parcel pIn) {
        this.mCpId = pIn.readInt();
        this.mVideoUrl = pIn.readString();
        this.mVideoWebUrl = pIn.readString();
        this.mExpireTime = pIn.readInt();
        this.mIconUrl = pIn.readString();
        this.mCoverUrl = pIn.readString();
        this.mVideoTitle = pIn.readString();
        this.mVideoSubTitle = pIn.readString();
        this.mJumpParam = pIn.readString();
        this.mJumpListParam = pIn.readString();
        this.mProgress = pIn.readLong();
        this.mRequestId = pIn.readInt();
    }

    /**
     * Rebuilds responses from a Parcel; newArray allocates an array of nulls of the requested
     * size.
     */
    public static final Parcelable.Creator<HandOverResponseBean> CREATOR = new Parcelable.Creator<HandOverResponseBean>() {
        @Override
        public HandOverResponseBean createFromParcel(Parcel source) {
            return new HandOverResponseBean(source);
        }

        @Override
        public HandOverResponseBean[] newArray(int size) {
            return new HandOverResponseBean[size];
        }
    };
}
