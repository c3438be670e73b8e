/*
 * Mutable holder for connection details: auth token, device id, endpoint name, extra info, IP
 * text, an incoming-connection flag, avatar URLs, open id and nickname. Fields have plain getters
 * and setters with no validation or defaults beyond null and false; LocalDeviceManager keeps one
 * instance for the local device and fills its device id.
 */
package com.vivo.vsync.sdk.device;

public class VConnectionInfo {
    /**
     *  认证token
     */
    private String authToken;
    /**
     * 唯一设备id
     */
    private String deviceId;
    /**
     * 连接 endPointName
     */
    private String endPointName;
    /**
     * 扩展信息
     */
    private String extraInfo;
    /**
     * Kept as free text; nothing here parses or checks it.
     */
    private String ipString;
    /**
     * 是否是入站连接（作为server端）
     */
    private boolean isIncomingConnection;
    /**
     * 远端头像 url
     */
    private String remoteAvatarUrl;
    /**
     * 自身头像 url
     */
    private String selfAvatarUrl;
    /**
     * 手机openId
     */
    private String selfOpenId;
    /**
     * 手机vivo名字信息
     */
    private String selfVivoNickName;

    public String getAuthToken() {
        return authToken;
    }

    /**
     * LocalDeviceManager treats a null or empty value as "not resolved yet" and queries the client
     * proxy again.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public String getEndPointName() {
        return endPointName;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getIpString() {
        return ipString;
    }

    public String getRemoteAvatarUrl() {
        return remoteAvatarUrl;
    }

    public String getSelfAvatarUrl() {
        return selfAvatarUrl;
    }

    public String getSelfOpenId() {
        return selfOpenId;
    }

    public String getSelfVivoNickName() {
        return selfVivoNickName;
    }

    public boolean isIncomingConnection() {
        return isIncomingConnection;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Accepts empty values; LocalDeviceManager stores the proxy's answer here even when it is
     * empty.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEndPointName(String endPointName) {
        this.endPointName = endPointName;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Backs isIncomingConnection(), which stays false until this is called.
     */
    public void setIncomingConnection(boolean incomingConnection) {
        isIncomingConnection = incomingConnection;
    }

    public void setIpString(String ipString) {
        this.ipString = ipString;
    }

    public void setRemoteAvatarUrl(String remoteAvatarUrl) {
        this.remoteAvatarUrl = remoteAvatarUrl;
    }

    public void setSelfAvatarUrl(String selfAvatarUrl) {
        this.selfAvatarUrl = selfAvatarUrl;
    }

    public void setSelfOpenId(String selfOpenId) {
        this.selfOpenId = selfOpenId;
    }

    public void setSelfVivoNickName(String selfVivoNickName) {
        this.selfVivoNickName = selfVivoNickName;
    }

    /**
     * Prints all ten fields in an order different from their declaration order; unset fields
     * appear as null.
     */
    @Override
    public String toString() {
        return "VConnectionInfo{" +
                "authToken='" + authToken + '\'' +
                ", endPointName='" + endPointName + '\'' +
                ", isIncomingConnection=" + isIncomingConnection +
                ", deviceId='" + deviceId + '\'' +
                ", selfVivoNickName='" + selfVivoNickName + '\'' +
                ", selfOpenId='" + selfOpenId + '\'' +
                ", selfAvatarUrl='" + selfAvatarUrl + '\'' +
                ", remoteAvatarUrl='" + remoteAvatarUrl + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                ", ipString='" + ipString + '\'' +
                '}';
    }
}
