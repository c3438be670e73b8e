package com.vivo.connbase;

import android.bluetooth.le.AdvertiseSettings;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL callback interface of the phone's connectivity service (com.vivo.connbase,
 * not available here): the service reports whether a plain BLE advertisement started. Only local
 * binders are used.
 */
public interface IAdvertiseCallback extends IInterface {

    void onStartFailure(int errorCode) throws RemoteException;

    void onStartSuccess(AdvertiseSettings settingsInEffect) throws RemoteException;

    abstract class Stub extends Binder implements IAdvertiseCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
