/*
 * Receives the boolean outcome of an openAuthorization request.
 */
package com.vivo.connect;

public interface CheckAuthorizationCallback {

    void onResult(boolean result);
}
