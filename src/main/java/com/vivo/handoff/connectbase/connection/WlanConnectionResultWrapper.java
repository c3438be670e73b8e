/*
 * Guards a WLAN connection attempt with a 40-second timeout on the main thread. The constructor
 * registers this object as the device's connect-result listener. startTimer posts timeoutTask and
 * stamps lastUpdateTime. Whichever arrives first, a real onConnectionResult or the timeout, is
 * forwarded to WlanConnectImpl.handleConnectionResult. lastUpdateTime is shared by the timer
 * methods and the result path, and decides whether a late result is dropped.
 */
package com.vivo.handoff.connectbase.connection;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.vivo.connect.ConnectionResult;
import com.vivo.handoff.connectbase.listener.ConnectResultListener;
import com.vivo.handoff.connectbase.connect.device.wlan.IWlanConnect;
import com.vivo.handoff.connectbase.connect.device.wlan.WlanConnectImpl;

import app.log.Logger;

public final class WlanConnectionResultWrapper implements ConnectResultListener {
    public final WlanConnectImpl device;
    public final String deviceId;
    public long lastUpdateTime;
    public final Handler handler;
    /**
     * On expiry it builds a ConnectionResult with status 208 and forwards it for this wrapper's
     * deviceId. Because lastUpdateTime is not restamped, a real result after a timeout is dropped:
     * with startTimer at t=0, the timeout fires at 40000 and a result at 41000 gives 41000 >=
     * 40000, so it is ignored.
     */
    public final Runnable timeoutTask = new Runnable() {
        @Override
        public final void run() {
            // No connection result arrived in time: deliver a timeout result instead
            ConnectionResult result = new ConnectionResult();
            result.setStatus(208);

            handleTimeout(new Object[0]);
            handleResult(getDeviceId(), result);
        }
    };

    public WlanConnectionResultWrapper(String deviceId, IWlanConnect connect) {
        this.deviceId = deviceId;
        // The cast throws ClassCastException for any other IWlanConnect implementation.
        device = (WlanConnectImpl) connect;
        device.setConnectResultLister(this);
        // Bound to the main looper, so timeoutTask runs on the main thread whichever thread starts
        // the timer.
        handler = new Handler(Looper.getMainLooper());
    }

    public final void stopTimer() {
        log("stopRunnable....  WlanConnectionResultWrapper %s", this);
        // Restamping here gives any later result a fresh 40-second window.
        lastUpdateTime = System.currentTimeMillis();
        handler.removeCallbacks(timeoutTask);
    }

    public final void startTimer() {
        log("startRunnable....  WlanConnectionResultWrapper %s", this);
        lastUpdateTime = System.currentTimeMillis();
        // removeCallbacks clears every pending post of timeoutTask, including repeated posts.
        handler.postDelayed(timeoutTask, 40000L);
    }

    public final void log(String format, Object... args) {
        Logger.error("WlanConnectionResultWrapper", String.format(format, args));
    }
    private void handleTimeout(Object[] objArr) {
        log("onConnectionResult is timeOut , so execute runnable", objArr);
    }

    private String getDeviceId() {
        return deviceId;
    }

    private void handleResult(String deviceId, ConnectionResult result) {
        log("handlerConnectionResult: deviceId %s", deviceId);
        handler.removeCallbacks(timeoutTask);
        device.handleConnectionResult(deviceId, result);
    }

    @Override
    public final void onConnectionResult(@NonNull String deviceId, ConnectionResult result) {
        log("timeOut: System.currentTimeMillis() - mCurrentTime %s ", System.currentTimeMillis() - this.lastUpdateTime);
        // With startTimer at t=0, a result at 39999 is forwarded and one at 40000 is ignored. If
        // the timer was never started, lastUpdateTime is 0, the elapsed time is the full epoch
        // time, and every result is ignored.
        boolean isTimeout = System.currentTimeMillis() - this.lastUpdateTime >= 40000L;
        if (!isTimeout) {
            log("handlerConnectionResult: deviceId %s", deviceId);
            handler.removeCallbacks(timeoutTask);
            device.handleConnectionResult(deviceId, result);
            // Restamped after forwarding, so a following result within 40 seconds is forwarded
            // too.
            lastUpdateTime = System.currentTimeMillis();
        } else {
            log("onConnectionResult is timeOut , so ignore");
        }
    }
}
