/*
 * Receives the login result code from showAccountLoginPrompt's account prompt.
 */
package com.vivo.connect;

public interface AccountLoginCallback {

    void onAccountLogin(int loginResult);
}
