/*
 * Progress of one payload, identified by its payload id. The fields are set only by the
 * constructor or by Gson and are only read afterwards.
 */
package com.vivo.connect.transfer;

/**
 * Progress of one payload (JSON from the service). Status: 0 done, 301 in progress, 302 failed,
 * 303 canceled.
 */
public class PayloadTransferUpdate {

    public static final int SUCCESS = 0;
    public static final int IN_PROGRESS = 301;
    public static final int FAILURE = 302;
    public static final int CANCELED = 303;

    private long payloadId;
    private int status;
    private long totalBytes;
    /**
     * Progress is this value against totalBytes; for example, 2048 of 8192 bytes gives 25%.
     */
    private long bytesTransferred;
    private String extraInfo;

    public PayloadTransferUpdate(long payloadId, int status, long totalBytes, long bytesTransferred, String extraInfo) {
        this.payloadId = payloadId;
        this.status = status;
        this.totalBytes = totalBytes;
        this.bytesTransferred = bytesTransferred;
        this.extraInfo = extraInfo;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
