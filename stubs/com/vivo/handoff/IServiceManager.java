package com.vivo.handoff;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.vivo.handoff.service.aidl.HandoffMsg;

/**
 * Stand-in for the AIDL interface of the phone's hand-off service (com.vivo.connbase, not
 * available here): an app logs in with initApp, sets its callbacks, and sends messages and bytes to
 * other devices. Calls answer 0 or more on success, a negative code on failure. Only local binders
 * are used: asInterface hands back the object itself. The stand-in service is
 * {@link com.vivo.handoff.service.HandoffServiceRemote}.
 */
public interface IServiceManager extends IInterface {

    String DESCRIPTOR = "com.vivo.handoff.IServiceManager";

    int initApp(String appId, String appInfoJson) throws RemoteException;

    int exitApp(String appId) throws RemoteException;

    void setMsgCallback(String appId, IMsgRecvListener listener) throws RemoteException;

    void setAppConnectedCallback(String appId, IAppConnectedListener listener) throws RemoteException;

    void setOnlineCallback(String appId, IOnlineListener listener) throws RemoteException;

    /**
     * The online devices, as a Gson JSON list of HandoffDevice.
     */
    String getOnlineDeviceList() throws RemoteException;

    int requestAppHandoff(String appId, String deviceId) throws RemoteException;

    int disconnectHandoff(String appId) throws RemoteException;

    int sendMsg(String appId, int msgType, String msg, HandoffMsg handoffMsg) throws RemoteException;

    int sendSingleMsg(String appId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg) throws RemoteException;

    int sendBytes(String appId, byte[] bytes) throws RemoteException;

    abstract class Stub extends Binder implements IServiceManager {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IServiceManager ? (IServiceManager) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
