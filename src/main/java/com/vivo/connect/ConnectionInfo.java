/*
 * Describes a connection being set up with a remote device: its ids, endpoint name, auth token,
 * extra info and IP, an incoming flag, and the avatar and account details of the local side. Each
 * field has a plain getter and setter with no checks. Gson fills the fields directly from JSON
 * through ParamConverter.toConnectionInfo.
 */
package com.vivo.connect;

/**
 * What the service tells about a connection being set up with a remote device (JSON from the
 * service).
 */
public class ConnectionInfo {

    private String deviceId;
    private String endPointName;
    private String authToken;
    private String extraInfo;
    private String ipString;
    /**
     * Gson maps fields by name, so the JSON key for this flag is isIncomingConnection, with the is
     * prefix, even though the setter is named setIncomingConnection.
     */
    private boolean isIncomingConnection;
    private String remoteAvatarUrl;
    private String selfAvatarUrl;
    private String selfOpenId;
    private String selfVivoNickName;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getEndPointName() {
        return endPointName;
    }

    public void setEndPointName(String endPointName) {
        this.endPointName = endPointName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getIpString() {
        return ipString;
    }

    public void setIpString(String ipString) {
        this.ipString = ipString;
    }

    public boolean isIncomingConnection() {
        return isIncomingConnection;
    }

    public void setIncomingConnection(boolean incomingConnection) {
        isIncomingConnection = incomingConnection;
    }

    public String getRemoteAvatarUrl() {
        return remoteAvatarUrl;
    }

    public void setRemoteAvatarUrl(String remoteAvatarUrl) {
        this.remoteAvatarUrl = remoteAvatarUrl;
    }

    public String getSelfAvatarUrl() {
        return selfAvatarUrl;
    }

    public void setSelfAvatarUrl(String selfAvatarUrl) {
        this.selfAvatarUrl = selfAvatarUrl;
    }

    public String getSelfOpenId() {
        return selfOpenId;
    }

    public void setSelfOpenId(String selfOpenId) {
        this.selfOpenId = selfOpenId;
    }

    public String getSelfVivoNickName() {
        return selfVivoNickName;
    }

    public void setSelfVivoNickName(String selfVivoNickName) {
        this.selfVivoNickName = selfVivoNickName;
    }

    @Override
    public String toString() {
        // Prints only deviceId, endPointName and the incoming flag, so the token, IP, avatar and
        // account fields stay out of logs.
        return "ConnectionInfo{deviceId=" + deviceId + ", endPointName=" + endPointName
                + ", isIncomingConnection=" + isIncomingConnection + "}";
    }
}
