/*
 * Declares the calls a client makes to the connectivity service as void methods that take a
 * Messenger for the answer, plus a Stub that registers itself under DESCRIPTOR in its constructor,
 * so asInterface on its own binder finds it.
 */
package com.vivo.connbase;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.vivo.connect.sdk.callback.ConnectInfoResult;

/**
 * Stand-in for the AIDL interface of the phone's connectivity service (com.vivo.connbase, not
 * available here). Every call answers on its Messenger with a Message whose data Bundle holds
 * "res" (0 ok, else the error code), on failure "exc" (the exception), and for calls with a value
 * "extra" (a Bundle with "extra_1", or "firstStartApp" for the authorisation calls). Only local
 * binders are used: asInterface hands back the object itself. The stand-in service is
 * {@link VivoConnectService}.
 */
public interface IClient extends IInterface {

    String DESCRIPTOR = "com.vivo.connbase.IClient";

    void startScan(Messenger messenger, String serviceId, String scanOptionsJson, IScanCallback callback) throws RemoteException;

    void stopScan(Messenger messenger, String serviceId) throws RemoteException;

    void startAdvertising(Messenger messenger, String endPointName, String serviceId, String advertiseOptionsJson, IConnectionCallback callback) throws RemoteException;

    void stopAdvertising(Messenger messenger, String serviceId) throws RemoteException;

    void startOriginalAdvertising(Messenger messenger, String endPointName, AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseData scanResponse, IAdvertiseCallback callback) throws RemoteException;

    void stopOriginalAdvertising(Messenger messenger, String serviceId) throws RemoteException;

    void setConnectionCallback(Messenger messenger, String serviceId, IConnectionCallback callback) throws RemoteException;

    void setConnectionCallbackParames(Messenger messenger, String connectOptionsJson, IConnectionCallback callback) throws RemoteException;

    void connect(Messenger messenger, String endPointName, String deviceId, String connectOptionsJson, IConnectionCallback callback) throws RemoteException;

    void acceptConnection(Messenger messenger, String serviceId, String deviceId, IPayloadCallback callback) throws RemoteException;

    void acceptConnectionParames(Messenger messenger, String commonOptionsJson, IPayloadCallback callback) throws RemoteException;

    void rejectConnection(Messenger messenger, String serviceId, String deviceId) throws RemoteException;

    void rejectConnectionParamError(Messenger messenger, String commonOptionsJson) throws RemoteException;

    void disconnect(Messenger messenger, String serviceId, String deviceId) throws RemoteException;

    void disconnectParames(Messenger messenger, String commonOptionsJson) throws RemoteException;

    void disconnectP2P(Messenger messenger, String serviceId, String deviceId) throws RemoteException;

    void disconnectP2pParames(Messenger messenger, String commonOptionsJson) throws RemoteException;

    void getConnectedP2pInfo(Messenger messenger) throws RemoteException;

    void sendPayload(Messenger messenger, String deviceId, String serviceId, String payloadJson, int dataAmount, ParcelFileDescriptor[] fileDescriptors) throws RemoteException;

    void cancelTransmit(Messenger messenger, String deviceId, long payloadId, String serviceId) throws RemoteException;

    void switchTransferLayer(Messenger messenger, String serviceId, String deviceId, int dataAmount) throws RemoteException;

    void notifyUseBleConnect(Messenger messenger, boolean useBle) throws RemoteException;

    void getDeviceId(Messenger messenger) throws RemoteException;

    void isAccountLogin(Messenger messenger) throws RemoteException;

    void setAccountsUpdateCallback(Messenger messenger, IAccountsUpdateCallback callback) throws RemoteException;

    void showAccountLoginPrompt(Messenger messenger, String serviceId, IAccountLoginCallback callback) throws RemoteException;

    void openAuthorization(Messenger messenger, ICheckAuthorizationCallback callback) throws RemoteException;

    void checkAppAuthorization(Messenger messenger) throws RemoteException;

    void addAdvertisingConfig(Messenger messenger, String advertiseConfigJson) throws RemoteException;

    void removeAdvertisingConfig(Messenger messenger, String serviceId) throws RemoteException;

    void disableAdvertisingConfigByServiceID(Messenger messenger, String serviceId) throws RemoteException;

    void enableAdvertisingConfigByServiceID(Messenger messenger, String serviceId) throws RemoteException;

    void getAdvertisingConfigByServiceID(Messenger messenger, String serviceId) throws RemoteException;

    void checkSession(Messenger messenger, String deviceId, String serviceId, ICheckSessionCallback callback) throws RemoteException;

    void checkConnectInfo(Messenger messenger, ConnectInfoResult callback) throws RemoteException;

    abstract class Stub extends Binder implements IClient {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IClient asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process has no local interface, so this stub returns null for
            // it, unlike an AIDL-generated stub, which wraps it in a forwarding proxy; it also has
            // no onTransact, so incoming transactions never reach these methods.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IClient ? (IClient) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
