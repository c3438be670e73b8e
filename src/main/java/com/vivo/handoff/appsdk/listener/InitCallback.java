package com.vivo.handoff.appsdk.listener;

import com.vivo.handoff.appsdk.entity.LoginInfo;

/**
 * Hears how the login to the hand-off service went (failures carry a 300xx code) and the service
 * going away.
 */
public interface InitCallback {
    void onLoginServiceSuccess(LoginInfo loginInfo);

    void onLoginServiceFailed(int errorCode);

    void onServiceDisconnect();
}
