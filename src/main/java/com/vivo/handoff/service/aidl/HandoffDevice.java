/*
 * Describes a device to connect to. It carries version, type and auth ints plus id, name, address,
 * avatar, nickname, IP and openId strings. Gson sees these fields through short keys set by
 * @SerializedName, and Binder sees them through a fixed Parcel order. Identity rests on deviceId
 * alone: equals and hashCode ignore every other field.
 */
package com.vivo.handoff.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.vivo.handoff.util.ObjectUtils;
import com.vivo.handoff.util.ParcelUtil;

import java.util.Objects;

/**
 * desc   : 待连接设备
 */
public class HandoffDevice implements Parcelable {
    /**
     * 服务协议版本号
     */
    @SerializedName("srvV")
    public int serviceVer;
    /**
     * 设备类型
     */
    @SerializedName("devT")
    public int deviceType;
    /**
     * 认证类型
     */
    @SerializedName("authT")
    public int authType;
    /**
     * 设备Id
     */
    @SerializedName("devId")
    public String deviceId;

    /**
     * 设备名称
     */

    @SerializedName("devNm")
    public String deviceName;

    /**
     * 设备的mac地址
     */
    @SerializedName("macAdd")
    public String macAddress;

    /**
     * 本人vivo头像地址
     */
    @SerializedName("selfAva")
    public String selfAvatarUrl;
    /**
     * 对端设备vivo头像地址
     */
    @SerializedName("remoteAva")
    public String remoteAvatarUrl;
    /**
     * 本人昵称
     */
    @SerializedName("selfNikNm")
    public String selfVivoNickName;
    /**
     * 对端的ip地址
     */
    @SerializedName("ipAdd")
    public String remoteIp;
    /**
     * 本人openId
     */
    @SerializedName("openId")
    public String selfOpenId;

    /**
     * Sets only the four core fields; the other strings stay null until assigned directly.
     */
    public HandoffDevice(int serviceVer, String deviceId, int deviceType, int authType) {
        this.serviceVer = serviceVer;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.authType = authType;
    }

    /**
     * Two records with the same deviceId are equal even if name, type or addresses differ; two
     * null ids are also equal through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HandoffDevice that = (HandoffDevice) o;
        return Objects.equals(deviceId, that.deviceId);
    }

    /**
     * Hashes deviceId alone, matching equals so the class behaves consistently as a HashMap key or
     * HashSet element.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deviceId);
    }

    public HandoffDevice() {
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Write order must match the Parcel constructor and readFromParcel field for field, or every
     * later value is read into the wrong field. deviceId is the one string written through
     * ParcelUtil's length-prefixed byte form. That slot must therefore be read back with
     * ParcelUtil.readString, not Parcel.readString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serviceVer);
        dest.writeInt(deviceType);
        dest.writeInt(authType);
        ParcelUtil.writeString(dest, deviceId);
        dest.writeString(deviceName);
        dest.writeString(macAddress);
        dest.writeString(selfAvatarUrl);
        dest.writeString(remoteAvatarUrl);
        dest.writeString(selfVivoNickName);
        dest.writeString(remoteIp);
        dest.writeString(selfOpenId);
    }

    /**
     * Reads in exactly the order writeToParcel wrote: three ints, the ParcelUtil-encoded deviceId,
     * then seven plain strings.
     */
    public HandoffDevice(Parcel in) {
        serviceVer = in.readInt();
        deviceType = in.readInt();
        authType = in.readInt();
        deviceId = ParcelUtil.readString(in);
        deviceName = in.readString();
        macAddress = in.readString();
        selfAvatarUrl = in.readString();
        remoteAvatarUrl = in.readString();
        selfVivoNickName = in.readString();
        remoteIp = in.readString();
        selfOpenId = in.readString();
    }

    /**
     * Required by the Parcelable contract so Binder and ParcelUtil.unpack can rebuild instances
     * through the Parcel constructor.
     */
    public static final Creator<HandoffDevice> CREATOR = new Creator<HandoffDevice>() {
        @Override
        public HandoffDevice createFromParcel(Parcel in) {
            return new HandoffDevice(in);
        }

        @Override
        public HandoffDevice[] newArray(int size) {
            return new HandoffDevice[size];
        }
    };

    /**
     * Refills an existing instance in place using the same order as the constructor, so a change
     * to one of the three must be applied to all.
     */
    public void readFromParcel(Parcel in) {
        serviceVer = in.readInt();
        deviceType = in.readInt();
        authType = in.readInt();
        deviceId = ParcelUtil.readString(in);

        deviceName = in.readString();
        macAddress = in.readString();
        selfAvatarUrl = in.readString();
        remoteAvatarUrl = in.readString();
        selfVivoNickName = in.readString();
        remoteIp = in.readString();
        selfOpenId = in.readString();
    }


    /**
     * deviceId appears under the label "dd". Six of the optional strings pass through
     * ObjectUtils.judgeCurrentObject before printing, while deviceId and selfOpenId are printed as
     * they are.
     */
    @Override
    public String toString() {
        return "HandoffDevice{" +
                "serviceVer=" + serviceVer +
                ", deviceType=" + deviceType +
                ", authType=" + authType +
                ", dd='" + deviceId + '\'' +

                ", deviceName='" + ObjectUtils.judgeCurrentObject(deviceName) + '\'' +
                ", macAddress='" + ObjectUtils.judgeCurrentObject(macAddress) + '\'' +
                ", selfAvatarUrl='" + ObjectUtils.judgeCurrentObject(selfAvatarUrl) + '\'' +
                ", remoteAvatarUrl='" + ObjectUtils.judgeCurrentObject(remoteAvatarUrl) + '\'' +
                ", selfVivoNickName='" + ObjectUtils.judgeCurrentObject(selfVivoNickName) + '\'' +
                ", remoteIp='" + ObjectUtils.judgeCurrentObject(remoteIp) + '\'' +
                ", selfOpenId='" + selfOpenId + '\'' +
                '}';
    }
}
