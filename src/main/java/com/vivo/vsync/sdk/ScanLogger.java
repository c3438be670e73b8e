package com.vivo.vsync.sdk;

/**
 * Logger for the frequent scan events; writes through LinkLogger.
 */
public class ScanLogger {
    public static void i(String tag, String msg) {
        LinkLogger.i(tag, msg);
    }
}
