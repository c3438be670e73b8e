/*
 * Pairs a cp id with a request id and carries the pair across a Parcel as two ints, written and
 * read in the same order, cpId first.
 */
package com.vivo.videowidgetmix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class HandOverRequestBean implements Parcelable {
    /** cp标志 */
    private int mCpId;
    /** 请求代码 */
    private int mRequestId;

    public HandOverRequestBean(final int pCpId, final int pRequestId) {
        mCpId = pCpId;
        mRequestId = pRequestId;
    }

    /**
     * Leaves both ids at 0.
     */
    public HandOverRequestBean() {
    }

    public int getCpId() {
        return mCpId;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public void setCpId(final int pCpId) {
        mCpId = pCpId;
    }

    public void setRequestId(final int pRequestId) {
        mRequestId = pRequestId;
    }

    @Override
    public String toString() {
        return "HandOverRequestBean{" + "mCpId=" + mCpId + ", mRequestId=" + mRequestId + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel pDest, final int pFlags) {
        // The order must match the Parcel constructor. Swapping one side without the other swaps
        // the two values on arrival, with no error raised, since both are ints.
        pDest.writeInt(this.mCpId);
        pDest.writeInt(this.mRequestId);
    }

    protected HandOverRequestBean(final Parcel pIn) {
        this.mCpId = pIn.readInt();
        this.mRequestId = pIn.readInt();
    }

    /**
     * Rebuilds requests from a Parcel; newArray only allocates an array of nulls.
     */
    public static final Creator<HandOverRequestBean> CREATOR = new Creator<HandOverRequestBean>() {
        @Override
        public HandOverRequestBean createFromParcel(Parcel source) {
            return new HandOverRequestBean(source);
        }

        @Override
        public HandOverRequestBean[] newArray(int size) {
            return new HandOverRequestBean[size];
        }
    };
}
