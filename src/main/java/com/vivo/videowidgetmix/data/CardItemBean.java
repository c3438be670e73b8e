/*
 * Describes one video card, carrying its ids, links, display text and timing, and defines both a
 * sort order and an equality test over it. Sorting puts the most recently updated cards first,
 * then breaks ties by ascending cpId and then ascending itemType. Equality looks at a different
 * set of fields: cpId, itemType, both titles, coverUrl and jumpParam. Because of this, a
 * comparison result of 0 and equals are decided separately. Every field is a primitive or a
 * String, which keeps the class usable with Java serialization.
 */
package com.vivo.videowidgetmix.data;

import app.common.VideoWidgetLog;

import android.text.TextUtils;

import java.io.Serializable;

public class CardItemBean implements Serializable, Comparable<CardItemBean> {
    /** 优先级，默认-1 **/
    private int priority = -1;
    /** cp标志 */
    private int cpId;
    /** 类型 */
    private int itemType;
    /** 视频native-url */
    private String videoUrl;
    /** 视频web-url */
    private String videoWebUrl;
    /** 图标图片地址 */
    private String iconUrl;
    /** 封面地址 */
    private String coverUrl;
    /** 标题 */
    private String videoTitle;
    /** 副标题 */
    private String videoSubTitle;
    /** 跳转url */
    private String jumpParam;
    /** 列表跳转 ***/
    private String jumpListParam;
    /** 截止时间 */
    private int expireTime;
    /** 消失时间 */
    private int disappearTime;
    /** 更新时间 */
    private long updateTime;
    /** 手机唯一描述 */
    private String phoneDeviceId;

    /**
     * Leaves priority at -1 and every other field at its Java default (0 or null) until setters
     * fill them.
     */
    public CardItemBean() {
    }

    public void setVideoSubTitle(String videoSubTitle) {
        this.videoSubTitle = videoSubTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoWebUrl(String videoWebUrl) {
        this.videoWebUrl = videoWebUrl;
    }

    /**
     * A shorter log form than toString, limited to cpId, itemType, coverUrl, videoTitle and
     * updateTime.
     */
    public String describeCard() {
        return "CardItemBean{"
                + "mCpId=" + cpId
                + ", mItemType=" + itemType
                + ", mCoverUrl='" + coverUrl + '\''
                + ", mVideoTitle='" + videoTitle + '\''
                + ", mUpdateTime=" + updateTime
                + '}';
    }

    @Override
    public int compareTo(CardItemBean other) {
        // The difference is held in a long and only its sign is returned, so any gap collapses to
        // -1, 0 or 1.
        long interval;
        // Subtracting this from other reverses the usual order. With this.updateTime 200 and
        // other.updateTime 100, interval is -100, the method returns -1, and the newer card sorts
        // first.
        interval = other.getUpdateTime() - this.getUpdateTime();
        if (interval == 0) {
            // Equal times fall back to ascending cpId, then to ascending itemType. For example,
            // cpId 2 against cpId 5 gives -3, so the card with cpId 2 comes first.
            interval = this.getCpId() - other.getCpId();
            if (interval == 0) {
                interval = this.getItemType() - other.getItemType();
            }
        }
        // 更新时间新的排在前面
        return interval > 0 ? 1 : (interval < 0 ? -1 : 0);
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getCpId() {
        return cpId;
    }

    public int getDisappearTime() {
        return disappearTime;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getItemType() {
        return itemType;
    }

    public String getJumpListParam() {
        return jumpListParam;
    }

    public String getJumpParam() {
        return jumpParam;
    }

    public String getPhoneDeviceId() {
        return phoneDeviceId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getVideoSubTitle() {
        return videoSubTitle;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoWebUrl() {
        return videoWebUrl;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof CardItemBean)){
            return false;
        }
        // Urls, icon, list jump, times, priority and device id play no part in the match below.
        CardItemBean data = (CardItemBean) object;
        int cpIdOther = data.getCpId();
        int itemTypeOther = data.getItemType();
        String videoTitleOther = data.getVideoTitle();
        String videoSubTitleOther = data.getVideoSubTitle();
        String coverUrlOther = data.getCoverUrl();
        String jumpParamOther = data.getJumpParam();
        // Logs both sides at debug level on every call, so equality checks inside loops or
        // collection lookups each add a log line.
        VideoWidgetLog.logDebug("CardItemBean_isEquals", "cpId: " + cpIdOther + " " + getCpId()
                + " itemType: " + itemTypeOther + " " + getItemType() + " videoTitle: " + videoTitleOther
                + " " + getVideoTitle() + " videoSubTitle:" + videoSubTitleOther + " " + getVideoSubTitle()
                + " coverUrl: " + coverUrlOther + " " + getCoverUrl() +" jumpParam: " + jumpParamOther
                + " " + getJumpParam());
        // TextUtils.equals treats two nulls as equal and a null against a non-null as different,
        // so cards whose titles or links are unset can still match each other.
        return this.getCpId() == cpIdOther
                && this.getItemType() == itemTypeOther
                && TextUtils.equals(this.getVideoTitle(), videoTitleOther)
                && TextUtils.equals(this.getVideoSubTitle(), videoSubTitleOther)
                && TextUtils.equals(this.getCoverUrl(), coverUrlOther)
                && TextUtils.equals(this.getJumpParam(), jumpParamOther);
    }

    public void setCoverUrl(final String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setCpId(final int cpId) {
        this.cpId = cpId;
    }

    public void setDisappearTime(final int disappearTime) {
        this.disappearTime = disappearTime;
    }

    public void setExpireTime(final int expireTime) {
        this.expireTime = expireTime;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setItemType(final int itemType) {
        this.itemType = itemType;
    }

    public void setJumpListParam(final String jumpListParam) {
        this.jumpListParam = jumpListParam;
    }

    public void setJumpParam(final String jumpParam) {
        this.jumpParam = jumpParam;
    }

    public void setUpdateTime(final long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // Lists every field except priority.
        return "CardItemBean{" + "mCpId=" + cpId + ", mItemType=" + itemType + ", mVideoUrl='" + videoUrl
                + '\'' + ", mVideoWebUrl='" + videoWebUrl + '\'' + ", mIconUrl='" + iconUrl + '\''
                + ", mCoverUrl='" + coverUrl + '\'' + ", mVideoTitle='" + videoTitle + '\''
                + ", mVideoSubTitle='" + videoSubTitle + '\'' + ", mJumpParam='" + jumpParam + '\''
                + ", mJumpListParam='" + jumpListParam + '\'' + ", mExpireTime=" + expireTime
                + ", mDisappearTime=" + disappearTime + ", mUpdateTime=" + updateTime + ", mPhoneDeviceId='"
                + phoneDeviceId + '\'' + '}';
    }

    /**
     * 构造函数
     */
    public CardItemBean(final int pCpId, final int pItemType, final String pVideoUrl,
            final String pVideoWebUrl, final String pIconUrl, final String pCoverUrl, final String pVideoTitle,
            final String pVideoSubTitle, final String pJumpParam, final String pJumpListParam,
            final int pExpireTime, final int pDisappearTime, final long pUpdateTime,
            final String pPhoneDeviceId) {
        // Sets every field except priority, which keeps its -1 default. phoneDeviceId has no
        // setter, so this constructor is where it gets a value.
        cpId = pCpId;
        itemType = pItemType;
        videoUrl = pVideoUrl;
        videoWebUrl = pVideoWebUrl;
        iconUrl = pIconUrl;
        coverUrl = pCoverUrl;
        videoTitle = pVideoTitle;
        videoSubTitle = pVideoSubTitle;
        jumpParam = pJumpParam;
        jumpListParam = pJumpListParam;
        expireTime = pExpireTime;
        disappearTime = pDisappearTime;
        updateTime = pUpdateTime;
        phoneDeviceId = pPhoneDeviceId;
    }
}
