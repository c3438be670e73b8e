package com.vivo.vcodeimpl;

import android.content.Context;

import com.vivo.vcode.TrackerConfig;

/**
 * Stand-in for the tracker SDK's inner set-up (the maker's usage tracker, whose code can't be had):
 * the context TrackerConfig.init keeps.
 */
public final class TrackerConfigImpl {
    private static final TrackerConfigImpl INSTANCE = new TrackerConfigImpl();

    private TrackerConfigImpl() {
    }

    public static TrackerConfigImpl getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return TrackerConfig.getContext();
    }
}
