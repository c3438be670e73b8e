package com.vivo.connbase;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.vivo.connect.CheckSessionResult;
import com.vivo.connect.ConnectOptions;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.SwitchLayerResult;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.connect.parames.CommonOptions;
import com.vivo.connect.sdk.advertise.AdvertiseConfig;
import com.vivo.connect.sdk.callback.ConnectInfoResult;
import com.vivo.connect.sdk.util.ParamConverter;
import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadTransferUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's connectivity service, com.vivo.connbase/.VivoConnectService (the BLE and
 * Wi-Fi stack of the maker's phones: a device, not rebuilt). It is the IClient binder the client
 * binds: it answers every call on the caller's Messenger ("res", "exc", "extra"), keeps the
 * scans, callbacks and links the client sets up, and lets a run play the other device.
 *
 * <p>Register it for the bind (Robolectric, in a test or the start):
 * <pre>
 * VivoConnectService service = new VivoConnectService();
 * shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *         new Intent(VivoConnectService.ACTION).setComponent(VivoConnectService.COMPONENT),
 *         VivoConnectService.COMPONENT, service);
 * </pre>
 * Replies and task listeners run on the main looper: idle it while waiting.
 *
 * <p>Settings (public fields): {@link #deviceId} (this phone's id), {@link #bluetoothEnabled}
 * (false: scan, advertise and connect fail with 103), {@link #connectAnswer} (the status the other
 * device answers an outgoing connect with, 0 accepts, {@link #NO_ANSWER} never answers), {@link #remoteIpAddress},
 * {@link #accountLoggedIn}, {@link #authorized}, {@link #grantAuthorization} (the user's answer to
 * openAuthorization).
 *
 * <p>Playing the other device:
 * <ul>
 * <li>{@link #foundDevice(ScanInfo)}: a device comes into range; every running scan hears it, and
 * a scan started later finds the devices in range.</li>
 * <li>An outgoing connect: the client's callback gets onConnectionInitiated; once the app accepts
 * (acceptConnection) it gets onConnectionResult with {@link #connectAnswer}, or
 * {@link #TIMED_OUT} once the options' accept timeout has passed on the main looper's clock.</li>
 * <li>{@link #requestConnection(String, ConnectionInfo)}: the other device asks to connect to a
 * service the app advertises or listens on; once the app accepts, the result is 0.</li>
 * <li>{@link #receivePayload(String, Payload)}, {@link #receiveFile(String, Payload, byte[])}: data
 * arrives on an accepted link.</li>
 * <li>{@link #disconnectRemote(String, int)}: the other device drops channel 0 (the link) or 1
 * (Wi-Fi P2P).</li>
 * <li>{@link #accountsUpdated(List, boolean)}: the phone's accounts change.</li>
 * </ul>
 *
 * <p>Reading back: {@link #sentPayloads()} (each payload the client sent, with its data, once the
 * service has it all), {@link #isConnected(String)}, {@link #calls()} (the calls received, as
 * "method arg arg").
 *
 * <p>Links: one per service and device, and one more for a Wi-Fi P2P connect (data amount 1),
 * which payloads sent with data amount 1 take. A client call with no service id acts on the
 * device's link on whatever service it has. The run's calls by device id act on all the device's
 * links (data arrives on an accepted one).
 *
 * <p>Codes: a call on a device without a link fails with {@link #NO_LINK}; a payload's progress is
 * reported to the link's payload callback with 0 (done), 302 (failed) or 303 (canceled).
 */
public class VivoConnectService extends IClient.Stub {

    public static final String ACTION = "com.vivo.connbase.action.VIVO_CONNECT_SERVICE";
    public static final ComponentName COMPONENT =
            new ComponentName("com.vivo.connbase", "com.vivo.connbase.VivoConnectService");
    public static final int BLUETOOTH_DISABLED = 103;
    public static final int ALREADY_SCANNING = 106;
    public static final int ALREADY_CONNECTED = 201;
    public static final int NO_LINK = 207;
    public static final int NO_ANSWER = -1;
    public static final int TIMED_OUT = 208;

    private static final String TAG = "VivoConnectService";
    private static final long STREAM_STALL_MS = 3000;
    private static final Gson GSON = new Gson();

    public volatile String deviceId = UUID.randomUUID().toString();
    public volatile boolean bluetoothEnabled = true;
    public volatile int connectAnswer = 0;
    public volatile String remoteIpAddress = "127.0.0.1";
    public volatile boolean accountLoggedIn;
    public volatile boolean authorized;
    public volatile boolean grantAuthorization = true;

    /**
     * A payload the client sent, with its data as the service received it.
     */
    public static class Sent {
        public final String deviceId;
        public final String serviceId;
        public final Payload payload;
        public final byte[] data;
        public final int dataAmount;

        Sent(String deviceId, String serviceId, Payload payload, byte[] data, int dataAmount) {
            this.deviceId = deviceId;
            this.serviceId = serviceId;
            this.payload = payload;
            this.data = data;
            this.dataAmount = dataAmount;
        }
    }

    /**
     * A link with one device for one service (its Wi-Fi P2P link when p2p).
     */
    private static class Link {
        final String serviceId;
        final String deviceId;
        final IConnectionCallback callback;
        final boolean incoming;
        final boolean p2p;
        volatile IPayloadCallback payloadCallback;
        volatile boolean connected;
        volatile int dataAmount;

        Link(String serviceId, String deviceId, IConnectionCallback callback, boolean incoming, boolean p2p) {
            this.serviceId = serviceId;
            this.deviceId = deviceId;
            this.callback = callback;
            this.incoming = incoming;
            this.p2p = p2p;
            this.dataAmount = p2p ? 1 : 0;
        }

        String key() {
            return VivoConnectService.key(serviceId, deviceId, p2p);
        }
    }

    private interface RemoteCall {
        void run() throws RemoteException;
    }

    private final Map<String, ScanInfo> inRange = new ConcurrentHashMap<>();
    private final Map<String, IScanCallback> scans = new ConcurrentHashMap<>();
    private final Map<String, IConnectionCallback> serviceCallbacks = new ConcurrentHashMap<>();
    private final Map<String, IConnectionCallback> advertising = new ConcurrentHashMap<>();
    private final Map<String, String> advertiseConfigs = new ConcurrentHashMap<>();
    private final Set<String> disabledConfigs = ConcurrentHashMap.newKeySet();
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Set<Long> canceledPayloads = ConcurrentHashMap.newKeySet();
    private final List<IAccountsUpdateCallback> accountCallbacks = new ArrayList<>();
    private final List<Sent> sent = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final Handler timeouts = new Handler(Looper.getMainLooper());

    // ---- Playing the other device ----

    public void foundDevice(ScanInfo info) {
        inRange.put(info.getDeviceId(), info);
        for (IScanCallback scan : scans.values()) {
            call(() -> scan.onFound(info.getDeviceId(), ParamConverter.toJson(info)));
        }
    }

    /**
     * The other device asks to connect to serviceId; throws when the app neither advertises nor
     * listens on it.
     */
    public void requestConnection(String serviceId, ConnectionInfo info) {
        IConnectionCallback callback = serviceCallbacks.get(serviceId);
        if (callback == null) {
            throw new IllegalStateException("No connection callback for " + serviceId);
        }
        info.setIncomingConnection(true);
        Link link = new Link(serviceId, info.getDeviceId(), callback, true, false);
        links.put(link.key(), link);
        call(() -> callback.onConnectionRequest(info.getDeviceId(), ParamConverter.toJson(info)));
    }

    public void receivePayload(String remoteId, Payload payload) {
        IPayloadCallback callback = requirePayloadCallback(remoteId);
        call(() -> callback.onPayloadReceived(remoteId, ParamConverter.toJson(payload)));
        byte[] bytes = payload.asBytes();
        long size = bytes == null ? 0 : bytes.length;
        reportProgress(callback, remoteId, payload, PayloadTransferUpdate.SUCCESS, size, size);
    }

    /**
     * A file or stream payload arrives with content as its data.
     */
    public void receiveFile(String remoteId, Payload payload, byte[] content) throws IOException {
        IPayloadCallback callback = requirePayloadCallback(remoteId);
        File file = File.createTempFile("connbase", ".rcv");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        call(() -> callback.onFileReceived(remoteId, ParamConverter.toJson(payload), pfd));
        reportProgress(callback, remoteId, payload, PayloadTransferUpdate.SUCCESS, content.length, content.length);
    }

    /**
     * The other device drops channel 0 (the whole link) or 1 (Wi-Fi P2P).
     */
    public void disconnectRemote(String remoteId, int dataAmount) {
        List<Link> dropped = linksWith(null, remoteId);
        if (dropped.isEmpty()) {
            throw new IllegalStateException("No link with " + remoteId);
        }
        for (Link link : dropped) {
            dropChannel(link, dataAmount);
        }
    }

    public void accountsUpdated(List<String> accounts, boolean isLogin) {
        accountLoggedIn = isLogin;
        List<IAccountsUpdateCallback> callbacks;
        synchronized (accountCallbacks) {
            callbacks = new ArrayList<>(accountCallbacks);
        }
        for (IAccountsUpdateCallback callback : callbacks) {
            call(() -> callback.onAccountsUpdated(accounts, isLogin));
        }
    }

    // ---- Reading back ----

    public List<Sent> sentPayloads() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public boolean isConnected(String remoteId) {
        for (Link link : linksWith(null, remoteId)) {
            if (link.connected) {
                return true;
            }
        }
        return false;
    }

    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    // ---- IClient ----

    @Override
    public void startScan(Messenger messenger, String serviceId, String scanOptionsJson, IScanCallback callback) {
        record("startScan", serviceId);
        if (!bluetoothEnabled) {
            reply(messenger, BLUETOOTH_DISABLED, null);
            return;
        }
        if (scans.putIfAbsent(serviceId, callback) != null) {
            reply(messenger, ALREADY_SCANNING, null);
            return;
        }
        reply(messenger, 0, null);
        for (ScanInfo info : inRange.values()) {
            call(() -> callback.onFound(info.getDeviceId(), ParamConverter.toJson(info)));
        }
    }

    @Override
    public void stopScan(Messenger messenger, String serviceId) {
        record("stopScan", serviceId);
        scans.remove(serviceId);
        reply(messenger, 0, null);
    }

    @Override
    public void startAdvertising(Messenger messenger, String endPointName, String serviceId, String advertiseOptionsJson, IConnectionCallback callback) {
        record("startAdvertising", endPointName, serviceId);
        if (!bluetoothEnabled) {
            reply(messenger, BLUETOOTH_DISABLED, null);
            return;
        }
        serviceCallbacks.put(serviceId, callback);
        advertising.put(serviceId, callback);
        reply(messenger, 0, null);
    }

    @Override
    public void stopAdvertising(Messenger messenger, String serviceId) {
        record("stopAdvertising", serviceId);
        serviceCallbacks.remove(serviceId, advertising.remove(serviceId));
        reply(messenger, 0, null);
    }

    /**
     * Starts with the requested settings, handing back a copy as the settings in effect.
     */
    @Override
    public void startOriginalAdvertising(Messenger messenger, String endPointName, AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseData scanResponse, IAdvertiseCallback callback) {
        record("startOriginalAdvertising", endPointName);
        reply(messenger, 0, null);
        if (!bluetoothEnabled || settings == null) {
            call(() -> callback.onStartFailure(android.bluetooth.le.AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR));
            return;
        }
        AdvertiseSettings inEffect = new AdvertiseSettings.Builder()
                .setAdvertiseMode(settings.getMode())
                .setTxPowerLevel(settings.getTxPowerLevel())
                .setConnectable(settings.isConnectable())
                .setTimeout(settings.getTimeout())
                .build();
        call(() -> callback.onStartSuccess(inEffect));
    }

    @Override
    public void stopOriginalAdvertising(Messenger messenger, String serviceId) {
        record("stopOriginalAdvertising", serviceId);
        reply(messenger, 0, null);
    }

    @Override
    public void setConnectionCallback(Messenger messenger, String serviceId, IConnectionCallback callback) {
        record("setConnectionCallback", serviceId);
        serviceCallbacks.put(serviceId, callback);
        reply(messenger, 0, null);
    }

    @Override
    public void setConnectionCallbackParames(Messenger messenger, String connectOptionsJson, IConnectionCallback callback) {
        setConnectionCallback(messenger, parse(connectOptionsJson, ConnectOptions.class).getServiceId(), callback);
    }

    /**
     * Starts an outgoing link: the callback hears the initiation now and the result once the app
     * accepts, or a failure once the accept timeout (if any) passes without one.
     */
    @Override
    public void connect(Messenger messenger, String endPointName, String remoteId, String connectOptionsJson, IConnectionCallback callback) {
        ConnectOptions options = parse(connectOptionsJson, ConnectOptions.class);
        String serviceId = options.getServiceId();
        record("connect", serviceId, remoteId);
        if (!bluetoothEnabled) {
            reply(messenger, BLUETOOTH_DISABLED, null);
            return;
        }
        Link link = new Link(serviceId, remoteId, callback, false, options.getDataAmount() == 1);
        Link existing = links.get(link.key());
        if (existing != null && existing.connected) {
            reply(messenger, 0, null);
            ConnectionResult result = new ConnectionResult();
            result.setStatus(ALREADY_CONNECTED);
            call(() -> callback.onConnectionResult(remoteId, ParamConverter.toJson(result)));
            return;
        }
        links.put(link.key(), link);
        reply(messenger, 0, null);
        if (options.getAcceptTimeout() > 0) {
            timeouts.postDelayed(() -> {
                if (!link.connected && links.get(link.key()) == link) {
                    settle(link, TIMED_OUT);
                }
            }, options.getAcceptTimeout());
        }
        ConnectionInfo info = new ConnectionInfo();
        info.setDeviceId(remoteId);
        ScanInfo scanInfo = inRange.get(remoteId);
        info.setEndPointName(scanInfo != null ? scanInfo.getDeviceName() : remoteId);
        info.setIpString(remoteIpAddress);
        call(() -> callback.onConnectionRequest(remoteId, ParamConverter.toJson(info)));
    }

    @Override
    public void acceptConnection(Messenger messenger, String serviceId, String remoteId, IPayloadCallback callback) {
        record("acceptConnection", serviceId, remoteId);
        Link link = answering(serviceId, remoteId);
        if (link == null) {
            reply(messenger, NO_LINK, "No connection with " + remoteId);
            return;
        }
        boolean pending = link.payloadCallback == null && !link.connected;
        link.payloadCallback = callback;
        reply(messenger, 0, null);
        if (pending && (link.incoming || connectAnswer != NO_ANSWER)) {
            settle(link, link.incoming ? 0 : connectAnswer);
        }
    }

    @Override
    public void acceptConnectionParames(Messenger messenger, String commonOptionsJson, IPayloadCallback callback) {
        CommonOptions options = parse(commonOptionsJson, CommonOptions.class);
        acceptConnection(messenger, options.getServiceId(), options.getDeviceId(), callback);
    }

    /**
     * Drops the pending link; no result follows.
     */
    @Override
    public void rejectConnection(Messenger messenger, String serviceId, String remoteId) {
        record("rejectConnection", serviceId, remoteId);
        Link link = answering(serviceId, remoteId);
        reply(messenger, link == null || !links.remove(link.key(), link) ? NO_LINK : 0, "No connection with " + remoteId);
    }

    @Override
    public void rejectConnectionParamError(Messenger messenger, String commonOptionsJson) {
        CommonOptions options = parse(commonOptionsJson, CommonOptions.class);
        rejectConnection(messenger, options.getServiceId(), options.getDeviceId());
    }

    @Override
    public void disconnect(Messenger messenger, String serviceId, String remoteId) {
        record("disconnect", serviceId, remoteId);
        List<Link> dropped = linksWith(serviceId, remoteId);
        reply(messenger, dropped.isEmpty() ? NO_LINK : 0, "No connection with " + remoteId);
        for (Link link : dropped) {
            dropChannel(link, 0);
        }
    }

    @Override
    public void disconnectParames(Messenger messenger, String commonOptionsJson) {
        CommonOptions options = parse(commonOptionsJson, CommonOptions.class);
        disconnect(messenger, options.getServiceId(), options.getDeviceId());
    }

    @Override
    public void disconnectP2P(Messenger messenger, String serviceId, String remoteId) {
        record("disconnectP2P", serviceId, remoteId);
        Link link = link(serviceId, remoteId, true);
        boolean p2p = link != null && link.dataAmount == 1;
        reply(messenger, p2p ? 0 : NO_LINK, "No P2P link with " + remoteId);
        if (p2p) {
            dropChannel(link, 1);
        }
    }

    @Override
    public void disconnectP2pParames(Messenger messenger, String commonOptionsJson) {
        CommonOptions options = parse(commonOptionsJson, CommonOptions.class);
        disconnectP2P(messenger, options.getServiceId(), options.getDeviceId());
    }

    /**
     * Answers the ids of the devices linked over Wi-Fi P2P, as a JSON array.
     */
    @Override
    public void getConnectedP2pInfo(Messenger messenger) {
        record("getConnectedP2pInfo");
        List<String> ids = new ArrayList<>();
        for (Link link : links.values()) {
            if (link.connected && link.dataAmount == 1) {
                ids.add(link.deviceId);
            }
        }
        replyValue(messenger, ParamConverter.toJson(ids));
    }

    /**
     * Takes the payload over a connected link: bytes and files at once, a stream as the client
     * flushes it into the pipe (on a thread of its own). The sender's payload callback hears the
     * outcome.
     */
    @Override
    public void sendPayload(Messenger messenger, String remoteId, String serviceId, String payloadJson, int dataAmount, ParcelFileDescriptor[] fileDescriptors) {
        record("sendPayload", remoteId, serviceId);
        Link link = link(serviceId, remoteId, dataAmount == 1);
        if (link == null || !link.connected) {
            reply(messenger, NO_LINK, "Not connected to " + remoteId);
            return;
        }
        Payload payload = ParamConverter.toPayload(payloadJson);
        if (payload.getType() == Payload.TYPE_STREAM) {
            reply(messenger, 0, null);
            Thread reader = new Thread(() -> readStream(link, payload, fileDescriptors[0], dataAmount), "connbase-read-" + payload.getId());
            reader.start();
            return;
        }
        byte[] data;
        try {
            data = payload.getType() == Payload.TYPE_FILE ? readFile(payload.asFile()) : payload.asBytes();
        } catch (IOException e) {
            reply(messenger, PayloadTransferUpdate.FAILURE, "Unreadable file: " + e);
            return;
        }
        addSent(new Sent(remoteId, serviceId, payload, data, dataAmount));
        reply(messenger, 0, null);
        reportProgress(link.payloadCallback, remoteId, payload, PayloadTransferUpdate.SUCCESS, data.length, data.length);
    }

    @Override
    public void cancelTransmit(Messenger messenger, String remoteId, long payloadId, String serviceId) {
        record("cancelTransmit", remoteId, String.valueOf(payloadId));
        canceledPayloads.add(payloadId);
        reply(messenger, 0, null);
    }

    @Override
    public void switchTransferLayer(Messenger messenger, String serviceId, String remoteId, int dataAmount) {
        record("switchTransferLayer", serviceId, remoteId, String.valueOf(dataAmount));
        Link link = link(serviceId, remoteId, false);
        if (link == null || !link.connected) {
            reply(messenger, NO_LINK, "Not connected to " + remoteId);
            return;
        }
        link.dataAmount = dataAmount;
        reply(messenger, 0, null);
        SwitchLayerResult result = new SwitchLayerResult(0, dataAmount);
        call(() -> link.callback.onTransferLayerSwitched(remoteId, ParamConverter.toJson(result)));
    }

    @Override
    public void notifyUseBleConnect(Messenger messenger, boolean useBle) {
        record("notifyUseBleConnect", String.valueOf(useBle));
        reply(messenger, 0, null);
    }

    @Override
    public void getDeviceId(Messenger messenger) {
        record("getDeviceId");
        replyValue(messenger, deviceId);
    }

    @Override
    public void isAccountLogin(Messenger messenger) {
        record("isAccountLogin");
        Bundle extra = new Bundle();
        extra.putBoolean("extra_1", accountLoggedIn);
        reply(messenger, 0, null, extra);
    }

    @Override
    public void setAccountsUpdateCallback(Messenger messenger, IAccountsUpdateCallback callback) {
        record("setAccountsUpdateCallback");
        synchronized (accountCallbacks) {
            accountCallbacks.add(callback);
        }
        reply(messenger, 0, null);
    }

    /**
     * The prompt's outcome is the account state: 0 when logged in, -1 otherwise.
     */
    @Override
    public void showAccountLoginPrompt(Messenger messenger, String serviceId, IAccountLoginCallback callback) {
        record("showAccountLoginPrompt", serviceId);
        reply(messenger, 0, null);
        call(() -> callback.onAccountLogin(accountLoggedIn ? 0 : -1));
    }

    /**
     * The user answers with {@link #grantAuthorization}; "firstStartApp" tells whether it was not
     * granted before.
     */
    @Override
    public void openAuthorization(Messenger messenger, ICheckAuthorizationCallback callback) {
        record("openAuthorization");
        boolean first = !authorized;
        boolean granted = grantAuthorization;
        authorized |= granted;
        replyAuthorization(messenger, first);
        call(() -> callback.onResult(granted));
    }

    @Override
    public void checkAppAuthorization(Messenger messenger) {
        record("checkAppAuthorization");
        replyAuthorization(messenger, !authorized);
    }

    /**
     * Configs are known by their advertise name, which the remove/enable/disable/get calls pass as
     * the service id.
     */
    @Override
    public void addAdvertisingConfig(Messenger messenger, String advertiseConfigJson) {
        AdvertiseConfig config = parse(advertiseConfigJson, AdvertiseConfig.class);
        record("addAdvertisingConfig", config.getAdvertiseName());
        advertiseConfigs.put(config.getAdvertiseName(), advertiseConfigJson);
        reply(messenger, 0, null);
    }

    @Override
    public void removeAdvertisingConfig(Messenger messenger, String serviceId) {
        record("removeAdvertisingConfig", serviceId);
        advertiseConfigs.remove(serviceId);
        disabledConfigs.remove(serviceId);
        reply(messenger, 0, null);
    }

    @Override
    public void disableAdvertisingConfigByServiceID(Messenger messenger, String serviceId) {
        record("disableAdvertisingConfig", serviceId);
        disabledConfigs.add(serviceId);
        reply(messenger, 0, null);
    }

    @Override
    public void enableAdvertisingConfigByServiceID(Messenger messenger, String serviceId) {
        record("enableAdvertisingConfig", serviceId);
        disabledConfigs.remove(serviceId);
        reply(messenger, 0, null);
    }

    @Override
    public void getAdvertisingConfigByServiceID(Messenger messenger, String serviceId) {
        record("getAdvertisingConfig", serviceId);
        replyValue(messenger, advertiseConfigs.get(serviceId));
    }

    @Override
    public void checkSession(Messenger messenger, String remoteId, String serviceId, ICheckSessionCallback callback) {
        record("checkSession", remoteId, serviceId);
        Link link = link(serviceId, remoteId, false);
        boolean connected = link != null && link.connected;
        reply(messenger, 0, null);
        call(() -> callback.onSessionChecked(remoteId, ParamConverter.toJson(new CheckSessionResult(connected))));
    }

    /**
     * The result tells whether any link is connected.
     */
    @Override
    public void checkConnectInfo(Messenger messenger, ConnectInfoResult callback) {
        record("checkConnectInfo");
        boolean any = false;
        for (Link link : links.values()) {
            any |= link.connected;
        }
        boolean result = any;
        reply(messenger, 0, null);
        call(() -> callback.onResult(result));
    }

    // ---- Internals ----

    private void settle(Link link, int status) {
        link.connected = status == 0;
        if (!link.connected) {
            links.remove(link.key(), link);
        }
        ConnectionResult result = new ConnectionResult();
        result.setStatus(status);
        result.setRemoteIpAddress(link.connected ? remoteIpAddress : null);
        call(() -> link.callback.onConnectionResult(link.deviceId, ParamConverter.toJson(result)));
    }

    private void dropChannel(Link link, int dataAmount) {
        if (dataAmount == 0 || link.p2p) {
            links.remove(link.key(), link);
            link.connected = false;
        } else {
            link.dataAmount = 0;
        }
        call(() -> link.callback.onDisconnect(link.deviceId, link.serviceId, dataAmount));
    }

    /**
     * Reads until the stated size has arrived or the stream ends; waits out pauses of the writer
     * (a pipe can run dry before the client has flushed it all) up to STREAM_STALL_MS.
     */
    private void readStream(Link link, Payload payload, ParcelFileDescriptor pfd, int dataAmount) {
        long size = payload.asStream().getSize();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int status = PayloadTransferUpdate.SUCCESS;
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            byte[] buffer = new byte[8192];
            long lastProgress = System.currentTimeMillis();
            while (size <= 0 || data.size() < size) {
                if (canceledPayloads.contains(payload.getId())) {
                    status = PayloadTransferUpdate.CANCELED;
                    break;
                }
                int read = in.read(buffer);
                if (read > 0) {
                    data.write(buffer, 0, read);
                    lastProgress = System.currentTimeMillis();
                } else if (size <= 0) {
                    break;
                } else if (System.currentTimeMillis() - lastProgress > STREAM_STALL_MS) {
                    status = PayloadTransferUpdate.FAILURE;
                    break;
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "readStream " + payload.getId(), e);
            status = PayloadTransferUpdate.FAILURE;
        }
        if (status == PayloadTransferUpdate.SUCCESS) {
            addSent(new Sent(link.deviceId, link.serviceId, payload, data.toByteArray(), dataAmount));
        }
        reportProgress(link.payloadCallback, link.deviceId, payload, status, size, data.size());
    }

    private static byte[] readFile(Payload.File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file.asJavaFile(), "r")) {
            long size = file.getSize() > 0 ? file.getSize() : in.length() - file.getOffset();
            byte[] data = new byte[(int) size];
            in.seek(file.getOffset());
            in.readFully(data);
            return data;
        }
    }

    private void reportProgress(IPayloadCallback callback, String remoteId, Payload payload, int status, long total, long transferred) {
        if (callback == null) {
            return;
        }
        PayloadTransferUpdate update = new PayloadTransferUpdate(payload.getId(), status, total, transferred, payload.getExtraInfo());
        call(() -> callback.onPayloadTransferUpdate(remoteId, ParamConverter.toJson(update)));
    }

    private static String key(String serviceId, String deviceId, boolean p2p) {
        return serviceId + " " + deviceId + (p2p ? " p2p" : "");
    }

    /**
     * The device's Wi-Fi P2P link on the service when p2p and there is one, else its link there;
     * a null service means whatever service the device has a link on.
     */
    private Link link(String serviceId, String remoteId, boolean p2p) {
        List<Link> any = serviceId == null ? linksWith(null, remoteId) : null;
        if (any != null && !any.isEmpty()) {
            serviceId = any.get(0).serviceId;
        }
        Link link = p2p ? links.get(key(serviceId, remoteId, true)) : null;
        return link != null ? link : links.get(key(serviceId, remoteId, false));
    }

    /**
     * The link an accept or reject answers: the device's pending Wi-Fi P2P link on the service,
     * else its link there, else its P2P link.
     */
    private Link answering(String serviceId, String remoteId) {
        Link p2p = links.get(key(serviceId, remoteId, true));
        Link link = links.get(key(serviceId, remoteId, false));
        return p2p != null && (link == null || !p2p.connected) ? p2p : link;
    }

    /**
     * The device's links on the service, or on any service when serviceId is null.
     */
    private List<Link> linksWith(String serviceId, String remoteId) {
        List<Link> found = new ArrayList<>();
        for (Link link : links.values()) {
            if (link.deviceId.equals(remoteId) && (serviceId == null || link.serviceId.equals(serviceId))) {
                found.add(link);
            }
        }
        return found;
    }

    private IPayloadCallback requirePayloadCallback(String remoteId) {
        for (Link link : linksWith(null, remoteId)) {
            if (link.payloadCallback != null) {
                return link.payloadCallback;
            }
        }
        throw new IllegalStateException("No accepted link with " + remoteId);
    }

    private void addSent(Sent payload) {
        synchronized (sent) {
            sent.add(payload);
        }
    }

    private void record(String method, String... args) {
        synchronized (calls) {
            calls.add(args.length == 0 ? method : method + " " + String.join(" ", args));
        }
    }

    private static <T> T parse(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    private static void call(RemoteCall remoteCall) {
        try {
            remoteCall.run();
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "callback failed", e);
        }
    }

    private void replyValue(Messenger messenger, String value) {
        Bundle extra = new Bundle();
        extra.putString("extra_1", value);
        reply(messenger, 0, null, extra);
    }

    private void replyAuthorization(Messenger messenger, boolean firstStartApp) {
        Bundle extra = new Bundle();
        extra.putBoolean("firstStartApp", firstStartApp);
        reply(messenger, 0, null, extra);
    }

    private void reply(Messenger messenger, int res, String error) {
        reply(messenger, res, error, null);
    }

    private void reply(Messenger messenger, int res, String error, Bundle extra) {
        Bundle data = new Bundle();
        data.putInt("res", res);
        if (res != 0) {
            data.putSerializable("exc", new IllegalStateException(error != null ? error : "Failed: " + res));
        }
        if (extra != null) {
            data.putBundle("extra", extra);
        }
        Message message = Message.obtain();
        message.setData(data);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "reply failed", e);
        }
    }
}
