package com.vivo.vsync.sdk;

/**
 * 占位类
 */
public final class R {
    private R () {
    }
}
