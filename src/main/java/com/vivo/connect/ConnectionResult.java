package com.vivo.connect;

/**
 * Outcome of a connection: status 0 connected, 201 already connected, anything else failed
 * (JSON from the service).
 */
public class ConnectionResult {

    private int status;
    private String remoteIpAddress;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRemoteIpAddress() {
        return remoteIpAddress;
    }

    public void setRemoteIpAddress(String remoteIpAddress) {
        this.remoteIpAddress = remoteIpAddress;
    }

    @Override
    public String toString() {
        return "ConnectionResult{status=" + status + ", remoteIpAddress=" + remoteIpAddress + "}";
    }
}
