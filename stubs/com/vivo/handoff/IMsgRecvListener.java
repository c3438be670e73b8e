package com.vivo.handoff;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.vivo.handoff.service.aidl.HandoffMsg;

/**
 * Stand-in for the AIDL callback of the phone's hand-off service (not available here) that
 * delivers what another device's app sent: a typed message or bytes. Only local binders are used.
 */
public interface IMsgRecvListener extends IInterface {

    void onMsgReceive(String appId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg) throws RemoteException;

    void onBytesReceive(String appId, String deviceId, byte[] bytes) throws RemoteException;

    abstract class Stub extends Binder implements IMsgRecvListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
