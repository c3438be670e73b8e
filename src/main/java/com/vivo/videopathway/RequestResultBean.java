/*
 * Carries a request's result code, error message, data type and an optional VideoDataBean across
 * processes as a Parcelable. Only dataType and videoDataBean have getters, so resultCode and
 * errorMsg are visible only through toString and the parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, because the parcel carries no field names.
 */
package com.vivo.videopathway;

import android.os.Parcel;
import android.os.Parcelable;

import com.vivo.videopathway.data.VideoDataBean;

public class RequestResultBean implements Parcelable {

    private int resultCode;
    private String errorMsg;
    private int dataType;
    /**
     * Written with writeParcelable, so it may be null and comes back null.
     */
    private VideoDataBean videoDataBean;

    public int getDataType() {
        return dataType;
    }

    public VideoDataBean getVideoDataBean() {
        return videoDataBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "RequestResultBean{" +
                "resultCode=" + resultCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", dataType=" + dataType +
                ", videoDataBean=" + videoDataBean +
                '}';
    }

    /**
     * The write order here (int, string, int, parcelable) must match the read order in the Parcel
     * constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.resultCode);
        dest.writeString(this.errorMsg);
        dest.writeInt(this.dataType);
        dest.writeParcelable(this.videoDataBean, flags);
    }

    public RequestResultBean() {
    }

    protected RequestResultBean(Parcel in) {
        this.resultCode = in.readInt();
        this.errorMsg = in.readString();
        this.dataType = in.readInt();
        // The VideoDataBean class loader lets readParcelable resolve the class name that
        // writeParcelable recorded.
        this.videoDataBean = in.readParcelable(VideoDataBean.class.getClassLoader());
    }

    /**
     * Parcel looks up this static field by the name CREATOR when unmarshalling, and uses it to
     * create RequestResultBean arrays.
     */
    public static final Parcelable.Creator<RequestResultBean> CREATOR = new Parcelable.Creator<RequestResultBean>() {
        @Override
        public RequestResultBean createFromParcel(Parcel source) {
            return new RequestResultBean(source);
        }

        @Override
        public RequestResultBean[] newArray(int size) {
            return new RequestResultBean[size];
        }
    };
}
