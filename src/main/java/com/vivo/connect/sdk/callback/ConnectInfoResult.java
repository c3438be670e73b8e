package com.vivo.connect.sdk.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback interface (AIDL) through which the connectivity service answers checkConnectInfo.
 */
public interface ConnectInfoResult extends IInterface {

    void onResult(boolean result) throws RemoteException;

    abstract class CallbackStub extends Binder implements ConnectInfoResult {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
