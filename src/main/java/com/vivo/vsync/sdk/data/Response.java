/*
 * The answer message. Its Builder, unlike the Request and Notification ones, sets seqId, which a
 * Response shares with the Request it answers.
 */
package com.vivo.vsync.sdk.data;

import com.vivo.vsync.sdk.channel.RemoteInfo;

/**
 * The answer to a Request: the same seqId and action, and an ErrorCode number.
 */
public class Response extends Message {
    /**
     * Stays 0 unless the builder sets it.
     */
    private int code;

    @Override
    public int getType() {
        return TYPE_RESPONSE;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Adds the code after the base text, which ends in a closing brace.
        return super.toString() + ",code=" + code;
    }

    /**
     * build hands back the single instance the builder fills, so a reused builder alters responses
     * already built.
     */
    public static class Builder {
        private final Response response = new Response();

        public Builder code(int code) {
            response.code = code;
            return this;
        }

        public Builder action(String action) {
            response.action = action;
            return this;
        }

        public Builder seqId(String seqId) {
            response.seqId = seqId;
            return this;
        }

        public Builder remoteInfo(RemoteInfo remoteInfo) {
            response.remoteInfo = remoteInfo;
            return this;
        }

        public Builder dataParams(String dataParams) {
            response.dataParams = dataParams;
            return this;
        }

        public Builder subData(IParcelData subData) {
            response.subData = subData;
            return this;
        }

        public Response build() {
            return response;
        }
    }
}
