package com.vivo.connect.discovery;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The device kinds the connect-base service reports for a peer.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({DeviceType.PHONE, DeviceType.PAD, DeviceType.SMART, DeviceType.PRINTER, DeviceType.PC})
public @interface DeviceType {
    int PHONE = 0;
    int PAD = 1;
    int SMART = 2;
    int PRINTER = 3;
    int PC = 4;
}
