/*
 * Supplies an empty body for every callback of both listener interfaces, so one subclass can be
 * passed wherever either is wanted and override only the events it cares about. Events it does not
 * override are dropped without a trace.
 */
package com.vivo.handoff.appsdk.listener;

import com.vivo.handoff.appsdk.entity.AppHandOffInfo;
import com.vivo.handoff.appsdk.entity.LoginInfo;

/**
 * Both hand-off listeners in one, each method doing nothing: an app overrides what it needs.
 */
public class HandOffAppListener implements AppHandOffListener, InitCallback {
    @Override
    public void onAppConnected(AppHandOffInfo appHandOffInfo) {
    }

    @Override
    public void onAppDisconnected(AppHandOffInfo appHandOffInfo, int errorCode, String errorStr) {
    }

    @Override
    public void onAppConnectFailed(AppHandOffInfo appHandOffInfo, int errorCode, String errorStr) {
    }

    /**
     * The dock status codes listed on the interface arrive here and are ignored unless overridden.
     */
    @Override
    public void onDockStatusListener(String dockDeviceId, int sequence, int dockStatus, String reasonStr) {
    }

    @Override
    public void onServiceDisconnectApp(int reason, String reasonStr) {
    }

    @Override
    public void onLoginServiceSuccess(LoginInfo loginInfo) {
    }

    @Override
    public void onLoginServiceFailed(int errorCode) {
    }

    @Override
    public void onServiceDisconnect() {
    }
}
