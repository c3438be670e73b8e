package com.vivo.vsync.sdk.data;

import com.vivo.vsync.sdk.channel.RemoteInfo;

/**
 * A message that waits for the remote's Response, at most getTimeout() ms.
 */
public class Request extends Message {
    /**
     * Used when the builder is given no timeout.
     */
    public static final long DEFAULT_TIMEOUT = 10000L;

    private RemoteInfo originInfo;
    private long timeout = DEFAULT_TIMEOUT;

    @Override
    public int getType() {
        return TYPE_REQUEST;
    }

    /**
     * The sending device and service, so the receiver can answer.
     */
    public RemoteInfo getOriginInfo() {
        return originInfo;
    }

    public long getTimeout() {
        return timeout;
    }

    public static class Builder {
        private final Request request = new Request();

        public Builder action(String action) {
            request.action = action;
            return this;
        }

        public Builder remoteInfo(RemoteInfo remoteInfo) {
            request.remoteInfo = remoteInfo;
            return this;
        }

        public Builder originRemoteInfo(RemoteInfo originInfo) {
            request.originInfo = originInfo;
            return this;
        }

        public Builder subData(IParcelData subData) {
            request.subData = subData;
            return this;
        }

        public Builder dataParams(String dataParams) {
            request.dataParams = dataParams;
            return this;
        }

        public Builder timeout(long timeout) {
            request.timeout = timeout;
            return this;
        }

        public Request build() {
            return request;
        }
    }
}
