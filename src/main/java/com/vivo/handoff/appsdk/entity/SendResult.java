package com.vivo.handoff.appsdk.entity;

/**
 * A send's outcome for a device and app: 0 sent, else the service's or the SDK's error code.
 */
public final class SendResult {
    public final String deviceId;
    public final String appId;
    public int sendResult;

    public SendResult(String deviceId, String appId) {
        this.deviceId = deviceId;
        this.appId = appId;
    }

    public int getSendResult() {
        return sendResult;
    }

    public void setSendResult(int sendResult) {
        this.sendResult = sendResult;
    }

    @Override
    public String toString() {
        return "SendResult{dd='" + deviceId + "', appId='" + appId + "', sendResult=" + sendResult + '}';
    }
}
