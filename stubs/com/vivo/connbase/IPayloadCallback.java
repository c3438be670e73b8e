package com.vivo.connbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL callback interface of the phone's connectivity service (com.vivo.connbase,
 * not available here): the service hands over payloads received on a connection and the progress
 * of payloads. Only local binders are used.
 */
public interface IPayloadCallback extends IInterface {

    void onFileReceived(String deviceId, String payloadJson, ParcelFileDescriptor fileDescriptor) throws RemoteException;

    void onPayloadReceived(String deviceId, String payloadJson) throws RemoteException;

    void onPayloadTransferUpdate(String deviceId, String transferUpdateJson) throws RemoteException;

    abstract class Stub extends Binder implements IPayloadCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
