/*
 * Kinds a remote device can be reported as.
 */
package com.vivo.vsync.sdk.device;

public enum DeviceType {
    PHONE,
    PAD,
    UNKNOWN
}
