package com.vivo.vsync.sdk.channel;

import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;

/**
 * A sent Request waiting for its Response: the sender waits on getLock() until response is set.
 */
public class WrapRequest {
    public String seqId;
    public volatile Response response;
    private final Object lock = new Object();

    public void wrapRequest(Request request) {
        this.seqId = request.getSeqId();
    }

    public Object getLock() {
        return lock;
    }
}
