/*
 * Maps this device and remote devices onto local type codes 240 to 245. The local type comes from
 * the system-property pad flag and is cached in a public static field. The flag also yields a 0/1
 * value for the connection SDK. SDK device type codes 0 to 4 are converted to the local constants,
 * and any other code becomes DEVICE_UNKNOW.
 */
package com.vivo.handoff.connectbase.tools;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import device.props.SystemPropertyUtil;

/**
 * desc: 设备信息工具类
 */
public final class DeviceTools {

    public static final int DEVICE_PHONE = 241;
    public static final int DEVICE_PAD = 242;
    public static final int DEVICE_SMART = 243;
    public static final int DEVICE_PRINTER = 244;
    public static final int DEVICE_PC = 245;
    public static final int DEVICE_UNKNOW = 240;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DEVICE_PHONE, DEVICE_PAD, DEVICE_SMART, DEVICE_PRINTER,
            DEVICE_PC, DEVICE_UNKNOW})
    public @interface DeviceType {

    }

    /**
     * Holds DEVICE_UNKNOW until getDeviceType first runs, which replaces it with the pad or phone
     * code.
     */
    public static int cachedDeviceType = DEVICE_UNKNOW;

    /**
     * 连接基础SDK的设备类型：平板为1，否则为0
     */
    public static int getConnBaseDeviceType() {
        return SystemPropertyUtil.IS_PAD ? 1 : 0;
    }

    public static String getDeviceName() {
        return SystemPropertyUtil.MARKET_NAME;
    }

    /**
     * 获取当前设备类型
     */
    @DeviceType
    public static int getDeviceType() {
        // DEVICE_UNKNOW doubles as the "not yet resolved" sentinel, so resetting the field to it
        // makes the next call re-read the pad flag.
        if (cachedDeviceType == DEVICE_UNKNOW) {
            cachedDeviceType = SystemPropertyUtil.IS_PAD ? DEVICE_PAD : DEVICE_PHONE;
        }
        return cachedDeviceType;
    }

    @DeviceType
    public static int transforConnBaseDeviceType(@com.vivo.connect.discovery.DeviceType
                                                         int devType) {
        // For example, SDK code 1 returns DEVICE_PAD (242), while 5 or -1 falls to default and
        // returns DEVICE_UNKNOW (240).
        switch (devType) {
            case 0:
                return DEVICE_PHONE;
            case 1:
                return DEVICE_PAD;
            case 2:
                return DEVICE_SMART;
            case 3:
                return DEVICE_PRINTER;
            case 4:
                return DEVICE_PC;
            default:
                return DEVICE_UNKNOW;
        }
    }
}
