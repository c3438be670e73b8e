package com.vivo.handoff;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.vivo.handoff.service.aidl.HandoffMsg;

/**
 * Stand-in for the AIDL callback of the phone's hand-off service (not available here) that tells
 * of this device going offline and of other devices, their apps and docks coming online or going
 * offline. Only local binders are used.
 */
public interface IOnlineListener extends IInterface {

    void onLocalOffline(int reason, String reasonStr) throws RemoteException;

    void onRemoteAppOnOffline(String deviceId, String appId, int status, String msg, HandoffMsg handoffMsg) throws RemoteException;

    void onRemoteDockOnOffline(String deviceId, int status, String msg, HandoffMsg handoffMsg) throws RemoteException;

    /**
     * status 1000 online and 1001 offline with the device's JSON, 1002 with the online list's JSON.
     */
    void onRemoteDeviceOnOffline(String deviceId, int status, String json, HandoffMsg handoffMsg) throws RemoteException;

    abstract class Stub extends Binder implements IOnlineListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
