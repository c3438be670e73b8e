package com.vivo.vcodecommon.io;

import java.io.Closeable;

/**
 * Stand-in for the tracker SDK's I/O helper (the maker's usage tracker, whose code can't be had):
 * closes and ignores failures.
 */
public final class IoUtil {
    private IoUtil() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // nothing left to release
        }
    }
}
