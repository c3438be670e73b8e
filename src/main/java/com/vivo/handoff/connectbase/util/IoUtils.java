/*
 * Closes an IWlanIoControl quietly: null is ignored, and a failing close only prints its stack
 * trace, so callers never see an IOException.
 */
package com.vivo.handoff.connectbase.util;

import androidx.annotation.Nullable;

import com.vivo.handoff.connectbase.connect.device.io.IWlanIoControl;

import java.io.IOException;

public final class IoUtils {

    public static void closeQuietly(@Nullable IWlanIoControl closeable) {
        if (closeable != null) {
            try {
                // Only IOException is caught; unchecked exceptions from close still propagate.
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
