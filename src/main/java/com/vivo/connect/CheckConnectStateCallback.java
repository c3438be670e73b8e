/*
 * Receives, for a device id, its session result from checkConnectState.
 */
package com.vivo.connect;

public interface CheckConnectStateCallback {

    void onConnectStateChecked(String deviceId, CheckSessionResult result);
}
