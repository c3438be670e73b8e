/*
 * Two callbacks: one gets a device id with its ScanInfo, the other only an id.
 */
package com.vivo.connect.discovery;

public interface ScanCallback {

    void onFound(String deviceId, ScanInfo scanInfo);

    void onLost(String deviceId);
}
