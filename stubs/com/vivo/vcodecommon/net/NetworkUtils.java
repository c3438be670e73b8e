package com.vivo.vcodecommon.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vivo.vcodeimpl.TrackerConfigImpl;

/**
 * Stand-in for the tracker SDK's network helper (the maker's usage tracker, whose code can't be
 * had): asks the system.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when the active network is a connected Wi-Fi one. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        Context context = TrackerConfigImpl.getInstance().getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
