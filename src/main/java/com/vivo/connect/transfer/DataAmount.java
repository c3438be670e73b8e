package com.vivo.connect.transfer;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The transfer layer data goes over: the link's current one, BLE for small data, Wi-Fi P2P for
 * large data.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({DataAmount.DEFAULT, DataAmount.SMALL, DataAmount.LARGE})
public @interface DataAmount {
    int DEFAULT = -1;
    int SMALL = 0;
    int LARGE = 1;
}
