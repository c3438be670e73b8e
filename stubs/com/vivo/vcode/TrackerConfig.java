package com.vivo.vcode;

import android.content.Context;
import android.util.Log;

import com.vivo.vcodeimpl.identifier.IIdentifier;

/**
 * Stand-in for the tracker SDK's set-up (the maker's usage tracker, whose server can't be had):
 * init keeps the context and logs the VAID it is given; Tracker sends nothing before it.
 */
public final class TrackerConfig {
    private static volatile Context context;

    private TrackerConfig() {
    }

    public static void init(Context ctx, boolean debug, IIdentifier id) {
        context = ctx == null ? null : ctx.getApplicationContext();
        Log.i("Tracker", "init: vaid=" + (id == null ? null : id.getVaid()));
    }

    public static Context getContext() {
        return context;
    }

    static boolean isInitialized() {
        return context != null;
    }
}
