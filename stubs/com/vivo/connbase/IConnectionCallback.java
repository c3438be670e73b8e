package com.vivo.connbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL callback interface of the phone's connectivity service (com.vivo.connbase,
 * not available here): the service reports connection requests, results, disconnects and transfer-
 * layer switches. Only local binders are used.
 */
public interface IConnectionCallback extends IInterface {

    void onConnectionRequest(String deviceId, String connectionInfoJson) throws RemoteException;

    void onConnectionResult(String deviceId, String connectionResultJson) throws RemoteException;

    void onDisconnect(String deviceId, String serviceId, int dataAmount) throws RemoteException;

    void onTransferLayerSwitched(String deviceId, String switchLayerResultJson) throws RemoteException;

    abstract class Stub extends Binder implements IConnectionCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
