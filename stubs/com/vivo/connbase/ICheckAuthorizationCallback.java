package com.vivo.connbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL callback interface of the phone's connectivity service (com.vivo.connbase,
 * not available here): the service reports whether the user authorised this app. Only local
 * binders are used.
 */
public interface ICheckAuthorizationCallback extends IInterface {

    void onResult(boolean result) throws RemoteException;

    abstract class Stub extends Binder implements ICheckAuthorizationCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
