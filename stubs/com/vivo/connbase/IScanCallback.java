package com.vivo.connbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL callback interface of the phone's connectivity service (com.vivo.connbase,
 * not available here): the service reports devices found and lost by a scan. Only local binders
 * are used.
 */
public interface IScanCallback extends IInterface {

    void onFound(String deviceId, String scanInfoJson) throws RemoteException;

    void onLost(String deviceId) throws RemoteException;

    abstract class Stub extends Binder implements IScanCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
