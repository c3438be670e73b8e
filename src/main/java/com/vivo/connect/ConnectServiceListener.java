/*
 * Listener with one callback, onServiceDisconnect, which takes no arguments.
 */
package com.vivo.connect;

public interface ConnectServiceListener {

    void onServiceDisconnect();
}
