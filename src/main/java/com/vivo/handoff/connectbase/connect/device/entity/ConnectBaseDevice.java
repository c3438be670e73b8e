/*
 * Holds one peer device's identity and link details, built from whichever source described it: a
 * connection, a scan hit or a service-side HandoffDevice. Each constructor fills only what its
 * source carries and leaves the other fields null. Later connection results and infos are merged
 * in through supplementaryDeviceInfo, which overwrites a field only with a value that is present,
 * so details learnt earlier survive a sparser update.
 */
package com.vivo.handoff.connectbase.connect.device.entity;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.handoff.service.aidl.HandoffDevice;
import com.vivo.handoff.util.ObjectUtils;

/**
 * A device the connect-base links talk to: the id, name and MAC address it was found or connected
 * with, plus the address and account details that connection results add.
 */
public class ConnectBaseDevice {
    public String deviceId;
    public String deviceName;
    public String macAddress;
    public String remoteIp;
    public String selfAvatarUrl;
    public String remoteAvatarUrl;
    public String selfOpenId;
    public String selfVivoNickName;

    public ConnectBaseDevice() {
    }

    /**
     * A connection gives no MAC address. The account fields come from the same info through
     * supplementaryDeviceInfo with no result, so only the non-null ones are set.
     */
    public ConnectBaseDevice(ConnectionInfo connectionInfo) {
        deviceId = connectionInfo.getDeviceId();
        deviceName = connectionInfo.getEndPointName();
        remoteIp = connectionInfo.getIpString();
        supplementaryDeviceInfo(null, connectionInfo);
    }

    /**
     * A scan hit gives the id, name and MAC address, but no IP or account details.
     */
    public ConnectBaseDevice(ScanInfo scanInfo) {
        deviceId = scanInfo.getDeviceId();
        deviceName = scanInfo.getDeviceName();
        macAddress = scanInfo.getMacAddress();
    }

    /**
     * Copies all eight fields straight across, nulls included.
     */
    public ConnectBaseDevice(HandoffDevice handoffDevice) {
        deviceId = handoffDevice.deviceId;
        deviceName = handoffDevice.deviceName;
        macAddress = handoffDevice.macAddress;
        remoteIp = handoffDevice.remoteIp;
        selfAvatarUrl = handoffDevice.selfAvatarUrl;
        remoteAvatarUrl = handoffDevice.remoteAvatarUrl;
        selfOpenId = handoffDevice.selfOpenId;
        selfVivoNickName = handoffDevice.selfVivoNickName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Takes the peer's address from the result and the account details from the connection's
     * info; values a side does not carry are kept.
     */
    public void supplementaryDeviceInfo(@Nullable ConnectionResult connectionResult, @Nullable ConnectionInfo connectionInfo) {
        // Both a null and an empty IP count as absent and leave remoteIp as it was, for example
        // the IP a ConnectionInfo already set.
        if (connectionResult != null && !TextUtils.isEmpty(connectionResult.getRemoteIpAddress())) {
            remoteIp = connectionResult.getRemoteIpAddress();
        }
        if (connectionInfo != null) {
            // Unlike the IP check, only null is skipped here: an empty string does overwrite the
            // field.
            if (connectionInfo.getSelfAvatarUrl() != null) {
                selfAvatarUrl = connectionInfo.getSelfAvatarUrl();
            }
            if (connectionInfo.getRemoteAvatarUrl() != null) {
                remoteAvatarUrl = connectionInfo.getRemoteAvatarUrl();
            }
            if (connectionInfo.getSelfOpenId() != null) {
                selfOpenId = connectionInfo.getSelfOpenId();
            }
            if (connectionInfo.getSelfVivoNickName() != null) {
                selfVivoNickName = connectionInfo.getSelfVivoNickName();
            }
        }
    }

    @Override
    public String toString() {
        // The name, MAC address and IP go through ObjectUtils.judgeCurrentObject, while the id is
        // printed as it is. The avatar and account fields are left out.
        return "ConnectBaseDevice{" +
                "dd='" + deviceId + '\'' +
                ", deviceName='" + ObjectUtils.judgeCurrentObject(deviceName) + '\'' +
                ", macAddress='" + ObjectUtils.judgeCurrentObject(macAddress) + '\'' +
                ", remoteIp='" + ObjectUtils.judgeCurrentObject(remoteIp) + '\'' +
                '}';
    }
}
