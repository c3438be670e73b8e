/*
 * Carries one video's fields across a parcel. Only CREATOR builds instances, reading the fields
 * back in the order writeToParcel wrote them. The getters only read, and videoId has no getter, so
 * it shows up only in the parcel and in toString.
 */
package com.vivo.videopathway.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video a partner video app hands over through the video pathway: its id, cover, title,
 * author, deep link into the partner app, playable URL and update time.
 */
public class VideoDataBean implements Parcelable {
    private String videoId;
    private String coverUrl;
    private String title;
    private String author;
    private String deepLink;
    private String videoUrl;
    private long updateTime;

    /**
     * Reads must follow writeToParcel's order exactly: seven values, with updateTime last.
     * Swapping two of the string reads would silently exchange those fields rather than fail.
     */
    protected VideoDataBean(Parcel in) {
        videoId = in.readString();
        coverUrl = in.readString();
        title = in.readString();
        author = in.readString();
        deepLink = in.readString();
        videoUrl = in.readString();
        updateTime = in.readLong();
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(coverUrl);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(deepLink);
        dest.writeString(videoUrl);
        dest.writeLong(updateTime);
    }

    @Override
    public int describeContents() {
        // Zero declares that the contents hold no file descriptors; every field is a string or a
        // long.
        return 0;
    }

    @Override
    public String toString() {
        // coverUrl and videoUrl are left out of this text.
        return "VideoDataBean{videoId='" + videoId + "', title='" + title + "', author='" + author
                + "', deepLink='" + deepLink + "', updateTime=" + updateTime + '}';
    }

    public static final Creator<VideoDataBean> CREATOR = new Creator<VideoDataBean>() {
        @Override
        public VideoDataBean createFromParcel(Parcel in) {
            return new VideoDataBean(in);
        }

        @Override
        public VideoDataBean[] newArray(int size) {
            return new VideoDataBean[size];
        }
    };
}
