package com.vivo.connbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL callback interface of the phone's connectivity service (com.vivo.connbase,
 * not available here): the service reports the state of a session with a device. Only local
 * binders are used.
 */
public interface ICheckSessionCallback extends IInterface {

    void onSessionChecked(String deviceId, String checkSessionResultJson) throws RemoteException;

    abstract class Stub extends Binder implements ICheckSessionCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
