/*
 * Converts connect-base client data into the link's own types: scan and connection info into their
 * V types, and status codes into ErrorCode.
 */
package com.vivo.vsync.sdk.device;

import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.vsync.sdk.ErrorCode;

/**
 * Turns the connect-base client's types and status codes into the link's.
 */
public class ConnBaseUtil {

    public static VScanInfo transfer(ScanInfo scanInfo) {
        return new VScanInfo(scanInfo.getDeviceId(), scanInfo.getDeviceName());
    }

    public static VConnectionInfo transfer(ConnectionInfo connectionInfo) {
        VConnectionInfo info = new VConnectionInfo();
        // A null input gives an empty VConnectionInfo rather than null, so callers such as
        // setConnectInfo always get an object.
        if (connectionInfo == null) {
            return info;
        }
        info.setDeviceId(connectionInfo.getDeviceId());
        info.setEndPointName(connectionInfo.getEndPointName());
        info.setAuthToken(connectionInfo.getAuthToken());
        info.setExtraInfo(connectionInfo.getExtraInfo());
        info.setIpString(connectionInfo.getIpString());
        info.setIncomingConnection(connectionInfo.isIncomingConnection());
        info.setRemoteAvatarUrl(connectionInfo.getRemoteAvatarUrl());
        info.setSelfAvatarUrl(connectionInfo.getSelfAvatarUrl());
        info.setSelfOpenId(connectionInfo.getSelfOpenId());
        info.setSelfVivoNickName(connectionInfo.getSelfVivoNickName());
        return info;
    }

    /**
     * A connect-base status or error code as an ErrorCode.
     */
    public static ErrorCode transfer(int code) {
        // 0 and 201 both mean SUCCESS, the same two codes isConnect accepts; any code not listed,
        // for example 5, becomes CONNECT_FAIL.
        switch (code) {
            case 0:
            case 201:
                return ErrorCode.SUCCESS;
            case 103:
                return ErrorCode.BLUETOOTH_DISABLE;
            case 223:
                return ErrorCode.CIPHER_NOT_VALID;
            default:
                return ErrorCode.CONNECT_FAIL;
        }
    }

    /**
     * Whether a connect or layer-switch status means connected: 0 or 201.
     */
    public static boolean isConnect(int status) {
        // Matches the SUCCESS cases of transfer(int), so a status passed to both gives matching
        // answers.
        return status == 0 || status == 201;
    }
}
