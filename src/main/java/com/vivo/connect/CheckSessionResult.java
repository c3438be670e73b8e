package com.vivo.connect;

/**
 * Whether a session with a device is up for a service (JSON from the service).
 */
public class CheckSessionResult {

    private boolean connected;

    public CheckSessionResult(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
