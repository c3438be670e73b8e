/*
 * Bundles a video's cp id, protocol, links, display text, expiry, playback progress and model name
 * into a Parcelable. writeToParcel and the Parcel constructor walk the same thirteen fields in the
 * same order, with matching int, long and string calls. mDeviceId stays outside the Parcel, so a
 * rebuilt bean has it null until setDeviceId is called again.
 */
package com.vivo.videowidgetmix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class HandOffBean implements Parcelable {
    /** cp标志 */
    private int mCpId;
    /** 协议 */
    private int mProtocol;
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
    /** 设备名 */
    private String mModelName;
    /** 设备唯一id，不写入Parcel */
    private String mDeviceId;

    /**
     * 构造函数
     */
    public HandOffBean(int pCpId, int pProtocol, String pVideoUrl, String pVideoWebUrl,
            int pExpireTime, String pIconUrl,
            String pCoverUrl, String pVideoTitle, String pVideoSubTitle, String pJumpParam,
            String pJumpListParam, long pProgress, String pModelName) {
        // Leaves mDeviceId null; only setDeviceId assigns it.
        mCpId = pCpId;
        mProtocol = pProtocol;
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
        mModelName = pModelName;
    }

    /**
     * Leaves every field at its Java default (0 or null).
     */
    public HandOffBean() {
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public int getCpId() {
        return mCpId;
    }

    /**
     * On a bean rebuilt from a Parcel this returns null unless setDeviceId has been called on that
     * bean.
     */
    public String getDeviceId() {
        return mDeviceId;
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

    public String getModelName() {
        return mModelName;
    }

    public long getProgress() {
        return mProgress;
    }

    public int getProtocol() {
        return mProtocol;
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

    public void setDeviceId(final String pDeviceId) {
        mDeviceId = pDeviceId;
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

    public void setModelName(final String pModelName) {
        mModelName = pModelName;
    }

    public void setProgress(final long pProgress) {
        mProgress = pProgress;
    }

    public void setProtocol(final int pProtocol) {
        mProtocol = pProtocol;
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
        // Prints every field except mDeviceId.
        return "HandOffBean{" + "mCpId=" + mCpId + ", mProtocol=" + mProtocol + ", mVideoUrl='"
                + mVideoUrl + '\'' + ", mVideoWebUrl='" + mVideoWebUrl + '\'' + ", mExpireTime="
                + mExpireTime + ", mIconUrl='" + mIconUrl + '\'' + ", mCoverUrl='" + mCoverUrl
                + '\'' + ", mVideoTitle='" + mVideoTitle + '\'' + ", mVideoSubTitle='"
                + mVideoSubTitle + '\'' + ", mJumpParam='" + mJumpParam + '\'' + ", mJumpListParam='"
                + mJumpListParam + '\'' + ", mProgress=" + mProgress + ", mModelName='" + mModelName
                + '\'' + '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because only primitives and strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel pDest, final int pFlags) {
        // This write sequence is the wire format. The Parcel constructor reads the same sequence,
        // and the widths must line up as well: reading a long where an int was written shifts
        // every later field.
        pDest.writeInt(this.mCpId);
        pDest.writeInt(this.mProtocol);
        // Strings go through writeString, which accepts null, so any unset text field comes back
        // as null.
        pDest.writeString(this.mVideoUrl);
        pDest.writeString(this.mVideoWebUrl);
        pDest.writeInt(this.mExpireTime);
        pDest.writeString(this.mIconUrl);
        pDest.writeString(this.mCoverUrl);
        pDest.writeString(this.mVideoTitle);
        pDest.writeString(this.mVideoSubTitle);
        pDest.writeString(this.mJumpParam);
        pDest.writeString(this.mJumpListParam);
        // mProgress is the only long here; it is written with writeLong and read back with
        // readLong.
        pDest.writeLong(this.mProgress);
        pDest.writeString(this.mModelName);
    }

    /**
     * Mirrors writeToParcel step by step, so a change to either method needs the same change in
     * the other.
     */
    protected HandOffBean(final Parcel pIn) {
        this.mCpId = pIn.readInt();
        this.mProtocol = pIn.readInt();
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
        this.mModelName = pIn.readString();
    }

    /**
     * Rebuilds beans from a Parcel; newArray returns an array of nulls of the requested size.
     */
    public static final Creator<HandOffBean> CREATOR = new Creator<HandOffBean>() {
        @Override
        public HandOffBean createFromParcel(Parcel source) {
            return new HandOffBean(source);
        }

        @Override
        public HandOffBean[] newArray(int size) {
            return new HandOffBean[size];
        }
    };
}
