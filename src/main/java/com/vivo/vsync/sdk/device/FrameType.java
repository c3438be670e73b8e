package com.vivo.vsync.sdk.device;

/**
 * The framework a device is linked through.
 */
public enum FrameType {
    CONN_BASE
}
