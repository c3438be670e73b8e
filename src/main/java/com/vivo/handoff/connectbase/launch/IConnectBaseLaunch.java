package com.vivo.handoff.connectbase.launch;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A hook run each time the scan finds a hand-off service.
 */
public interface IConnectBaseLaunch {
    void onLaunch(@NonNull Context context);
}
