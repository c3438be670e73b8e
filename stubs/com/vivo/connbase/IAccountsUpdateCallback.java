package com.vivo.connbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the AIDL callback interface of the phone's connectivity service (com.vivo.connbase,
 * not available here): the service reports changes of the logged-in accounts. Only local binders
 * are used.
 */
public interface IAccountsUpdateCallback extends IInterface {

    void onAccountsUpdated(List<String> accounts, boolean isLogin) throws RemoteException;

    abstract class Stub extends Binder implements IAccountsUpdateCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
