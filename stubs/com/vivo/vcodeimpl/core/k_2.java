package com.vivo.vcodeimpl.core;

import android.content.Context;
import android.os.PowerManager;

import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;

/**
 * Stand-in for the tracker SDK's device-state core (the maker's usage tracker, whose code can't be
 * had) (its obfuscated name kept): e() the battery saver is on, f() the tracker is initialised, g()
 * a network is connected.
 */
public final class k_2 {
    private static final k_2 INSTANCE = new k_2();

    private k_2() {
    }

    public static k_2 b() {
        return INSTANCE;
    }

    public boolean e() {
        Context context = TrackerConfigImpl.getInstance().getContext();
        PowerManager power = context == null ? null : context.getSystemService(PowerManager.class);
        return power != null && power.isPowerSaveMode();
    }

    public boolean f() {
        return TrackerConfigImpl.getInstance().getContext() != null;
    }

    public boolean g() {
        return NetworkUtils.isConnected();
    }
}
