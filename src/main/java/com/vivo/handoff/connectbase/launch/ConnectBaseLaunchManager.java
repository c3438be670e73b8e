/*
 * Process-wide registry of IConnectBaseLaunch hooks that passes each onLaunch call on to every
 * registered hook with the application context. Hooks run in insertion order with no duplicates. A
 * hook that throws has its stack trace printed and does not stop the ones after it.
 */
package com.vivo.handoff.connectbase.launch;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.log.Logger;

public final class ConnectBaseLaunchManager implements IConnectBaseLaunch {
    public static ConnectBaseLaunchManager instance;

    public final ArrayList<IConnectBaseLaunch> launches;
    {
        new AtomicBoolean(false);
    }
    public ConnectBaseLaunchManager() {
        launches = new ArrayList<>();
    }
    /**
     * Lazy creation with a second check under the class lock, so only one instance is built.
     */
    public static ConnectBaseLaunchManager getInstance() {
        if (instance == null) {
            synchronized (ConnectBaseLaunchManager.class) {
                if (instance == null) {
                    instance = new ConnectBaseLaunchManager();
                }
            }
        }
        return instance;
    }
    public void addLaunch(IConnectBaseLaunch connectBaseLaunch) {
        // Null hooks, and hooks already present by equals, are ignored.
        if (connectBaseLaunch != null && !launches.contains(connectBaseLaunch)) {
            launches.add(connectBaseLaunch);
        }
    }

    @Override
    public void onLaunch(@NonNull Context context) {
        Logger.error("ConnectBaseLaunchManager", String.format("onLaunch---->"));
        // Hooks must not call addLaunch or removeLaunch during onLaunch. The list iterator would
        // then throw ConcurrentModificationException outside the try block.
        for (IConnectBaseLaunch launch : launches) {
            // If the application context is null, no hook runs at all.
            Context appContext = context.getApplicationContext();
            if (appContext != null && launch != null) {
                try {
                    launch.onLaunch(appContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public void removeLaunch(IConnectBaseLaunch connectBaseLaunch) {
        if (connectBaseLaunch != null) {
            launches.remove(connectBaseLaunch);
        }
    }
}
