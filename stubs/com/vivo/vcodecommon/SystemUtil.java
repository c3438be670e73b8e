package com.vivo.vcodecommon;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the tracker SDK's process helper (the maker's usage tracker, whose code can't be
 * had): each process of the app keeps its own database file; the main process uses the plain name,
 * another one prefixes it with its process suffix ("push_VCodeFileEvent.db" for ":push").
 */
public final class SystemUtil {
    private SystemUtil() {
    }

    public static String getProcessDBName(Context context, String dbName) {
        String process = Application.getProcessName();
        if (context == null || process == null || process.equals(context.getPackageName())) {
            return dbName;
        }
        int colon = process.lastIndexOf(':');
        return process.substring(colon + 1).replace('.', '_') + "_" + dbName;
    }
}
