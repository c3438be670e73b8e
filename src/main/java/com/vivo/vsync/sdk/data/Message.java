/*
 * Base of every link message: Request, Response and Notification each fill these fields through
 * their own Builder and name themselves through getType.
 */
package com.vivo.vsync.sdk.data;

import com.vivo.vsync.sdk.channel.RemoteInfo;

/**
 * A message of the link. Sent, remoteInfo names the target device; received, the device it came
 * from.
 */
public abstract class Message {
    /**
     * getType returns one of these three values, one per subclass.
     */
    public static final int TYPE_REQUEST = 1;
    public static final int TYPE_RESPONSE = 2;
    public static final int TYPE_NOTIFICATION = 3;

    protected String seqId;
    protected String action;
    protected RemoteInfo remoteInfo;
    protected String dataParams;
    protected IParcelData subData;
    protected IMessageSendListener messageSendListener;

    public abstract int getType();

    public String getSeqId() {
        return seqId;
    }

    /**
     * The only setter of seqId here besides the Response builder; the Request and Notification
     * builders leave it unset.
     */
    public void setSeqId(String seqId) {
        this.seqId = seqId;
    }

    public String getAction() {
        return action;
    }

    public RemoteInfo getRemoteInfo() {
        return remoteInfo;
    }

    public String getDataParams() {
        return dataParams;
    }

    public IParcelData getSubData() {
        return subData;
    }

    public IMessageSendListener getMessageSendListener() {
        return messageSendListener;
    }

    public void setMessageSendListener(IMessageSendListener messageSendListener) {
        this.messageSendListener = messageSendListener;
    }

    @Override
    public String toString() {
        // dataParams and the send listener are left out of the text.
        return getClass().getSimpleName() + "{seqId='" + seqId + "', action='" + action
                + "', remoteInfo=" + remoteInfo + ", subData=" + subData + "}";
    }
}
