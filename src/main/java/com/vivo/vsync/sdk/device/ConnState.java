package com.vivo.vsync.sdk.device;

/**
 * Link state of a remote device.
 */
public enum ConnState {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2);

    private final int state;

    ConnState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
