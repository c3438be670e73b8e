/*
 * Holds one BLE connection's result so that it arrives either as the real result or, after 40
 * seconds, as a made-up result with status 208. The constructor registers the wrapper as the
 * connection's result listener. startTimeout posts timeoutRunnable on the main looper. A real
 * result that arrives before 40 seconds have passed since lastTime is passed on, which also
 * cancels the runnable. If the runnable fires first, it passes on the status-208 result through
 * the same notifyConnectionResult path.
 */
package com.vivo.handoff.connectbase.ble;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.vivo.connect.ConnectionResult;
import com.vivo.handoff.connectbase.connect.device.ble.BleConnectImpl;
import com.vivo.handoff.connectbase.connect.device.ble.IBleConnect;
import com.vivo.handoff.connectbase.listener.ConnectResultListener;

import app.log.Logger;

/**
 * 绑定一个ble 设备连接结果包装
 */
public final class BleConnectionResultWrapper implements ConnectResultListener {

    public final Handler handler;
    public final String deviceId;
    public final BleConnectImpl bleConnect;
    public long lastTime;
    /**
     * Runs on the main looper 40000 ms after startTimeout unless stopTimeout or a forwarded result
     * removes it first.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            final ConnectionResult connectionResult = new ConnectionResult();
            connectionResult.setStatus(208);
            onTimeout();
            notifyConnectionResult(deviceId, connectionResult);
        }
    };

    private void onTimeout(Object... args) {
        log("onConnectionResult is timeOut , so execute runnable", args);
    }

    /**
     * bleConnect must really be a BleConnectImpl, or the cast throws ClassCastException before the
     * listener is registered.
     */
    public BleConnectionResultWrapper(String deviceId, IBleConnect bleConnect) {
        this.deviceId = deviceId;
        this.bleConnect = (BleConnectImpl) bleConnect;
        this.bleConnect.setConnectResultLister(this);
        handler = new Handler(Looper.getMainLooper());
    }

    public void log(String message, Object... args) {
        Logger.debug("BleConnectionResultWrapper", String.format(message, args));
    }

    public void stopTimeout() {
        log("stopRunnable....  BleConnectionResultWrapper %s", this);
        final long currentTimeMillis = System.currentTimeMillis();
        // Resetting lastTime here means a result that comes later is timed from this moment.
        lastTime = currentTimeMillis;
        handler.removeCallbacks(timeoutRunnable);
    }

    public void startTimeout() {
        log("startRunnable....  BleConnectionResultWrapper %s", this);
        final long currentTimeMillis = System.currentTimeMillis();
        lastTime = currentTimeMillis;
        handler.postDelayed(timeoutRunnable, 40000);
    }

    public void onConnectionResult(@NonNull String deviceId, ConnectionResult connectionResult) {
        log("timeOut: System.currentTimeMillis() - mCurrentTime %s ", System.currentTimeMillis() - lastTime);
        // Example: startTimeout at t=0 and a result at t=39999 ms gives an elapsed time under
        // 40000, so the result is forwarded; at t=40000 it is dropped, because the runnable has
        // already sent the 208 result.
        boolean timeOut = (System.currentTimeMillis() - lastTime) >= 40000;

        if (!timeOut) {
            notifyConnectionResult(deviceId, connectionResult);
            final long currentTimeMillis = System.currentTimeMillis();
            // Refreshing lastTime lets a further result also pass if it comes within 40 s of this
            // one.
            lastTime = currentTimeMillis;
        } else {
            log("onConnectionResult is timeOut , so ignore");
        }
    }

    private void notifyConnectionResult(String deviceId, ConnectionResult connectionResult) {
        log("handlerConnectionResult: deviceId %s", deviceId);
        // Removing the runnable before handing on the result keeps a later 208 result from
        // following a real one.
        handler.removeCallbacks(timeoutRunnable);
        bleConnect.handleConnectionResult(deviceId, connectionResult);
    }

}
