/*
 * Parcels a frame body as the type, then three strings through ParcelUtil, then an int flag
 * followed by a nested HandoffMsg only when the flag is nonzero. The flag lets a null HandoffMsg
 * survive the round trip: writeToParcel writes 0 and nothing more, and the reader leaves the field
 * null. The reading constructor and writeToParcel must keep the same field order.
 */
package com.vivo.handoff.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vivo.handoff.util.ParcelUtil;

/**
 * One WLAN frame's body: the message type, the sender's device and app ids, and either a string
 * or a HandoffMsg.
 */
public class MsgBeanBytes implements Parcelable {
    public int msgType;
    public String dd;
    public String appId;
    public String message;
    public HandoffMsg handoffMsg;

    public MsgBeanBytes(int msgType, String dd, String appId, String message, HandoffMsg handoffMsg) {
        this.msgType = msgType;
        this.dd = dd;
        this.appId = appId;
        this.message = message;
        this.handoffMsg = handoffMsg;
    }

    /**
     * For example, msgType 5 with no HandoffMsg is written as 5, the three strings, then 0, and
     * reading stops after that 0.
     */
    protected MsgBeanBytes(Parcel in) {
        msgType = in.readInt();
        dd = ParcelUtil.readString(in);
        appId = ParcelUtil.readString(in);
        message = ParcelUtil.readString(in);
        if (in.readInt() != 0) {
            handoffMsg = HandoffMsg.CREATOR.createFromParcel(in);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(msgType);
        ParcelUtil.writeString(dest, dd);
        ParcelUtil.writeString(dest, appId);
        ParcelUtil.writeString(dest, message);
        if (handoffMsg == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            // The message is written inline with the same flags rather than as a Parcelable with
            // its class name, which is why the reader calls HandoffMsg.CREATOR directly.
            handoffMsg.writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MsgBeanBytes> CREATOR = new Creator<MsgBeanBytes>() {
        @Override
        public MsgBeanBytes createFromParcel(Parcel in) {
            return new MsgBeanBytes(in);
        }

        @Override
        public MsgBeanBytes[] newArray(int size) {
            return new MsgBeanBytes[size];
        }
    };
}
