/*
 * Parcelable record of a device: id, name, signal, version, band, user name, extra info and an
 * isOd flag. Identity rests on deviceId alone, since equals and hashCode both use only that field.
 * Two objects with the same id, or both with a null id, are equal and hash alike.
 */
package com.vivo.pcsuite.pcconnect;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Device implements Parcelable {
    public String deviceId;
    public String deviceName;
    public boolean isOd;
    public int signal ;
    public int version;
    public int band;

    public String userName;
    public String extraInfo;

    public Device(){

    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields are file descriptors.
        return 0;
    }


    @Override
    public boolean equals(Object obj) {
        // super.equals is reference identity, used as a fast path before the ids are compared with
        // the null-safe TextUtils.equals.
        if(super.equals(obj)){
            return true;
        }
        if(obj instanceof  Device){
            return TextUtils.equals(deviceId, ((Device)obj).deviceId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return deviceId == null ? 0 : deviceId.hashCode();
    }

    @Override
    public String toString() {
        return "Device{" +
                ", deviceName='" + deviceName + '\'' +
                ", isOd=" + isOd +
                ", signal=" + signal +
                ", version=" + version +
                ", band=" + band +
                ", userName='" + userName + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match Device(Parcel) exactly, because the parcel is read by
        // position; a new field must be added at the same place in both.
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        // isOd is written as a byte, 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte((byte) (isOd ? 1 : 0));
        dest.writeInt(signal);
        dest.writeInt(version);
        dest.writeInt(band);
        dest.writeString(userName);
        dest.writeString(extraInfo);
    }

    public Device(Parcel in){
        deviceId = in.readString();
        deviceName = in.readString();
        isOd = in.readByte() != 0;
        signal = in.readInt();
        version = in.readInt();
        band = in.readInt();
        userName = in.readString();
        extraInfo = in.readString();
    }
}
