/*
 * Carries one hand-off message through a Binder parcel: three ints, then the byte array and the
 * string, each through ParcelUtil. readFromParcel must read in exactly the order writeToParcel
 * writes, or every later field is misread. MsgBeanBytes nests this message inside its own parcel
 * and relies on the same order.
 */
package com.vivo.handoff.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vivo.handoff.util.ParcelUtil;

/**
 * A message carried between the two ends of a hand-off: a string, bytes, or both, with the type
 * and version the receiver dispatches on.
 */
public class HandoffMsg implements Parcelable {
    public int version;
    public int subVersion;
    public int type;
    public byte[] msgBytes;
    public String msgStr;

    public HandoffMsg() {
    }

    protected HandoffMsg(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Public so an existing object can be refilled from a parcel; it overwrites every field.
     */
    public void readFromParcel(Parcel in) {
        version = in.readInt();
        subVersion = in.readInt();
        type = in.readInt();
        msgBytes = ParcelUtil.readBytes(in);
        msgStr = ParcelUtil.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeInt(subVersion);
        dest.writeInt(type);
        ParcelUtil.writeBytes(dest, msgBytes);
        ParcelUtil.writeString(dest, msgStr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HandoffMsg> CREATOR = new Creator<HandoffMsg>() {
        @Override
        public HandoffMsg createFromParcel(Parcel in) {
            return new HandoffMsg(in);
        }

        @Override
        public HandoffMsg[] newArray(int size) {
            return new HandoffMsg[size];
        }
    };

    @Override
    public String toString() {
        // Prints the byte count, -1 when there are no bytes, and leaves the string out.
        return "HandoffMsg{version=" + version + ", subVersion=" + subVersion + ", type=" + type
                + ", bytes=" + (msgBytes == null ? -1 : msgBytes.length) + "}";
    }
}
