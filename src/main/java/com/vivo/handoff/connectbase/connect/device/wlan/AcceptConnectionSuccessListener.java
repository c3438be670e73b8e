/*
 * Logs that an acceptConnection task on the connect client succeeded; the task carries no value,
 * so its result is cast to Void and dropped.
 */
package com.vivo.handoff.connectbase.connect.device.wlan;

import com.vivo.connect.tasks.OnSuccessListener;

import app.errlog.AppLogger;

public final class AcceptConnectionSuccessListener implements OnSuccessListener {
    @Override
    public final void onSuccess(Object run_) {
        Void unused = (Void) run_;
        AppLogger.debug("Wlan_ConnectImpl", "onConnectionInitiated acceptConnection success--->");
    }
}
