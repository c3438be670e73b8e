/*
 * Forwards the connection, discovery, payload, account and advertising calls of ConnectClient to a
 * remote service over the IClient binder interface, and turns the service's replies into Task
 * results. Four kinds of thread meet here. Callers post runnables to the work thread, or to the
 * payload thread for payloads that are not bytes. Replies land on Messenger handlers tied to the
 * main looper, where they complete the tasks. Callback stubs handed to the service are invoked on
 * binder threads and forward to the app's listeners. tryBindService reads and sets connectApi,
 * binding and bindLatch under this object's monitor. streamingPayload links a running stream flush
 * to cancelTransmit and to disconnect events. Every public call goes through tryBindService or
 * ensureBound before posting, because that is where quit threads are recreated and their handlers
 * replaced. Service death leads to release and a bounded number of rebinds through binderDied.
 */
package com.vivo.connect.sdk.client;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.vivo.connbase.IAccountLoginCallback;
import com.vivo.connbase.IAccountsUpdateCallback;
import com.vivo.connbase.IAdvertiseCallback;
import com.vivo.connbase.ICheckAuthorizationCallback;
import com.vivo.connbase.ICheckSessionCallback;
import com.vivo.connbase.IClient;
import com.vivo.connbase.IConnectionCallback;
import com.vivo.connbase.IPayloadCallback;
import com.vivo.connbase.IScanCallback;
import com.vivo.connect.AccountLoginCallback;
import com.vivo.connect.AccountsUpdateCallback;
import com.vivo.connect.CheckAuthorizationCallback;
import com.vivo.connect.CheckConnectStateCallback;
import com.vivo.connect.CheckSessionResult;
import com.vivo.connect.ConnectClient;
import com.vivo.connect.ConnectOptions;
import com.vivo.connect.ConnectServiceListener;
import com.vivo.connect.ConnectionCallback;
import com.vivo.connect.SwitchLayerResult;
import com.vivo.connect.discovery.AdvertiseOptions;
import com.vivo.connect.discovery.ScanCallback;
import com.vivo.connect.discovery.ScanOptions;
import com.vivo.connect.logger.EasyLog;
import com.vivo.connect.parames.CommonOptions;
import com.vivo.connect.sdk.advertise.AdvertiseConfig;
import com.vivo.connect.sdk.callback.ConnectInfoResult;
import com.vivo.connect.sdk.tasks.TaskImpl;
import com.vivo.connect.sdk.util.ParamConverter;
import com.vivo.connect.sdk.util.VersionUtils;
import com.vivo.connect.tasks.Task;
import com.vivo.connect.transfer.DataAmount;
import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadCallback;
import com.vivo.connect.utils.Preconditions;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client for the connection service named by SERVICE_PACKAGE and SERVICE_CLASS. Every remote call
 * has the same shape: tryBindService or ensureBound starts or joins a bind, a Messenger is made
 * for the reply, and a Runnable is posted to workHandler. The Runnable calls connectApi at once if
 * it is connected, otherwise it blocks on bindLatch on the work thread. The work thread has a
 * single looper, so a wait there also holds back every call queued after it, and calls keep their
 * posting order across a bind. Exceptions inside a Runnable, including RemoteException and an
 * interrupted wait, are logged, and a call that returned a task fails it with code 403.
 */
public class ConnectClientImpl extends ConnectClient implements IBinder.DeathRecipient {
    /**
     * Key inside the "extra" reply bundle under which the string and boolean result messengers
     * read the value. If the service uses another key, getString gives null and getBoolean gives
     * false, and the task completes with that value.
     */
    public static final String EXTRA_KEY = "extra_1";
    /**
     * binderDied compares retryCount against the literal 4, which equals this constant. Changing
     * the constant alone does not change how many rebinds are tried.
     */
    public static final int MAX_RETRY_COUNT = 4;
    /**
     * Together with SERVICE_PACKAGE and SERVICE_CLASS this builds the explicit intent in
     * bindConnectService: the package and class pick the component, and the action rides along in
     * the intent.
     */
    public static final String SERVICE_ACTION = "com.vivo.connbase.action.VIVO_CONNECT_SERVICE";
    public static final String SERVICE_CLASS = "com.vivo.connbase.VivoConnectService";
    public static final String SERVICE_PACKAGE = "com.vivo.connbase";
    public static final String TAG = "ConnectClientImpl";
    /**
     * Remote interface of the bound service. It is set in onServiceConnected and cleared in
     * onServiceDisconnected and release. Each runnable tests it to choose between calling at once
     * and waiting on bindLatch, and tryBindService tests it to decide whether a new bind is
     * needed.
     */
    public IClient connectApi;
    public ExecutorService executor;
    // Released once the service is connected or binding has failed; calls made before that wait on it.
    public volatile CountDownLatch bindLatch;
    /**
     * True from the moment tryBindService starts a bind until releaseBindWaiters runs on
     * connection or failure. While it is true, further calls join the pending bind instead of
     * starting another one.
     */
    public boolean binding;
    /**
     * Held weakly so this client does not keep the caller's context alive. Once the context is
     * collected, get() returns null and bindService or unbindService throws NullPointerException,
     * which the surrounding catch blocks log.
     */
    public WeakReference<Context> contextRef;
    /**
     * Second looper for payloads that are not bytes, so a long stream flush does not hold up the
     * ordered calls on the work thread. It is quit and recreated together with the work thread.
     */
    public HandlerThread payloadThread;
    /**
     * Only told about disconnection, from onServiceDisconnected; a successful connection is not
     * reported to it.
     */
    public ConnectServiceListener serviceListener;
    /**
     * The stream payload whose flush is running on the payload thread, or null. It is written on
     * the payload thread and read on the work thread and on binder threads; volatile makes each
     * write visible to those readers. One slot is enough because the payload thread has a single
     * looper and runs its flushes one after another.
     */
    public volatile Payload streamingPayload;
    /**
     * Result of the last bindService call, cleared by release, onServiceDisconnected and the
     * disconnect calls. No decision in this class rests on it; the bind logic in tryBindService
     * looks only at connectApi and binding.
     */
    public boolean bound = false;
    /**
     * Raised only in binderDied and never reset in this class, so it limits rebinds over the whole
     * life of this object. Counts 0 through 3 pass the check, which gives at most four rebinds.
     */
    public int retryCount = 0;
    /**
     * Posts to the current work thread. startWorkThreads replaces it whenever the thread is
     * recreated, so runnables are posted through this field only after tryBindService or
     * ensureBound has run.
     */
    public Handler workHandler = null;
    public HandlerThread workThread = null;
    /**
     * Suffix for thread names, raised on each recreation. The first pair is ConnSDKWorkThread0 and
     * payloadThread0; the pair made after a release or a disconnection ends in 1, and so on.
     */
    public int threadIndex = 0;
    /**
     * Handler on payloadThread; sendPayload posts every payload whose type is not TYPE_BYTES here.
     */
    public Handler payloadHandler = null;
    /**
     * System callbacks for the bind started in bindConnectService. Both methods run on the main
     * thread, so the work thread can block on bindLatch without holding up the callback that
     * releases it.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            EasyLog.i(ConnectClientImpl.TAG, "onServiceConnected, service=" + service);
            // asInterface wraps the raw binder in the generated proxy, or returns the local object
            // when the service lives in this process. Every remote call below goes through this
            // reference.
            ConnectClientImpl.this.connectApi = IClient.Stub.asInterface(service);
            try {
                // Registers this object as death recipient, so binderDied runs if the service
                // process dies. A failure here is only logged, and the connection is used anyway.
                ConnectClientImpl.this.connectApi.asBinder().linkToDeath(ConnectClientImpl.this, 0);
            } catch (Exception ex) {
                EasyLog.i(ConnectClientImpl.TAG, "onServiceConnected：" + ex.toString());
            }
            // The waiters are released only after connectApi has been set, so each runnable that
            // wakes from bindLatch finds a non-null interface. This also clears binding, so later
            // calls take the joining path in tryBindService.
            ConnectClientImpl.this.releaseBindWaiters();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            EasyLog.i(ConnectClientImpl.TAG, "onServiceDisconnected");
            // Quitting the work thread drops the runnables still queued on it, and their tasks get
            // no result from this class. The next tryBindService sees a dead thread and recreates
            // both threads.
            if (ConnectClientImpl.this.workThread != null) {
                ConnectClientImpl.this.workThread.quit();
            }
            ConnectClientImpl.this.bound = false;
            // Unlinks before the reference is dropped, so a later death of the old binder does not
            // reach binderDied for a connection that is already gone.
            if (ConnectClientImpl.this.connectApi != null) {
                ConnectClientImpl.this.connectApi.asBinder().unlinkToDeath(ConnectClientImpl.this, 0);
            }
            // binding was cleared when the connection came up, so with connectApi null the next
            // tryBindService starts a fresh bind.
            ConnectClientImpl.this.connectApi = null;
            if (ConnectClientImpl.this.serviceListener != null) {
                ConnectClientImpl.this.serviceListener.onServiceDisconnect();
            }
            // Quit stops the payload looper after the message it is running, so a flush already in
            // progress is not cut short by this line; only queued sends are dropped.
            if (ConnectClientImpl.this.payloadThread != null) {
                ConnectClientImpl.this.payloadThread.quit();
            }
        }
    };

    /**
     * The threads start here, so workHandler and payloadHandler are non-null right after
     * construction. Binding waits for the first call that needs the service.
     */
    public ConnectClientImpl(Context context) {
        this.contextRef = new WeakReference<>(context);
        startWorkThreads();
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns null once the weakly held context has been collected.
     */
    public Context getContext() {
        return this.contextRef.get();
    }

    /**
     * Reads the version locally through VersionUtils with the held context; it neither binds nor
     * touches the work thread.
     */
    @Override
    public int getConnectBaseVersion() {
        EasyLog.i(TAG, "getConnectBaseVersion");
        return VersionUtils.getVersionCode(getContext());
    }

    /**
     * Fire-and-forget: the reply goes to createMainMessenger, which reads the status and drops it.
     * The caller learns nothing of the outcome, and a failed bind is only logged.
     */
    @Override
    public void disconnect(String serviceId, String deviceId) {
        EasyLog.i(TAG, "disconnect, dd:" + deviceId + ", sd:" + serviceId);
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        final Messenger messenger = createMainMessenger();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        if (ConnectClientImpl.this.connectApi != null) {
                            EasyLog.i(ConnectClientImpl.TAG, "mConnectApi is not null, call mConnectApi.disconnect()");
                            ConnectClientImpl.this.connectApi.disconnect(messenger, serviceId, deviceId);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "disconnect await():" + ConnectClientImpl.this.bindLatch.getCount());
                            // getCount() != 0 skips the wait once the latch is open. The latch
                            // opens both on connection and on a failed bind, so after the wait
                            // connectApi may be set or still null.
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                                EasyLog.i(ConnectClientImpl.TAG, "await end, call mConnectApi.disconnect()");
                            }
                            // If the bind failed, connectApi is still null here and this call
                            // throws NullPointerException. The catch logs it, and there is no task
                            // to fail.
                            ConnectClientImpl.this.connectApi.disconnect(messenger, serviceId, deviceId);
                        }
                        EasyLog.i(ConnectClientImpl.TAG, "disconnect");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "disconnect error:" + e);
                    }
                } finally {
                    // bound is cleared once the call has run, whether it succeeded or threw.
                    // connectApi and binding stay as they were, so this alone does not cause a
                    // rebind on the next call.
                    if (ConnectClientImpl.this.bound) {
                        ConnectClientImpl.this.bound = false;
                    }
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * Like disconnect, but the reply feeds the returned task: status 0 completes it, and any other
     * status fails it with that status as code.
     */
    @Override
    public Task<Void> disconnectP2p(final String serviceId, final String deviceId) {
        EasyLog.i(TAG, "disconnectP2p:" + deviceId + "--" + serviceId);
        final TaskImpl<Void> task = new TaskImpl<>();
        // A failed bind fails the task inside ensureBound, and it is returned without posting
        // anything.
        if (!ensureBound(task)) {
            return task;
        }
        final Messenger messenger = createVoidResultMessenger(task);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.disconnectP2P(messenger, serviceId, deviceId);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "disconnectP2p await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.disconnectP2P(messenger, serviceId, deviceId);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "disconnectP2p error:" + e);
                    task.setException(e, 403);
                } finally {
                    if (ConnectClientImpl.this.bound) {
                        ConnectClientImpl.this.bound = false;
                    }
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * Tears down both threads and the binding, but leaves bindLatch and binding as they are. A
     * later call goes through tryBindService, which recreates the threads because the work thread
     * is no longer alive.
     */
    @Override
    public void release() {
        EasyLog.i(TAG, "release:" + this.bound);
        try {
            // Queued runnables that have not started are dropped by quit, so they never run
            // against the interface that is cleared below.
            if (this.workThread != null) {
                this.workThread.quit();
            }
            if (this.payloadThread != null) {
                this.payloadThread.quit();
            }
            this.bound = false;
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, and a collected context gives NullPointerException. Both are caught, so
            // connectApi is still cleared afterwards.
            this.contextRef.get().unbindService(this.serviceConnection);
        } catch (Exception e) {
            EasyLog.e(TAG, "release error:" + e.getMessage());
        }
        this.connectApi = null;
    }

    @Override
    public void setServiceListener(ConnectServiceListener listener) {
        this.serviceListener = listener;
    }

    /**
     * Runs on a binder thread when the service process dies. It unlinks, releases everything, then
     * starts a fresh bind, counting the attempts in retryCount.
     */
    @Override
    public void binderDied() {
        EasyLog.i(TAG, "binderDied");
        IClient iClient = this.connectApi;
        if (iClient != null) {
            iClient.asBinder().unlinkToDeath(this, 0);
        }
        // release clears connectApi and quits the threads. The tryBindService below therefore sees
        // no interface and, since binding was cleared on connection, starts a new bind and
        // recreates the threads.
        release();
        int i = this.retryCount;
        if (i < 4) {
            EasyLog.i(TAG, "binderDied retryCount:" + this.retryCount);
            // The result of tryBindService is ignored, so a failed bind still counts as a try.
            // Example: deaths one to four find counts 0 to 3 and rebind; on the fifth death the
            // count is 4, the check fails and no rebind happens.
            tryBindService();
            this.retryCount++;
            return;
        }
        EasyLog.i(TAG, "exceeded maximum number of retries");
    }

    /**
     * Asks the service to cancel payloadId, then stops the local flush if that payload is the
     * stream being flushed. The flush is stopped only after the remote call returns; if the remote
     * call throws, the catch fails the task and the flush goes on.
     */
    @Override
    public Task<Void> cancelTransmit(@NonNull String deviceId, @NonNull String serviceId, @NonNull long payloadId) {
        EasyLog.i(TAG, "cancel transmit:" + payloadId);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (!ensureBound(task)) {
            return task;
        }
        EasyLog.i(TAG, "cancelTransmit " + payloadId + "--" + serviceId);
        final Messenger messenger = createVoidResultMessenger(task);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    EasyLog.i(ConnectClientImpl.TAG, "run ");
                    if (ConnectClientImpl.this.connectApi != null) {
                        // The service takes deviceId, payloadId, serviceId in that order, unlike
                        // this method's parameter order.
                        ConnectClientImpl.this.connectApi.cancelTransmit(messenger, deviceId, payloadId, serviceId);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "run else");
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.cancelTransmit(messenger, deviceId, payloadId, serviceId);
                    }
                    // Stop feeding the stream that is being cancelled.
                    if (ConnectClientImpl.this.streamingPayload != null && ConnectClientImpl.this.streamingPayload.getId() == payloadId) {
                        // stopPayloadFlush also checks serviceId and deviceId against the
                        // payload's own ids, so matching the payload id alone is not enough to
                        // stop the flush.
                        ConnectClientImpl.this.stopPayloadFlush(serviceId, deviceId);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "cancel transmit error:" + e);
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        EasyLog.i(TAG, "cancelTransmit  finished:" + payloadId);
        return task;
    }

    /**
     * Registers a connection listener with the service for serviceId. The stub below runs on
     * binder threads, and each app callback is wrapped so its exceptions are logged instead of
     * leaving the stub.
     */
    @Override
    public void setConnectionCallback(@NonNull String serviceId, @NonNull ConnectionCallback connectionCallback) {
        EasyLog.i(TAG, "setConnectionCallback sd:" + serviceId + ", connectionCallback:" + connectionCallback);
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        // Unlike the stubs in connect and startAdvertising, this stub's onDisconnect does not stop
        // a running stream flush.
        IConnectionCallback connCallback = new IConnectionCallback.Stub() {
            @Override
            public void onConnectionRequest(final String deviceId, String connectionInfo) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onConnectionRequest:" + deviceId + ", info");
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "connectionCallback is not null and call onConnectionInitiated:" + connectionCallback);
                        // toConnectionInfo runs inside the try. If it throws, the error is logged
                        // like a callback failure, and onConnectionInitiated is not called for
                        // this request.
                        connectionCallback.onConnectionInitiated(deviceId, ParamConverter.toConnectionInfo(connectionInfo));
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionInitiated end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onConnectionInitiated error:" + e.toString());
                    }
                }
            }

            @Override
            public void onConnectionResult(final String deviceId, String result) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onConnectionResult:" + result);
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionResult:" + connectionCallback);
                        connectionCallback.onConnectionResult(deviceId, ParamConverter.toConnectionResult(result));
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionResult end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onConnectionResult error:" + e.toString());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDisconnect(String deviceId, final String serviceId2, int dataAmount) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onDisconnect: dd" + deviceId + ", sd:" + serviceId2 + ", dataAmount=" + dataAmount);
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected:" + connectionCallback);
                        connectionCallback.onDisconnected(deviceId, dataAmount);
                        EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onDisconnected error:" + e.toString());
                    }
                    EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected end");
                }
            }

            @Override
            public void onTransferLayerSwitched(String deviceId, String resultJson) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onTransferLayerSwitched dd=" + deviceId + ", result=" + resultJson);
                if (connectionCallback != null) {
                    // Here the conversion runs before the try, so an exception from
                    // toSwitchLayerResult is not caught by this stub.
                    SwitchLayerResult result = ParamConverter.toSwitchLayerResult(resultJson);
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onTransferLayerSwitched start");
                        connectionCallback.onTransferLayerSwitched(deviceId, result);
                        EasyLog.i(ConnectClientImpl.TAG, "call onTransferLayerSwitched end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onTransferLayerSwitched error:" + e.toString());
                    }
                }
            }
        };
        // The task behind this messenger is neither returned nor kept. The service's reply is
        // applied to an object no caller can observe, so registration failures show only in the
        // log.
        final Messenger messenger = createVoidResultMessenger(new TaskImpl<Void>());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.setConnectionCallback(messenger, serviceId, connCallback);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "setConnectionCallback await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.setConnectionCallback(messenger, serviceId, connCallback);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "setConnectionCallback  err:" + e.getMessage());
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * Starts a connection to deviceId under serviceId. The returned task follows the service's
     * reply to the request; connection progress and results come later through the stub.
     */
    @Override
    public Task<Void> connect(@NonNull String serviceId, @NonNull final String deviceId, @NonNull ConnectOptions connectOptions, @NonNull ConnectionCallback connectionCallback) {
        EasyLog.i(TAG, "connect :" + deviceId + ", connectionCallback:" + connectionCallback);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (!ensureBound(task)) {
            return task;
        }
        // The same four callbacks as the setConnectionCallback stub, plus a stream flush stop on
        // disconnect.
        IConnectionCallback stub = new IConnectionCallback.Stub() {
            @Override
            public void onConnectionRequest(final String deviceId2, String connectionInfo) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onConnectionRequest:" + deviceId2 + ", info=" + connectionInfo);
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "connectionCallback is not null and call onConnectionInitiated");
                        connectionCallback.onConnectionInitiated(deviceId2, ParamConverter.toConnectionInfo(connectionInfo));
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionInitiated end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onConnectionInitiated error:" + e.toString());
                    }
                }
            }

            @Override
            public void onConnectionResult(final String deviceId2, String result) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onConnectionResult:" + result);
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "connectionCallback is not null and call onConnectionResult:" + connectionCallback);
                        connectionCallback.onConnectionResult(deviceId2, ParamConverter.toConnectionResult(result));
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionResult end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onConnectionResult error:" + e.toString());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDisconnect(String deviceId2, final String serviceId2, int dataAmount) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onDisconnect: dd" + deviceId2 + ", sd:" + serviceId2 + ", dataAmount=" + dataAmount);
                if (connectionCallback != null) {
                    // Stops the matching stream flush before the app's onDisconnected runs, so the
                    // app sees the flush already told to stop. serviceId2 and deviceId2 are the
                    // ids the service reports.
                    ConnectClientImpl.this.stopPayloadFlush(serviceId2, deviceId2);
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected:" + connectionCallback);
                        connectionCallback.onDisconnected(deviceId2, dataAmount);
                        EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onDisconnected error:" + e.toString());
                    }
                }
            }

            @Override
            public void onTransferLayerSwitched(String deviceId2, String resultJson) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onTransferLayerSwitched dd=" + deviceId2 + ", result=" + resultJson);
                if (connectionCallback != null) {
                    SwitchLayerResult result = ParamConverter.toSwitchLayerResult(resultJson);
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onTransferLayerSwitched start");
                        connectionCallback.onTransferLayerSwitched(deviceId2, result);
                        EasyLog.i(ConnectClientImpl.TAG, "call onTransferLayerSwitched end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onTransferLayerSwitched error:" + e.toString());
                    }
                }
            }
        };
        final Messenger messenger = createVoidResultMessenger(task);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        // ParamConverter.toJson runs when the runnable runs, not when connect is
                        // called. Changes made to connectOptions in between are therefore sent.
                        ConnectClientImpl.this.connectApi.connect(messenger, serviceId, deviceId, ParamConverter.toJson(connectOptions), stub);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "connect await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.connect(messenger, serviceId, deviceId, ParamConverter.toJson(connectOptions), stub);
                    }
                    EasyLog.i(ConnectClientImpl.TAG, "connect, is connCallback null:" + (stub == null));
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "connect error:" + e);
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * Accepts a pending connection and hands the service a payload stub. Incoming payloads, files
     * and transfer updates then arrive through it on binder threads.
     */
    @Override
    public Task<Void> acceptConnection(@NonNull String serviceId, @NonNull String deviceId, @NonNull PayloadCallback payloadCallback) {
        EasyLog.i(TAG, "acceptConnection:" + deviceId + ", payloadCallback:" + payloadCallback);
        TaskImpl<Void> task = new TaskImpl<>();
        if (ensureBound(task)) {
            Messenger messenger = createVoidResultMessenger(task);
            IPayloadCallback iPayloadCallback = new IPayloadCallback.Stub() {
                @Override
                public void onFileReceived(String deviceId2, String payload, ParcelFileDescriptor pfd) throws RemoteException {
                    // Unlike the connection stubs, these payload callbacks have no try, so an
                    // exception from the app or from ParamConverter is not caught in this stub.
                    if (payloadCallback != null) {
                        EasyLog.i(ConnectClientImpl.TAG, "onFileReceived  payloadCallback:" + payloadCallback + ", IPayloadCallback:" + this);
                        // AutoCloseInputStream closes pfd when the stream is closed, so the app's
                        // callback owns the descriptor from here on and closes it by closing the
                        // stream.
                        ParcelFileDescriptor.AutoCloseInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                        payloadCallback.onFileReceived(deviceId2, ParamConverter.toPayload(payload), inputStream);
                    }
                }

                @Override
                public void onPayloadReceived(String deviceId2, String payloadJson) throws RemoteException {
                    if (payloadCallback != null) {
                        EasyLog.i(ConnectClientImpl.TAG, "onPayloadReceived  payloadCallback:" + payloadCallback + ", IPayloadCallback:" + this);
                        payloadCallback.onPayloadReceived(deviceId2, ParamConverter.toPayload(payloadJson));
                    }
                }

                @Override
                public void onPayloadTransferUpdate(String deviceId2, String progressJson) throws RemoteException {
                    if (payloadCallback != null) {
                        EasyLog.i(ConnectClientImpl.TAG, "onPayloadTransferUpdate  payloadCallback:" + payloadCallback + ", IPayloadCallback:" + this);
                        payloadCallback.onPayloadTransferUpdate(deviceId2, ParamConverter.toTransferUpdate(progressJson));
                    }
                }
            };
            EasyLog.i(TAG, "acceptConnection  payloadCallback:" + payloadCallback + ", IPayloadCallback:" + iPayloadCallback);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ConnectClientImpl.this.connectApi != null) {
                            ConnectClientImpl.this.connectApi.acceptConnection(messenger, serviceId, deviceId, iPayloadCallback);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "accept connection await():" + ConnectClientImpl.this.bindLatch.getCount());
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.acceptConnection(messenger, serviceId, deviceId, iPayloadCallback);
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "accept connection error:" + e);
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        return task;
    }

    /**
     * Declines a pending connection by ids; the service's reply decides the task.
     */
    @Override
    public Task<Void> rejectConnection(String serviceId, String deviceId) {
        EasyLog.i(TAG, "rejectConnection:" + deviceId);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (ensureBound(task)) {
            final Messenger messenger = createVoidResultMessenger(task);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ConnectClientImpl.this.connectApi != null) {
                            ConnectClientImpl.this.connectApi.rejectConnection(messenger, serviceId, deviceId);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "reject connection await():" + ConnectClientImpl.this.bindLatch.getCount());
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.rejectConnection(messenger, serviceId, deviceId);
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "reject connection error:" + e);
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        return task;
    }

    /**
     * Starts advertising endPointName under serviceId. The task reflects the start request, and
     * connection events the service reports for this advertisement go through the stub.
     */
    @Override
    public Task<Void> startAdvertising(@NonNull String endPointName, @NonNull String serviceId, @NonNull AdvertiseOptions advertiseOptions, @NonNull ConnectionCallback connectionCallback) {
        EasyLog.i(TAG, "startAdvertising, deviceName:" + endPointName + ", connectionCallback:" + connectionCallback + ", sd:" + serviceId);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (!ensureBound(task)) {
            return task;
        }
        final Messenger messenger = createVoidResultMessenger(task);
        IConnectionCallback connCallback = new IConnectionCallback.Stub() {
            @Override
            public void onConnectionRequest(final String deviceId, String connectionInfo) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onConnectionRequest:" + deviceId + ", info=" + connectionInfo);
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "connectionCallback is not null and call onConnectionInitiated");
                        connectionCallback.onConnectionInitiated(deviceId, ParamConverter.toConnectionInfo(connectionInfo));
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionInitiated end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onConnectionInitiated error:" + e.toString());
                    }
                }
            }

            @Override
            public void onConnectionResult(final String deviceId, String result) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onConnectionResult:" + result);
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionResult:" + connectionCallback);
                        connectionCallback.onConnectionResult(deviceId, ParamConverter.toConnectionResult(result));
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionResult end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onConnectionResult error:" + e.toString());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDisconnect(String deviceId, final String serviceId, int dataAmount) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onDisconnect: device" + deviceId + ", serviceId:" + serviceId + ", dataAmount=" + dataAmount);
                if (connectionCallback != null) {
                    // serviceId here is the callback's own parameter and shadows the method's
                    // serviceId, so the flush check uses the ids the service reports.
                    ConnectClientImpl.this.stopPayloadFlush(serviceId, deviceId);
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected:" + connectionCallback);
                        connectionCallback.onDisconnected(deviceId, dataAmount);
                        EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onDisconnected error:" + e.toString());
                    }
                }
            }

            @Override
            public void onTransferLayerSwitched(String deviceId, String resultJson) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onTransferLayerSwitched deviceId=" + deviceId + ", result=" + resultJson);
                if (connectionCallback != null) {
                    SwitchLayerResult result = ParamConverter.toSwitchLayerResult(resultJson);
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onTransferLayerSwitched start");
                        connectionCallback.onTransferLayerSwitched(deviceId, result);
                        EasyLog.i(ConnectClientImpl.TAG, "call onTransferLayerSwitched end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onTransferLayerSwitched error:" + e.toString());
                    }
                }
            }
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.startAdvertising(messenger, endPointName, serviceId, ParamConverter.toJson(advertiseOptions), connCallback);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "startAdvertising await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.startAdvertising(messenger, endPointName, serviceId, ParamConverter.toJson(advertiseOptions), connCallback);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "start advertise err:" + e.getMessage());
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * Fire-and-forget like disconnect: no task is returned, and createMainMessenger drops the
     * reply's status.
     */
    @Override
    public void stopAdvertising(@NonNull String serviceId) {
        EasyLog.i(TAG, "stopAdvertising:" + serviceId);
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        final Messenger messenger = createMainMessenger();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.stopAdvertising(messenger, serviceId);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "stopAdvertising await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.stopAdvertising(messenger, serviceId);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "stop advertise error:" + e);
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * Scans for endpoints under serviceId. Each found or lost endpoint is relayed to scanCallback
     * from a binder thread, and app exceptions are logged.
     */
    @Override
    public Task<Void> startScan(@NonNull String serviceId, @NonNull ScanOptions scanOptions, @NonNull ScanCallback scanCallback) {
        EasyLog.i(TAG, "startScan:" + serviceId);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (!ensureBound(task)) {
            return task;
        }
        final Messenger messenger = createVoidResultMessenger(task);
        IScanCallback callback = new IScanCallback.Stub() {
            @Override
            public void onFound(String endpointId, String endPoint) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onFound dd = " + endpointId + ",info = " + endPoint + ", scanCallback:" + scanCallback);
                if (scanCallback != null) {
                    try {
                        // toEndpointInfo runs inside the try, so a conversion failure is logged
                        // and onFound is skipped for that endpoint.
                        scanCallback.onFound(endpointId, ParamConverter.toEndpointInfo(endPoint));
                        EasyLog.i(ConnectClientImpl.TAG, "invoke onFound end, dd:" + endpointId + ", info:" + endPoint);
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "onFound call error:" + e.toString());
                    }
                }
            }

            @Override
            public void onLost(String endpointId) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onLost dd:" + endpointId + ", scanCallback:" + scanCallback);
                if (scanCallback != null) {
                    try {
                        scanCallback.onLost(endpointId);
                        EasyLog.i(ConnectClientImpl.TAG, "invoke onLost end, dd:" + endpointId);
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "invoke onLost error:" + e.toString());
                    }
                }
            }
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.startScan(messenger, serviceId, ParamConverter.toJson(scanOptions), callback);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "startScan await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.startScan(messenger, serviceId, ParamConverter.toJson(scanOptions), callback);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "start scan err:" + e);
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * Counterpart of startScan that reports nothing back: no task, and the reply status is
     * dropped.
     */
    @Override
    public void stopScan(@NonNull String serviceId) {
        EasyLog.i(TAG, "stopScan" + serviceId);
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        final Messenger messenger = createMainMessenger();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.stopScan(messenger, serviceId);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "stopScan await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.stopScan(messenger, serviceId);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "stop advertise error:" + e);
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * Fills in missing ids, checks the size of byte payloads, then sends on one of two threads.
     * For a stream payload, the flush runs after the service has received its descriptors.
     */
    @Override
    public Task<Void> sendPayload(@NonNull String deviceId, @NonNull String serviceId, @NonNull Payload payload, @DataAmount int dataAmount) {
        EasyLog.i(TAG, "sendPayload: " + deviceId + ", sd:" + serviceId);
        // Ids already on the payload win over the arguments; only empty or null ones are filled.
        // Example: a payload built with serviceId "a" and sent with serviceId "b" still carries
        // "a" in its JSON, while the remote call gets "b".
        if (TextUtils.isEmpty(payload.getServiceId())) {
            payload.setServiceId(serviceId);
        }
        if (TextUtils.isEmpty(payload.getTargetId())) {
            payload.setTargetId(deviceId);
        }
        final TaskImpl<Void> task = new TaskImpl<>();
        // The bind starts before the size check, so an oversized byte payload still triggers a
        // bind even though its task then fails with 307.
        if (!ensureBound(task)) {
            return task;
        }
        final Messenger messenger = createVoidResultMessenger(task);
        if (payload.getType() == Payload.TYPE_BYTES) {
            try {
                // Byte payloads must stay within the 0 to 5120 range checked by Preconditions.
                // Example: a 6000-byte array fails the task with code 307, and nothing is posted.
                Preconditions.checkArgumentInRange(payload.asBytes().length, 0, 5120, "Bytes length");
            } catch (Exception e) {
                task.setException(e, 307);
                return task;
            }
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The JSON is built before any wait on the latch, so it reflects the payload
                    // as it is when the runnable starts.
                    String json = ParamConverter.toJson(payload);
                    EasyLog.i(ConnectClientImpl.TAG, "payload json:" + json);
                    if (ConnectClientImpl.this.connectApi != null) {
                        // Only stream payloads pass descriptors; for every other type the service
                        // gets null.
                        ParcelFileDescriptor[] fileDescriptors = payload.getType() == Payload.TYPE_STREAM ? payload.asStream().getParcelFileDescriptors() : null;
                        ConnectClientImpl.this.connectApi.sendPayload(messenger, deviceId, serviceId, json, dataAmount, fileDescriptors);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "send payload await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ParcelFileDescriptor[] fileDescriptors = payload.getType() == Payload.TYPE_STREAM ? payload.asStream().getParcelFileDescriptors() : null;
                        ConnectClientImpl.this.connectApi.sendPayload(messenger, deviceId, serviceId, json, dataAmount, fileDescriptors);
                    }
                    // Stream payloads are flushed here; the payload is remembered so a disconnect can stop the flush.
                    if (payload.getType() == Payload.TYPE_STREAM) {
                        ConnectClientImpl.this.streamingPayload = payload;
                        // The slot is cleared only after flush returns, so stopPayloadFlush can
                        // reach this payload for as long as the flush runs.
                        payload.asStream().flush();
                        ConnectClientImpl.this.streamingPayload = null;
                    }
                } catch (Exception e2) {
                    EasyLog.e(ConnectClientImpl.TAG, "send payload error:" + e2);
                    // Compares by identity, so only this payload's entry is cleared, even when the
                    // exception came before the slot was set.
                    if (ConnectClientImpl.this.streamingPayload == payload) {
                        ConnectClientImpl.this.streamingPayload = null;
                    }
                    task.setException(e2, 403);
                }
            }
        };
        // Bytes go on the work thread and keep their order with the other calls. Other types use
        // the payload thread, so they are ordered only among themselves, and each waits on
        // bindLatch on its own.
        if (payload.getType() == Payload.TYPE_BYTES) {
            this.workHandler.post(runnable);
        } else {
            this.payloadHandler.post(runnable);
        }
        return task;
    }

    /**
     * The result is a boolean read from the extra bundle under EXTRA_KEY. A status-0 reply with no
     * extra bundle completes the task without setting a result.
     */
    @Override
    public Task<Boolean> isAccountLogin() {
        EasyLog.i(TAG, "isAccountLogin");
        final TaskImpl<Boolean> task = new TaskImpl<>();
        // The messenger is made before the bind check; if the bind fails it is simply not used.
        Messenger messenger = createBooleanResultMessenger(task);
        if (!ensureBound(task)) {
            return task;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    EasyLog.i(ConnectClientImpl.TAG, "mConnectApi is null:" + (ConnectClientImpl.this.connectApi == null));
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.isAccountLogin(messenger);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "getDeviceId await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                            EasyLog.i(ConnectClientImpl.TAG, "countdownLatch await end and call getDeviceId");
                        }
                        ConnectClientImpl.this.connectApi.isAccountLogin(messenger);
                        EasyLog.i(ConnectClientImpl.TAG, "isAccountLogin called");
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "isAccountLogin error:" + e);
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * Registers a listener for account changes; app exceptions thrown from onAccountsUpdated are
     * logged on the binder thread.
     */
    @Override
    public void setAccountsUpdateCallback(@NonNull final AccountsUpdateCallback accountsUpdateCallback) {
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        IAccountsUpdateCallback callback = new IAccountsUpdateCallback.Stub() {
            @Override
            public void onAccountsUpdated(List<String> list, boolean success) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onAccountsUpdated: isLogin:" + success);
                if (accountsUpdateCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onAccountsUpdated start, account:" + list + ", isLogin:" + success);
                        accountsUpdateCallback.onAccountsUpdated(list, success);
                        EasyLog.i(ConnectClientImpl.TAG, "call onAccountsUpdated end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onAccountsUpdated error:" + e.toString());
                    }
                } else {
                    EasyLog.i(ConnectClientImpl.TAG, "accountsUpdateCallback is null");
                }
            }
        };
        // Local task, never returned: the service's reply completes or fails it, but nothing reads
        // it, so failures show only in the log.
        TaskImpl<Void> task = new TaskImpl<>();
        final Messenger messenger = createVoidResultMessenger(task);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.setAccountsUpdateCallback(messenger, callback);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "setAccountsUpdateCallback await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.setAccountsUpdateCallback(messenger, callback);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "setAccountsUpdateCallback  err:" + e.getMessage());
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * Asks the service to show a login prompt. The returned task reflects only the service's reply
     * to that request; the login outcome comes as an int through onAccountLogin.
     */
    @Override
    public Task<Void> showAccountLoginPrompt(@NonNull String serviceId, @NonNull AccountLoginCallback callback) {
        EasyLog.i(TAG, "showAccountLoginPrompt, sd:" + serviceId + ", callback:" + callback);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (!ensureBound(task)) {
            return task;
        }
        final Messenger messenger = createVoidResultMessenger(task);
        // Passes loginResult unchanged to callback; exceptions from the app are logged.
        final IAccountLoginCallback loginCallback = new IAccountLoginCallback.Stub() {
            @Override
            public void onAccountLogin(int loginResult) {
                EasyLog.i(ConnectClientImpl.TAG, "onAccountLogin, loginResult;" + loginResult);
                EasyLog.i(ConnectClientImpl.TAG, "callback:" + callback);
                if (callback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "onAccountLogin call start");
                        callback.onAccountLogin(loginResult);
                        EasyLog.i(ConnectClientImpl.TAG, "onAccountLogin call end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onAccountLogin error:" + e.toString());
                    }
                }
            }
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        EasyLog.i(ConnectClientImpl.TAG, "mConnectApi is not null");
                        ConnectClientImpl.this.connectApi.showAccountLoginPrompt(messenger, serviceId, loginCallback);
                        EasyLog.i(ConnectClientImpl.TAG, "showAccountLoginPrompt call end.");
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "showAccountLoginPrompt await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                            EasyLog.i(ConnectClientImpl.TAG, "showAccountLoginPrompt await end");
                        }
                        ConnectClientImpl.this.connectApi.showAccountLoginPrompt(messenger, serviceId, loginCallback);
                        EasyLog.i(ConnectClientImpl.TAG, "showAccountLoginPrompt call end.");
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "showAccountLoginPromptr:" + e);
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * The id is read from the reply's extra bundle under EXTRA_KEY. A status-0 reply without that
     * bundle completes the task with no value set.
     */
    @Override
    public Task<String> getDeviceId() {
        EasyLog.i(TAG, "getDeviceId");
        final TaskImpl<String> task = new TaskImpl<>();
        Messenger messenger = createStringResultMessenger(task);
        if (!ensureBound(task)) {
            return task;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    EasyLog.i(ConnectClientImpl.TAG, "mConnectApi is null:" + (ConnectClientImpl.this.connectApi == null));
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.getDeviceId(messenger);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "getDeviceId await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                            EasyLog.i(ConnectClientImpl.TAG, "countdownLatch await end and call getDeviceId");
                        }
                        ConnectClientImpl.this.connectApi.getDeviceId(messenger);
                        EasyLog.i(ConnectClientImpl.TAG, "getDeviceId called");
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "disconnect error:" + e);
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * Options-based variant: the whole CommonOptions goes to the service as JSON through
     * rejectConnectionParamError instead of separate ids.
     */
    @Override
    public Task<Void> rejectConnection(CommonOptions commonOptions) {
        // toString on a null commonOptions throws NullPointerException here, before any bind or
        // task exists, so the caller gets an exception instead of a failed task.
        EasyLog.i(TAG, "commonOptions:" + commonOptions.toString());
        final TaskImpl<Void> task = new TaskImpl<>();
        if (ensureBound(task)) {
            final Messenger messenger = createVoidResultMessenger(task);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ConnectClientImpl.this.connectApi != null) {
                            ConnectClientImpl.this.connectApi.rejectConnectionParamError(messenger, ParamConverter.toJson(commonOptions));
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "reject connection await():" + ConnectClientImpl.this.bindLatch.getCount());
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.rejectConnectionParamError(messenger, ParamConverter.toJson(commonOptions));
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "reject connection error:" + e);
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        return task;
    }

    /**
     * Same payload stub as the id-based acceptConnection; the ids travel inside the options JSON.
     */
    @Override
    public Task<Void> acceptConnection(@NonNull CommonOptions options, @NonNull PayloadCallback payloadCallback) {
        EasyLog.i(TAG, "commonOptions:" + options.toString());
        EasyLog.i(TAG, "acceptConnection:" + options.getDeviceId() + ", payloadCallback:" + payloadCallback);
        TaskImpl<Void> task = new TaskImpl<>();
        if (ensureBound(task)) {
            final Messenger messenger = createVoidResultMessenger(task);
            IPayloadCallback iPayloadCallback = new IPayloadCallback.Stub() {
                @Override
                public void onFileReceived(String deviceId2, String payload, ParcelFileDescriptor pfd) throws RemoteException {
                    if (payloadCallback != null) {
                        EasyLog.i(ConnectClientImpl.TAG, "onFileReceived  payloadCallback:" + payloadCallback + ", IPayloadCallback:" + this);
                        ParcelFileDescriptor.AutoCloseInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                        payloadCallback.onFileReceived(deviceId2, ParamConverter.toPayload(payload), inputStream);
                    }
                }

                @Override
                public void onPayloadReceived(String deviceId2, String payloadJson) throws RemoteException {
                    if (payloadCallback != null) {
                        EasyLog.i(ConnectClientImpl.TAG, "onPayloadReceived  payloadCallback:" + payloadCallback + ", IPayloadCallback:" + this);
                        payloadCallback.onPayloadReceived(deviceId2, ParamConverter.toPayload(payloadJson));
                    }
                }

                @Override
                public void onPayloadTransferUpdate(String deviceId2, String progressJson) throws RemoteException {
                    if (payloadCallback != null) {
                        EasyLog.i(ConnectClientImpl.TAG, "onPayloadTransferUpdate  payloadCallback:" + payloadCallback + ", IPayloadCallback:" + this);
                        payloadCallback.onPayloadTransferUpdate(deviceId2, ParamConverter.toTransferUpdate(progressJson));
                    }
                }
            };
            EasyLog.i(TAG, "acceptConnection  payloadCallback:" + payloadCallback + ", IPayloadCallback:" + iPayloadCallback);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ConnectClientImpl.this.connectApi != null) {
                            // acceptConnectionParames takes the options JSON and the payload stub;
                            // payload events then arrive as in the id-based form.
                            ConnectClientImpl.this.connectApi.acceptConnectionParames(messenger, ParamConverter.toJson(options), iPayloadCallback);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "accept connection await():" + ConnectClientImpl.this.bindLatch.getCount());
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.acceptConnectionParames(messenger, ParamConverter.toJson(options), iPayloadCallback);
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "accept connection error:" + e);
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        return task;
    }

    /**
     * Like the id-based disconnectP2p: a failed call fails the task with 403, and bound is cleared
     * afterwards either way.
     */
    @Override
    public Task<Void> disconnectP2p(CommonOptions commonOptions) {
        EasyLog.i(TAG, "commonOptions:" + commonOptions.toString());
        final TaskImpl<Void> task = new TaskImpl<>();
        if (!ensureBound(task)) {
            return task;
        }
        final Messenger messenger = createVoidResultMessenger(task);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.disconnectP2pParames(messenger, ParamConverter.toJson(commonOptions));
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "disconnectP2p await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.disconnectP2pParames(messenger, ParamConverter.toJson(commonOptions));
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "disconnectP2p error:" + e);
                    task.setException(e, 403);
                } finally {
                    if (ConnectClientImpl.this.bound) {
                        ConnectClientImpl.this.bound = false;
                    }
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * Options form of disconnect, equally fire-and-forget; the ids travel in the JSON.
     */
    @Override
    public void disconnect(CommonOptions commonOptions) {
        EasyLog.i(TAG, "disconnect, commonOptions:" + commonOptions.toString());
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        final Messenger messenger = createMainMessenger();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        if (ConnectClientImpl.this.connectApi != null) {
                            EasyLog.i(ConnectClientImpl.TAG, "mConnectApi is not null, call mConnectApi.disconnect()");
                            // disconnectParames carries the ids inside the options JSON; the main
                            // messenger drops the reply.
                            ConnectClientImpl.this.connectApi.disconnectParames(messenger, ParamConverter.toJson(commonOptions));
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "disconnect await():" + ConnectClientImpl.this.bindLatch.getCount());
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                                EasyLog.i(ConnectClientImpl.TAG, "await end, call mConnectApi.disconnect()");
                            }
                            ConnectClientImpl.this.connectApi.disconnectParames(messenger, ParamConverter.toJson(commonOptions));
                        }
                        EasyLog.i(ConnectClientImpl.TAG, "disconnect");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "disconnect error:" + e);
                    }
                } finally {
                    if (ConnectClientImpl.this.bound) {
                        ConnectClientImpl.this.bound = false;
                    }
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * The returned task carries only the service's reply to this request. dataAmount goes through
     * unchanged.
     */
    @Override
    public Task<Void> switchTransferLayer(@NonNull String serviceId, @NonNull String deviceId, int dataAmount) {
        EasyLog.i(TAG, "switchTransferLayer sd=" + serviceId + ", dd=" + deviceId + ", dataAmount=" + dataAmount);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (!ensureBound(task)) {
            return task;
        }
        final Messenger messenger = createVoidResultMessenger(task);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.switchTransferLayer(messenger, serviceId, deviceId, dataAmount);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "switchTransferLayer await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                            EasyLog.i(ConnectClientImpl.TAG, "switchTransferLayer await end.");
                        }
                        ConnectClientImpl.this.connectApi.switchTransferLayer(messenger, serviceId, deviceId, dataAmount);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "switchTransferLayer error:" + e.toString());
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * Returns TaskImpl rather than Task and passes the flag through unchanged; the task follows
     * the service's reply.
     */
    @Override
    public TaskImpl<Void> notifyUseBleConnect(@NonNull boolean useBle) {
        EasyLog.i(TAG, "notifyUseBleConnect: " + useBle);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (!ensureBound(task)) {
            return task;
        }
        final Messenger messenger = createVoidResultMessenger(task);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    EasyLog.i(ConnectClientImpl.TAG, "run notifyUseBleConnect ");
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.notifyUseBleConnect(messenger, useBle);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "run else notifyUseBleConnect");
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.notifyUseBleConnect(messenger, useBle);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "notifyUseBleConnect  error:" + e);
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        EasyLog.i(TAG, "notifyUseBleConnect  finished");
        return task;
    }

    /**
     * AdvertiseSettings and AdvertiseData are Parcelable platform types and go to the service as
     * they are. The task follows the reply, and start success or failure come through the stub.
     */
    @Override
    public Task<Void> startOriginalAdvertising(@NonNull String endPointName, AdvertiseSettings advertiseSettings, AdvertiseData advertiseData, AdvertiseData scanResponse, AdvertiseCallback callback) {
        EasyLog.i(TAG, "startOriginalAdvertising, sd:" + endPointName + ", settings:" + advertiseSettings + ", advertiseData:" + advertiseData + ", scanResponse:" + scanResponse + ", callback:" + callback);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (ensureBound(task)) {
            final Messenger messenger = createVoidResultMessenger(task);
            // Relays start results to the platform AdvertiseCallback the caller passed, so the
            // caller receives them through that callback type. Exceptions from the callback are
            // logged.
            IAdvertiseCallback iAdvertiseCallback = new IAdvertiseCallback.Stub() {
                @Override
                public void onStartFailure(int errorCode) {
                    EasyLog.i(ConnectClientImpl.TAG, "onStartFailure callback:" + callback);
                    if (callback != null) {
                        try {
                            callback.onStartFailure(errorCode);
                        } catch (Exception e) {
                            EasyLog.e(ConnectClientImpl.TAG, "onStartFailure call error:" + e.toString());
                        }
                    }
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    EasyLog.i(ConnectClientImpl.TAG, "onStartSuccess callback:" + callback);
                    if (callback != null) {
                        try {
                            callback.onStartSuccess(settingsInEffect);
                        } catch (Exception e) {
                            EasyLog.e(ConnectClientImpl.TAG, "onStartSuccess call error:" + e.toString());
                        }
                    }
                }
            };
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ConnectClientImpl.this.connectApi != null) {
                            ConnectClientImpl.this.connectApi.startOriginalAdvertising(messenger, endPointName, advertiseSettings, advertiseData, scanResponse, iAdvertiseCallback);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "startOriginalAdvertising await():" + ConnectClientImpl.this.bindLatch.getCount());
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.startOriginalAdvertising(messenger, endPointName, advertiseSettings, advertiseData, scanResponse, iAdvertiseCallback);
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "start original advertise err:" + e.getMessage());
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        return task;
    }

    /**
     * Returns a task, unlike stopAdvertising, so a failure reaches the caller.
     */
    @Override
    public Task<Void> stopOriginalAdvertising(@NonNull String serviceId) {
        EasyLog.i(TAG, "stopOriginalAdvertising, sd:" + serviceId);
        final TaskImpl<Void> task = new TaskImpl<>();
        if (ensureBound(task)) {
            final Messenger messenger = createVoidResultMessenger(task);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ConnectClientImpl.this.connectApi != null) {
                            ConnectClientImpl.this.connectApi.stopOriginalAdvertising(messenger, serviceId);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "stopOriginalAdvertising await():" + ConnectClientImpl.this.bindLatch.getCount());
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.stopOriginalAdvertising(messenger, serviceId);
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "stopOriginalAdvertising err:" + e.getMessage());
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        return task;
    }

    /**
     * Same as the serviceId form, but the options travel as JSON. Its onDisconnect does not stop
     * stream flushes either, and its reply task is discarded.
     */
    @Override
    public void setConnectionCallback(@NonNull ConnectOptions connectOptions, @NonNull ConnectionCallback connectionCallback) {
        EasyLog.i(TAG, "setConnectionCallback connectOptions:" + connectOptions + ", connectionCallback:" + connectionCallback);
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        IConnectionCallback connCallback = new IConnectionCallback.Stub() {
            @Override
            public void onConnectionRequest(final String deviceId, String connectionInfo) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onConnectionRequest:" + deviceId + ", info");
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "connectionCallback is not null and call onConnectionInitiated:" + connectionCallback);
                        connectionCallback.onConnectionInitiated(deviceId, ParamConverter.toConnectionInfo(connectionInfo));
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionInitiated end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onConnectionInitiated error:" + e.toString());
                    }
                }
            }

            @Override
            public void onConnectionResult(final String deviceId, String result) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onConnectionResult:" + result);
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionResult:" + connectionCallback);
                        connectionCallback.onConnectionResult(deviceId, ParamConverter.toConnectionResult(result));
                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectionResult end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onConnectionResult error:" + e.toString());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDisconnect(String deviceId, final String sd, int dataAmount) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onDisconnect: device" + deviceId + ", sd:" + sd + ", dataAmount=" + dataAmount);
                if (connectionCallback != null) {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected:" + connectionCallback);
                        connectionCallback.onDisconnected(deviceId, dataAmount);
                        EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onDisconnected error:" + e.toString());
                    }
                    EasyLog.i(ConnectClientImpl.TAG, "call onDisconnected end");
                }
            }

            @Override
            public void onTransferLayerSwitched(String deviceId, String resultJson) throws RemoteException {
                EasyLog.i(ConnectClientImpl.TAG, "onTransferLayerSwitched dd=" + deviceId + ", result=" + resultJson);
                if (connectionCallback != null) {
                    SwitchLayerResult result = ParamConverter.toSwitchLayerResult(resultJson);
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "call onTransferLayerSwitched start");
                        connectionCallback.onTransferLayerSwitched(deviceId, result);
                        EasyLog.i(ConnectClientImpl.TAG, "call onTransferLayerSwitched end");
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "call onTransferLayerSwitched error:" + e.toString());
                    }
                }
            }
        };
        // Same discarded-task pattern as the serviceId form: the reply completes a task nobody
        // holds.
        final Messenger messenger = createVoidResultMessenger(new TaskImpl<Void>());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.setConnectionCallbackParames(messenger, ParamConverter.toJson(connectOptions), connCallback);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "setConnectionCallback await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.setConnectionCallbackParames(messenger, ParamConverter.toJson(connectOptions), connCallback);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "setConnectionCallback  err:" + e.getMessage());
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * The info arrives as a string under EXTRA_KEY in the reply's extra bundle; its format is set
     * by the service.
     */
    @Override
    public Task<String> getConnectedP2pInfo() {
        EasyLog.i(TAG, "getConnectedP2pInfo..");
        final TaskImpl<String> task = new TaskImpl<>();
        Messenger messenger = createStringResultMessenger(task);
        if (!ensureBound(task)) {
            return task;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    EasyLog.i(ConnectClientImpl.TAG, "getConnectedP2pInfo start");
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.getConnectedP2pInfo(messenger);
                        EasyLog.i(ConnectClientImpl.TAG, "getConnectedP2pInfo end");
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "getConnectedP2pInfo await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.getConnectedP2pInfo(messenger);
                        EasyLog.i(ConnectClientImpl.TAG, "getConnectedP2pInfo end");
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "getConnectedP2pInfo error:" + e);
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * config.getPayload() in the log runs before the bind. The config is serialized on the work
     * thread, so changes made to it before the runnable starts are sent.
     */
    @Override
    public void addAdvertiseConfig(@NonNull final AdvertiseConfig config) {
        EasyLog.i(TAG, "addAdvertiseConfig:" + config.getPayload());
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        final Messenger messenger = createMainMessenger();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Gson serializes the config's non-transient fields by reflection, so a field
                    // added to AdvertiseConfig is sent without any change here.
                    String advertiseConfigJson = new Gson().toJson(config);
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.addAdvertisingConfig(messenger, advertiseConfigJson);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "addAdvertiseConfig await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.addAdvertisingConfig(messenger, advertiseConfigJson);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "addAdvertiseConfig error:" + e);
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * Fire-and-forget removal by serviceId; the reply status is dropped.
     */
    @Override
    public void removeAdvertiseConfig(@NonNull String serviceId) {
        EasyLog.i(TAG, "removeAdvertiseConfig:" + serviceId);
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        final Messenger messenger = createMainMessenger();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.removeAdvertisingConfig(messenger, serviceId);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "removeAdvertiseConfig await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.removeAdvertisingConfig(messenger, serviceId);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "removeAdvertiseConfig error:" + e);
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * Fire-and-forget; disables the stored config for serviceId on the service side without
     * removing it through this call.
     */
    @Override
    public void disableAdvertiseConfigByServiceID(String serviceId) {
        EasyLog.i(TAG, "disableAdvertiseConfigBySD:" + serviceId);
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        final Messenger messenger = createMainMessenger();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.disableAdvertisingConfigByServiceID(messenger, serviceId);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "disableAdvertiseConfig await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.disableAdvertisingConfigByServiceID(messenger, serviceId);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "disableAdvertiseConfig error:" + e);
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * Fire-and-forget counterpart of disableAdvertiseConfigByServiceID.
     */
    @Override
    public void enableAdvertiseConfigByServiceID(String serviceId) {
        EasyLog.i(TAG, "enableAdvertiseConfigBySD:" + serviceId);
        if (!tryBindService()) {
            EasyLog.e(TAG, "bindService error 403");
            return;
        }
        final Messenger messenger = createMainMessenger();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.enableAdvertisingConfigByServiceID(messenger, serviceId);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "enableAdvertiseConfig await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.enableAdvertisingConfigByServiceID(messenger, serviceId);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "enableAdvertiseConfig error:" + e);
                }
            }
        };
        this.workHandler.post(runnable);
    }

    /**
     * Returns the config as the string read under EXTRA_KEY; parsing it is left to the caller.
     */
    @Override
    public Task<String> getAdvertiseConfigByServiceID(@NonNull String serviceId) {
        EasyLog.i(TAG, "getAdvertiseConfigBysd:" + serviceId);
        final TaskImpl<String> task = new TaskImpl<>();
        Messenger messenger = createStringResultMessenger(task);
        if (!ensureBound(task)) {
            return task;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConnectClientImpl.this.connectApi != null) {
                        ConnectClientImpl.this.connectApi.getAdvertisingConfigByServiceID(messenger, serviceId);
                    } else {
                        EasyLog.i(ConnectClientImpl.TAG, "getAdvertiseConfig await():" + ConnectClientImpl.this.bindLatch.getCount());
                        if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                            ConnectClientImpl.this.bindLatch.await();
                        }
                        ConnectClientImpl.this.connectApi.getAdvertisingConfigByServiceID(messenger, serviceId);
                    }
                } catch (Exception e) {
                    EasyLog.e(ConnectClientImpl.TAG, "getAdvertiseConfig error:" + e);
                    task.setException(e, 403);
                }
            }
        };
        this.workHandler.post(runnable);
        return task;
    }

    /**
     * Two results: createAuthorizationMessenger fills the returned task from the service's reply,
     * while the stub's onResult relays a separate boolean to callback on a binder thread.
     */
    @Override
    public Task<Boolean> openAuthorization(CheckAuthorizationCallback callback) {
        EasyLog.i(TAG, "openAuthorization");
        final TaskImpl<Boolean> task = new TaskImpl<>();
        if (ensureBound(task)) {
            final Messenger messenger = createAuthorizationMessenger(task);
            // Exceptions from callback.onResult are logged at info level.
            ICheckAuthorizationCallback iCheckAuthorizationCallback = new ICheckAuthorizationCallback.Stub() {
                @Override
                public void onResult(boolean result) throws RemoteException {
                    if (callback != null) {
                        try {
                            EasyLog.i(ConnectClientImpl.TAG, "call onResult start, result:" + result);
                            callback.onResult(result);
                            EasyLog.i(ConnectClientImpl.TAG, "call onResult end");
                        } catch (Exception e) {
                            EasyLog.i(ConnectClientImpl.TAG, "call onResult error:" + e.toString());
                        }
                    }
                }
            };
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "run openAuthorization ");
                        if (ConnectClientImpl.this.connectApi != null) {
                            ConnectClientImpl.this.connectApi.openAuthorization(messenger, iCheckAuthorizationCallback);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "run else openAuthorization");
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.openAuthorization(messenger, iCheckAuthorizationCallback);
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "openAuthorization  error:" + e);
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        EasyLog.i(TAG, "openAuthorization  is result");
        return task;
    }

    /**
     * Replies through the authorization messenger, so the task's Boolean is the firstStartApp flag
     * from the reply bundle.
     */
    @Override
    public Task<Boolean> checkAppAuthorization() {
        EasyLog.i(TAG, "checkAppAuthorization");
        final TaskImpl<Boolean> task = new TaskImpl<>();
        if (ensureBound(task)) {
            Messenger messenger = createAuthorizationMessenger(task);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "run checkAppAuthorization ");
                        if (ConnectClientImpl.this.connectApi != null) {
                            ConnectClientImpl.this.connectApi.checkAppAuthorization(messenger);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "run else checkAppAuthorization");
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.checkAppAuthorization(messenger);
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "checkAppAuthorization  error:" + e);
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        EasyLog.i(TAG, "checkAppAuthorization  is result");
        return task;
    }

    /**
     * Asks the service whether a session exists for the ids. The task follows the reply, and the
     * check's outcome reaches callback as a CheckSessionResult converted from JSON.
     */
    @Override
    public Task<Void> checkConnectState(@NonNull final String serviceId, @NonNull final String deviceId, @NonNull final CheckConnectStateCallback callback) {
        EasyLog.i(TAG, "checkConnectState sd=" + serviceId + ", td=" + deviceId);
        TaskImpl<Void> task = new TaskImpl<>();
        if (ensureBound(task)) {
            final Messenger messenger = createVoidResultMessenger(task);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The stub is built inside the runnable, so it is made when the runnable
                        // runs on the work thread, not when checkConnectState is called.
                        ICheckSessionCallback checkSessionCallback = new ICheckSessionCallback.Stub() {
                            @Override
                            public void onSessionChecked(String deviceId, String checkResult) throws RemoteException {
                                EasyLog.i(ConnectClientImpl.TAG, "onSessionChecked deviceId=" + deviceId + "callback=" + callback + ", checkResult:" + checkResult);
                                if (callback != null) {
                                    CheckSessionResult result = ParamConverter.toCheckSessionResult(checkResult);
                                    try {
                                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectStateChecked start");
                                        callback.onConnectStateChecked(deviceId, result);
                                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectStateChecked end");
                                    } catch (Exception e) {
                                        EasyLog.i(ConnectClientImpl.TAG, "call onConnectStateChecked error:" + e.toString());
                                    }
                                }
                            }
                        };
                        if (ConnectClientImpl.this.connectApi != null) {
                            EasyLog.d(ConnectClientImpl.TAG, "mConnectApi is not null, call checkSession directly.");
                            // checkSession takes deviceId before serviceId, the reverse of this
                            // method's parameter order.
                            ConnectClientImpl.this.connectApi.checkSession(messenger, deviceId, serviceId, checkSessionCallback);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "checkConnectState await():" + ConnectClientImpl.this.bindLatch.getCount());
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.checkSession(messenger, deviceId, serviceId, checkSessionCallback);
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "checkConnectState error:" + e.toString());
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        return task;
    }

    /**
     * Returns TaskImpl. The boolean outcome goes to callback.onResult through the
     * ConnectInfoResult stub, while the task only reflects the service's reply status.
     */
    @Override
    public TaskImpl<Void> checkConnectInfo(@NonNull final ConnectInfoCallback callback) {
        EasyLog.i(TAG, "checkConnectInfo " + callback);
        TaskImpl<Void> task = new TaskImpl<>();
        if (ensureBound(task)) {
            final Messenger messenger = createVoidResultMessenger(task);
            // The CallbackStub is handed to checkConnectInfo as the result channel; exceptions
            // from the app's callback are logged.
            final ConnectInfoResult resultCallback = new ConnectInfoResult.CallbackStub() {
                @Override
                public void onResult(boolean result) throws RemoteException {
                    if (callback != null) {
                        try {
                            EasyLog.i(ConnectClientImpl.TAG, "call onResult start, result:" + result);
                            callback.onResult(result);
                            EasyLog.i(ConnectClientImpl.TAG, "call onResult end");
                        } catch (Exception e) {
                            EasyLog.i(ConnectClientImpl.TAG, "call onResult error:" + e.toString());
                        }
                    }
                }
            };
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyLog.i(ConnectClientImpl.TAG, "run checkConnectInfo ");
                        if (ConnectClientImpl.this.connectApi != null) {
                            ConnectClientImpl.this.connectApi.checkConnectInfo(messenger, resultCallback);
                        } else {
                            EasyLog.i(ConnectClientImpl.TAG, "run else checkConnectInfo");
                            if (ConnectClientImpl.this.bindLatch.getCount() != 0) {
                                ConnectClientImpl.this.bindLatch.await();
                            }
                            ConnectClientImpl.this.connectApi.checkConnectInfo(messenger, resultCallback);
                        }
                    } catch (Exception e) {
                        EasyLog.e(ConnectClientImpl.TAG, "checkConnectInfo  error:" + e);
                        task.setException(e, 403);
                    }
                }
            };
            this.workHandler.post(runnable);
        }
        EasyLog.i(TAG, "checkConnectInfo  is result");
        return task;
    }

    /**
     * Reply handler on the main looper for the authorization calls. On status 0 it calls setResult
     * with firstStartApp but never setComplete, unlike the string and boolean messengers. Any
     * other status fails the task with that status as code.
     */
    private Messenger createAuthorizationMessenger(final TaskImpl<Boolean> task) {
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Bundle.getInt returns 0 when res is missing, so a reply without a status counts
                // as success; the other messengers read the status the same way.
                int status = msg.getData().getInt("res");
                if (status == 0) {
                    BaseBundle result = msg.getData().getBundle("extra");
                    // The Boolean given to the task is the firstStartApp entry of the extra
                    // bundle.
                    boolean bunResult = result.getBoolean("firstStartApp");
                    EasyLog.i(ConnectClientImpl.TAG, "generateAuthorizationMessenger firstStartApp = " + bunResult);
                    task.setResult(Boolean.valueOf(bunResult));
                    return;
                }
                // exc carries the service's Throwable as a Serializable. If it is absent, a
                // RuntimeException with a fixed message is used instead.
                Throwable throwable = (Throwable) msg.getData().getSerializable("exc");
                if (throwable == null) {
                    throwable = new RuntimeException("Unknown error.");
                }
                task.setException((Exception) throwable, status);
            }
        });
        return messenger;
    }

    /**
     * Binds by explicit component; the action alone would make an implicit intent, which
     * bindService rejects on current Android versions. BIND_AUTO_CREATE creates the service if it
     * is not running. A collected context makes get() return null. That
     * exception, and a SecurityException from the system, land in the catch, which releases the
     * waiters and returns false.
     */
    private boolean bindConnectService() {
        EasyLog.i(TAG, "bindConnectService3333");
        try {
            EasyLog.i(TAG, "bindService called:" + SERVICE_ACTION + "---" + SERVICE_PACKAGE + "--" + SERVICE_CLASS + "---1");
            Intent intent = new Intent(SERVICE_ACTION);
            intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
            // true means only that the system accepted the bind request. The interface arrives
            // later in onServiceConnected, which is what releases bindLatch.
            this.bound = this.contextRef.get().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            EasyLog.i(TAG, "bindService called:" + this.bound);
            return this.bound;
        } catch (Exception e) {
            EasyLog.e(TAG, "bindConnectService err:" + e);
            e.printStackTrace();
            // The waiters are released here on an exception. tryBindService then calls
            // releaseBindWaiters again, which only clears binding again because the latch is
            // already at zero.
            releaseBindWaiters();
            return false;
        }
    }

    /**
     * Reply handler on the main looper for string results. Example: res 0 with an extra bundle
     * holding "x" under EXTRA_KEY gives result "x"; res 0 with no extra bundle completes the task
     * with no result set; res 5 fails it with code 5.
     */
    private Messenger createStringResultMessenger(final TaskImpl<String> task) {
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int status = msg.getData().getInt("res");
                EasyLog.d(ConnectClientImpl.TAG, "status:" + status);
                if (status == 0) {
                    BaseBundle result = msg.getData().getBundle("extra");
                    // Without this check, a success reply with no bundle would throw on the main
                    // thread; here it simply completes.
                    if (result != null) {
                        String value = result.getString(ConnectClientImpl.EXTRA_KEY);
                        task.setResult(value);
                    }
                    task.setComplete(true);
                    return;
                }
                Throwable throwable = (Throwable) msg.getData().getSerializable("exc");
                if (throwable == null) {
                    throwable = new RuntimeException("Unknown error.");
                }
                task.setException((Exception) throwable, status);
            }
        });
        return messenger;
    }

    /**
     * Same flow as the string messenger, but getBoolean yields false when the key is absent from a
     * bundle that is present.
     */
    private Messenger createBooleanResultMessenger(final TaskImpl<Boolean> task) {
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int status = msg.getData().getInt("res");
                EasyLog.d(ConnectClientImpl.TAG, "status:" + status);
                if (status == 0) {
                    BaseBundle result = msg.getData().getBundle("extra");
                    if (result != null) {
                        boolean value = result.getBoolean(ConnectClientImpl.EXTRA_KEY);
                        task.setResult(Boolean.valueOf(value));
                    }
                    task.setComplete(true);
                    return;
                }
                Throwable throwable = (Throwable) msg.getData().getSerializable("exc");
                if (throwable == null) {
                    throwable = new RuntimeException("Unknown error.");
                }
                task.setException((Exception) throwable, status);
            }
        });
        return messenger;
    }

    /**
     * Status 0 completes the task; anything else fails it with that status as code, with exc or a
     * generic RuntimeException as cause.
     */
    private Messenger createVoidResultMessenger(final TaskImpl<Void> task) {
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int status = msg.getData().getInt("res");
                if (status == 0) {
                    task.setComplete(true);
                    return;
                }
                Throwable throwable = (Throwable) msg.getData().getSerializable("exc");
                if (throwable == null) {
                    throwable = new RuntimeException("Unknown error.");
                }
                task.setException((Exception) throwable, status);
            }
        });
        return messenger;
    }

    /**
     * Used by the calls that return no task. The handler only reads the status, so those calls get
     * no result.
     */
    private Messenger createMainMessenger() {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int status = msg.getData().getInt("res");
            }
        });
    }

    /**
     * Synchronized, and called from the work thread and from binder threads. It stops a flush only
     * when both ids match the current stream payload.
     */
    private synchronized void stopPayloadFlush(String serviceId, String deviceId) {
        EasyLog.i(TAG, "stopPayloadFlush, serviceId=" + serviceId + ", devicId=" + deviceId);
        // Reads the volatile slot once, so a clear on the payload thread cannot turn it null
        // between the check and the use.
        Payload payload = this.streamingPayload;
        EasyLog.i(TAG, "payload:" + payload);
        if (payload != null) {
            EasyLog.i(TAG, "payload sd=" + payload.getServiceId() + ", dd=" + payload.getTargetId());
            // TextUtils.equals treats two nulls as equal, so a payload with no target id matches a
            // null deviceId.
            if (TextUtils.equals(serviceId, payload.getServiceId()) && TextUtils.equals(deviceId, payload.getTargetId())) {
                payload.asStream().stopFlush();
            }
        }
    }

    /**
     * Holds the same monitor as tryBindService, which is where a new latch is swapped in.
     */
    private synchronized void countDownBindLatch() {
        this.bindLatch.countDown();
    }

    /**
     * Opens the current latch if it is still closed and clears binding. A second call only clears
     * binding again, because the count check skips an open latch. It runs from onServiceConnected
     * and from the failure paths of a bind.
     */
    private void releaseBindWaiters() {
        // Null only before the first bind attempt, when no latch exists yet.
        if (this.bindLatch != null && this.bindLatch.getCount() != 0) {
            EasyLog.i(TAG, "countDown:" + this.bindLatch.getCount());
            countDownBindLatch();
        }
        this.binding = false;
    }

    /**
     * Decides between starting a bind and joining the current state. Example: with no interface
     * and no bind in flight, it makes a new latch of count 1, sets binding and calls bindService;
     * on success it ensures the threads and returns true, and on failure it releases the waiters
     * and returns false.
     */
    private synchronized boolean tryBindService() {
        EasyLog.i(TAG, "tryBindService");
        boolean tryToBindService = false;
        EasyLog.i(TAG, "mConnectApi is null:" + (this.connectApi == null) + ", isBinding:" + this.binding);
        if (this.connectApi == null && !this.binding) {
            // Runnables read bindLatch when they run, so they wait on whichever latch is current
            // then, not on the one that existed when they were posted.
            this.bindLatch = new CountDownLatch(1);
            this.binding = true;
            boolean isScuess = bindConnectService();
            tryToBindService = isScuess;
            if (isScuess) {
                // Threads are ensured only after bindService accepted, so a work thread quit by
                // release or disconnection is replaced before the caller posts.
                startWorkThreads();
            } else {
                releaseBindWaiters();
            }
        } else {
            // Joining path: a bind is in flight or the interface is present. Returning true does
            // not mean connected; the caller's runnable checks connectApi and waits on bindLatch
            // when needed.
            tryToBindService = true;
            startWorkThreads();
        }
        return tryToBindService;
    }

    /**
     * Wraps tryBindService for calls that return a task. A failed bind fails the task with a
     * RuntimeException and code 403, so the caller gets a task back already failed. The lock is
     * the same monitor tryBindService takes, and Java monitors are reentrant, so the nested lock
     * does not block.
     */
    private boolean ensureBound(TaskImpl<?> task) {
        synchronized (this) {
            if (tryBindService()) {
                return true;
            }
            EasyLog.e(TAG, "bindService error 403");
            // The exception is set on the task rather than thrown, so the calling method can
            // return the task as is.
            task.setException(new RuntimeException("bindService error"), 403);
            return false;
        }
    }

    // (Re)creates the work and payload threads when the work thread is missing or has been quit.
    private void startWorkThreads() {
        if (this.workThread == null || !this.workThread.isAlive()) {
            String workThreadName = "ConnSDKWorkThread" + this.threadIndex;
            EasyLog.i(TAG, "make work thread:" + workThreadName);
            this.workThread = new HandlerThread(workThreadName);
            this.workThread.start();
            // getLooper waits until the new thread has prepared its looper, so the handler is
            // never built on a missing looper.
            this.workHandler = new Handler(this.workThread.getLooper());
            String payloadThreadName = "payloadThread" + this.threadIndex;
            // The payload thread follows the work thread: it is replaced whenever the work thread
            // is, whatever its own state.
            this.payloadThread = new HandlerThread(payloadThreadName);
            this.payloadThread.start();
            this.payloadHandler = new Handler(this.payloadThread.getLooper());
            // Raised after both threads exist, so the next pair gets the next number.
            this.threadIndex++;
        }
    }
}
