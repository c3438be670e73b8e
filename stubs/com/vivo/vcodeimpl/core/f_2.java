package com.vivo.vcodeimpl.core;

import android.content.Context;

import com.vivo.vcodeimpl.TrackerConfigImpl;

/**
 * Stand-in for the tracker SDK's host-app record (the maker's usage tracker, whose code can't be
 * had) (its obfuscated name kept): g() is the app id under which the tracker reports about itself,
 * here the host's package name (null before TrackerConfig.init).
 */
public final class f_2 {
    private f_2() {
    }

    public static String g() {
        Context context = TrackerConfigImpl.getInstance().getContext();
        return context == null ? null : context.getPackageName();
    }
}
