package com.vivo.vsync.sdk;

/**
 * Collects the link's debug messages (local device id, connect results); each goes to the log with
 * its type.
 */
public class ChannelDebugControl {
    private static final String TAG = "ChannelDebugControl";
    private static final ChannelDebugControl INSTANCE = new ChannelDebugControl();

    public static ChannelDebugControl getInstance() {
        return INSTANCE;
    }

    public void addDebugMsg(int type, String msg) {
        LinkLogger.d(TAG, type + ":" + msg);
    }
}
