/*
 * A message type with no reply; its Builder fills a single Notification in place.
 */
package com.vivo.vsync.sdk.data;

import com.vivo.vsync.sdk.channel.RemoteInfo;

/**
 * A one-way message: sent with no answer, or the link's own event to its receivers.
 */
public class Notification extends Message {

    @Override
    public int getType() {
        return TYPE_NOTIFICATION;
    }

    /**
     * Each Builder holds one instance and build returns that same object, so using the builder
     * again after build changes the notification already returned; seqId is not set here.
     */
    public static class Builder {
        private final Notification notification = new Notification();

        public Builder action(String action) {
            notification.action = action;
            return this;
        }

        public Builder remoteInfo(RemoteInfo remoteInfo) {
            notification.remoteInfo = remoteInfo;
            return this;
        }

        public Builder subData(IParcelData subData) {
            notification.subData = subData;
            return this;
        }

        public Builder dataParams(String dataParams) {
            notification.dataParams = dataParams;
            return this;
        }

        public Notification build() {
            return notification;
        }
    }
}
