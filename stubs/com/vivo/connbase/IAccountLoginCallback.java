package com.vivo.connbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL callback interface of the phone's connectivity service (com.vivo.connbase,
 * not available here): the service reports the outcome of a login prompt. Only local binders are
 * used.
 */
public interface IAccountLoginCallback extends IInterface {

    void onAccountLogin(int loginResult) throws RemoteException;

    abstract class Stub extends Binder implements IAccountLoginCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
