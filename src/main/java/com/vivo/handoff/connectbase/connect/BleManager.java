/*
 * Keeps one process-wide BLE manager that owns the BLE broadcast connection and the account
 * manager, and passes found-service events to registered listeners. init must run before
 * getInstance. release tears everything down and clears the instance, so a later init builds a
 * fresh one. The constructor starts an asynchronous device-id lookup. getDeviceId answers at once
 * when the result is known and queues listeners while it is pending. notifySuccessListeners and
 * notifyFailureListeners then drain those queues.
 */
package com.vivo.handoff.connectbase.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vivo.connect.ConnectBase;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.handoff.connectbase.connect.account.HandOffAccountManager;
import com.vivo.handoff.connectbase.connect.account.IHandOffAccountManager;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseBroadcast;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceManager;
import com.vivo.handoff.connectbase.connect.device.ble.BleBroadcastConnectImpl;
import com.vivo.handoff.connectbase.connect.device.ble.IBleConnect;
import com.vivo.handoff.connectbase.connect.device.ble.entity.RequestHandOffParams;

import java.util.ArrayList;

import app.log.Logger;

public class BleManager implements IBleManager {
    /**
     * volatile so that the unsynchronized first check in init and getInstance sees a fully
     * published instance.
     */
    public static volatile BleManager instance;
    public Context context;
    public HandOffAccountManager accountManager;
    public BleBroadcastConnectImpl bleBroadcastConnect;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the id lookup succeeds; getDeviceId treats null or empty as not yet known.
     */
    public String deviceId;
    public final ArrayList<BleBroadcastListener> bleBroadcastListeners = new ArrayList<>();
    public final ArrayList<OnSuccessListener<String>> deviceIdSuccessListeners
            = new ArrayList<>();
    public final ArrayList<OnFailureListener> deviceIdFailureListeners = new ArrayList<>();
    /**
     * Set only by a failed lookup; while deviceId is empty, it makes getDeviceId report failure at
     * once.
     */
    public Exception deviceIdFailure;

    public BleManager(Context context) {
        // A null context clears the instance before throwing, so getInstance keeps throwing
        // instead of returning a half-built object.
        if (context == null) {
            instance = null;
            throw new NullPointerException("IBleManager Context is null");
        }
        this.context = context.getApplicationContext();
        accountManager = new HandOffAccountManager(context);
        bleBroadcastConnect = new BleBroadcastConnectImpl(context.getApplicationContext());
        // The lookup callbacks store the outcome and flush the queued listeners. On success the id
        // is also copied into bleBroadcastConnect, unless release has already set that field to
        // null.
        ConnectBase.getConnectionClient(this.context)
                .getDeviceId().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String deviceId) {
                        BleManager.this.deviceId = deviceId;
                        BleBroadcastConnectImpl connect = bleBroadcastConnect;
                        if (connect != null) connect.lastDeviceId = deviceId;
                        notifySuccessListeners(deviceId);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deviceIdFailure = e;
                        notifyFailureListeners(e);
                    }
                });
    }

    public static IBleManager getInstance() {
        // Throws until init has run, and again after release clears instance.
        if (instance == null) throw new NullPointerException("please call IBleManager.init(Context)");
        return instance;
    }

    public static void init(@NonNull Context context) {
        if (instance == null) {
            synchronized (BleManager.class) {
                // Checking again inside the lock makes two threads that race through the outer
                // check create only one manager. Once an instance exists, the context passed to
                // later calls is ignored.
                if (instance == null) instance = new BleManager(context);
            }
        }
    }

    @Override
    public void release() {
        Logger.debug("TestLaunch_BleManager", String.format("BleManager.release----->"));
        // The finally block releases the connection client and clears context and instance even if
        // an earlier teardown step throws.
        try {
            cancelBleBroadcast();
            // The null token removes every pending callback and message posted to mainHandler.
            mainHandler.removeCallbacksAndMessages(null);
            bleBroadcastListeners.clear();
            ConnectBaseDeviceManager.getInstance().release();
            if (bleBroadcastConnect != null) {
                bleBroadcastConnect.release();
                bleBroadcastConnect = null;
            }
            if (accountManager != null) {
                accountManager.release();
                accountManager = null;
            }
        } finally {
            ConnectBase.getConnectionClient(context).release();
            context = null;
            instance = null;
        }
    }

    //获取deviceId会有时延
    @Override
    public void getDeviceId(OnSuccessListener<String> successListener, OnFailureListener failureListener) {
        // An empty id means the lookup is still pending or has failed. After a failed lookup the
        // failure listener hears that failure at once; while it is pending, listeners are queued
        // once each, with duplicates skipped, and called at most once.
        if (TextUtils.isEmpty(deviceId) && deviceIdFailure != null) {
            if (failureListener != null) failureListener.onFailure(deviceIdFailure);
        } else if (TextUtils.isEmpty(deviceId)) {
            if (null != successListener && !deviceIdSuccessListeners.contains(successListener)) deviceIdSuccessListeners.add(successListener);
            if (null != failureListener && !deviceIdFailureListeners.contains(failureListener)) deviceIdFailureListeners.add(failureListener);
        } else {
            // With a known id, the success listener runs synchronously on the caller's thread and
            // the failure listener is never called.
            if (successListener != null) successListener.onSuccess(deviceId);
        }
    }

    @Override
    public void startBleBroadcast(RequestHandOffParams params, IBleConnect.BroadcastCallback callback) {
        // Does nothing after release, because release sets bleBroadcastConnect to null.
        if (bleBroadcastConnect != null) {
            Logger.debug("TestLaunch_BleManager", String.format("mBleBroadcastConnect.startBleBroadcast"));
            bleBroadcastConnect.startBroadcast(callback);
        }
    }

    @Override
    public void cancelBleBroadcast() {
        if (bleBroadcastConnect != null) {
            Logger.debug("TestLaunch_BleManager", String.format("mBleBroadcastConnect.cancelBroadcast"));
            bleBroadcastConnect.cancelBroadcast();
        }
    }

    @Override
    public void refuseBleConnect(@NonNull ConnectBaseBroadcast broadcast, int reasonCode, String reason) {
        // Refusing drops both the BLE link and the Wi-Fi P2P link of the broadcast's device.
        broadcast.getConnectBaseDevice().disconnectBle();
        broadcast.getConnectBaseDevice().disconnectWiFiP2P();
    }

    @Override
    public void acceptBleConnect(@NonNull ConnectBaseBroadcast broadcast, IBleConnect.BroadcastCallback callback) {
        // Accepting starts a BLE connection to the broadcast's device and reports through
        // callback.
        broadcast.getConnectBaseDevice().connectBle(callback);
    }

    @Override
    synchronized public void registerBleBroadcastListener(@NonNull BleBroadcastListener listener) {
        // Registration is synchronized with unregistration and receiveFoundService, and a listener
        // that is already present is not added twice.
        if (!bleBroadcastListeners.contains(listener)) bleBroadcastListeners.add(listener);
    }

    @Override
    synchronized public void unregisterBleBroadcastListener(@NonNull BleBroadcastListener listener) {
        bleBroadcastListeners.remove(listener);
    }

    @Override
    public IHandOffAccountManager getHandOffAccountManager() {
        return accountManager;
    }

    synchronized public void receiveFoundService(@NonNull ScanInfo entity, Context context) {
        // One broadcast object, built from the scan entry, is shared by every listener.
        ConnectBaseBroadcast broadcast = new ConnectBaseBroadcast(entity, context);
        // Iterating a copy lets a listener unregister during onServiceFound without a
        // ConcurrentModificationException. An exception from one listener is printed, and the
        // remaining listeners still run.
        for (BleBroadcastListener entry : new ArrayList<>(bleBroadcastListeners)) {
            if (null != entry) {
                try {
                    entry.onServiceFound(broadcast);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void notifySuccessListeners(String deviceId) {
        // Each queued listener runs once, and an exception in one does not stop the others.
        for (OnSuccessListener<String> listener : deviceIdSuccessListeners) {
            try {
                listener.onSuccess(deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the queue afterwards makes sure no success listener is called twice.
        deviceIdSuccessListeners.clear();
    }

    /**
     * Failure listeners are cleared after one notification; a later getDeviceId call hears the
     * failure at once.
     */
    private void notifyFailureListeners(Exception exception) {
        for (OnFailureListener listener : deviceIdFailureListeners) {
            try {
                listener.onFailure(exception);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deviceIdFailureListeners.clear();
    }

    /**
     * Gives out the main-looper handler; release removes everything pending on it.
     */
    public Handler getHandler() {
        return mainHandler;
    }

    /**
     * Receives each service found by a scan, wrapped as a ConnectBaseBroadcast.
     */
    public interface BleBroadcastListener {
        void onServiceFound(ConnectBaseBroadcast broadcast);
    }
}
