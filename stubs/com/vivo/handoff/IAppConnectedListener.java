package com.vivo.handoff;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL callback of the phone's hand-off service (not available here) that tells
 * of an app's hand-off connection with another device being made, failing or ending. Only local
 * binders are used.
 */
public interface IAppConnectedListener extends IInterface {

    void onAppConnectFail(String appId, String deviceId, int errorCode, String errorStr) throws RemoteException;

    void onAppConnected(String appId, String deviceId) throws RemoteException;

    void onAppDisconnected(String appId, String deviceId, int errorCode, String errorStr) throws RemoteException;

    abstract class Stub extends Binder implements IAppConnectedListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
