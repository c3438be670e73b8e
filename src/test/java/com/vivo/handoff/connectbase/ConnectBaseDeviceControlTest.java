/*
 * Drives ConnectBaseDeviceControl, ConnectBaseDeviceManager and BleManager against a
 * VivoConnectService instance that Robolectric hands back for binds to its action and component.
 * Every connect, scan, payload and account call therefore lands in that service. The assertions
 * check its recorded calls and sent payloads, along with the callbacks fired when a test injects
 * events into it. setUp nulls the manager singletons and resets FoundDeviceApi so that
 * registrations and connected devices from one test don't carry into the next, and it saves IS_PAD
 * for tearDown. Results arrive asynchronously, so tests poll with await, which keeps idling the
 * main looper between checks.
 */
package com.vivo.handoff.connectbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.vivo.aiengine.find.device.sdk.FoundDeviceApi;
import com.vivo.connbase.VivoConnectService;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.discovery.ScanCallback;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.connect.transfer.Payload;
import com.vivo.handoff.connectbase.connect.BleManager;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseBroadcast;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceManager;
import com.vivo.handoff.connectbase.connect.device.ble.IBleConnect;
import com.vivo.handoff.connectbase.connect.device.ble.entity.ConnectBaseDataPackage;
import com.vivo.handoff.connectbase.connect.device.ble.entity.HandOffConnectInfo;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.connectbase.connect.device.io.ConnectWiFip2pBaseIoControl;
import com.vivo.handoff.connectbase.connect.device.io.IBleIoControl;
import com.vivo.handoff.connectbase.connect.device.io.IWiFip2pIoControl;
import com.vivo.handoff.connectbase.connect.device.io.IWlanIoControl;
import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;
import com.vivo.handoff.connectbase.connect.device.wlan.IWlanConnect;
import com.vivo.handoff.connectbase.scan.ScanResultHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import device.props.SystemPropertyUtil;

/**
 * Connect-base device control: BLE, Wi-Fi P2P and WLAN links over the stand-in connectivity service
 * (connect, write with extras, read, 40 s timeout), then BLE discovery, accept and broadcast, and
 * account changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectBaseDeviceControlTest {
    /**
     * Service id used by the BLE link. Tests match it inside recorded call strings such as
     * "startScan " + BLE_SERVICE, and the P2P timeout test also waits for acceptConnection under
     * this id.
     */
    private static final String BLE_SERVICE = "com.vivo.handoff.SERVICE";
    /**
     * Separate service id for WLAN; the WLAN test waits for setConnectionCallback under this name
     * before sending a request.
     */
    private static final String WLAN_SERVICE = "com.vivo.handoff.SERVICE_WLAN";

    private Application app;
    private VivoConnectService service;
    /**
     * IS_PAD is a static property that one test sets to true; it is saved here and restored in
     * tearDown so later tests see the original value.
     */
    private boolean wasPad;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = new VivoConnectService();
        // Any bindService for this action and component now connects to this service instance,
        // which is how the code under test reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(VivoConnectService.ACTION).setComponent(VivoConnectService.COMPONENT),
                VivoConnectService.COMPONENT, service);
        // The manager singletons keep registered callbacks and connected devices, so they are
        // nulled here and rebuilt lazily by getInstance in each test.
        ConnectBaseDeviceManager.instance = null;
        BleManager.instance = null;
        FoundDeviceApi.reset();
        wasPad = SystemPropertyUtil.IS_PAD;
    }

    @After
    public void tearDown() {
        SystemPropertyUtil.IS_PAD = wasPad;
    }

    /**
     * Polls the condition for up to 5 s of wall-clock time and fails the test on timeout. Each
     * pass idles the main looper so posted callbacks run, then sleeps 2 ms. A final idle after
     * success runs anything posted by the step that satisfied the condition.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed, because the loop
                // has no way to honour it.
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every control targets a scanned device with the given id, name "Pad" and address "00:11",
     * wired to the BLE and WLAN service ids above.
     */
    private ConnectBaseDeviceControl control(String deviceId) {
        return new ConnectBaseDeviceControl(app, new ConnectBaseDevice(new ScanInfo(deviceId, "Pad", 1, "00:11")),
                BLE_SERVICE, WLAN_SERVICE);
    }

    /**
     * The connection info a remote side presents with an incoming request; only the device id and
     * endpoint name are set.
     */
    private static ConnectionInfo info(String deviceId) {
        ConnectionInfo info = new ConnectionInfo();
        info.setDeviceId(deviceId);
        info.setEndPointName("Pad");
        return info;
    }

    /** BLE results come as onBroadcastStopped (connected) and onBroadcastError. */
    private static class Ble implements IBleConnect.BroadcastCallback {
        /**
         * Copy-on-write lists let await read events while callbacks append them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onBroadcastStarted() {
            events.add("started");
        }

        @Override
        public void onBroadcastStopped() {
            events.add("connected");
        }

        @Override
        public void onBroadcastError() {
            events.add("error");
        }
    }

    private static class P2p implements IWiFip2pConnect.ConnectWiFip2pCallBack {
        final List<String> connected = new CopyOnWriteArrayList<>();
        final List<Integer> failed = new CopyOnWriteArrayList<>();

        @Override
        public void onDisconnected(String dd) {
        }

        @Override
        public void onConnectedFailed(String dd, int resultStatus) {
            failed.add(resultStatus);
        }

        @Override
        public void onConnected(String dd, String remoteIpAddress) {
            connected.add(dd);
        }
    }

    private static class Wlan implements IWlanConnect.WlanConnectCallBack {
        final List<HandOffConnectInfo> connected = new CopyOnWriteArrayList<>();
        final List<Boolean> incoming = new CopyOnWriteArrayList<>();

        @Override
        public void onConnected(HandOffConnectInfo info, boolean isIncoming) {
            // The info and the incoming flag go into parallel lists, so index 0 of each describes
            // the same connection.
            connected.add(info);
            incoming.add(isIncoming);
        }

        @Override
        public void onConnectedFailed(HandOffConnectInfo info) {
        }

        @Override
        public void onDisconnected(HandOffConnectInfo info) {
        }
    }

    private static class Io implements IWiFip2pIoControl.WriteCallBack, IWiFip2pIoControl.ReadCallBack {
        final List<Long> written = new CopyOnWriteArrayList<>();
        final List<String> read = new CopyOnWriteArrayList<>();

        @Override
        public void onWriteCancel(String deviceId, String appId, long payloadId) {
        }

        @Override
        public void onWriteComplete(String deviceId, String appId, long payloadId) {
            written.add(payloadId);
        }

        @Override
        public void onWriteFailed(String deviceId, String appId, long payloadId) {
        }

        @Override
        public void onWriting(String deviceId, String appId, long payloadId, long totalBytes, long bytesTransferred) {
        }

        @Override
        public void onReadBytes(byte[] bytes, String extraJson, String deviceId, String appId, long payloadId) {
            // Flattens one read into "text extraJson deviceId appId", so a single equality checks
            // all four fields, for example "reply x pad-1 app-7".
            read.add(new String(bytes, StandardCharsets.UTF_8) + " " + extraJson + " " + deviceId + " " + appId);
        }

        @Override
        public void onReadCancel(String deviceId, String appId, long payloadId) {
        }

        @Override
        public void onReadFailure(String deviceId, String appId, long payloadId) {
        }

        @Override
        public void onReadFileInputStream(InputStream inputStream, String fileName, long size, long offset,
                String extraJson, String deviceId, String appId, long payloadId) {
        }
    }

    /** Write results of the BLE and WLAN io controls. */
    private static class Writes implements IBleIoControl.BleWriteCallBack, IWlanIoControl.WriteCallBack {
        final List<String> heard = new CopyOnWriteArrayList<>();

        /**
         * Both interfaces declare onWriteComplete: this no-argument overload is the BLE one and
         * records "ble", while the WLAN overload records its payload id, so one list tells the two
         * links apart.
         */
        @Override
        public void onWriteComplete() {
            heard.add("ble");
        }

        @Override
        public void onWriteComplete(String deviceId, long payloadId) {
            heard.add("wlan " + payloadId);
        }

        @Override
        public void onWriteCancel() {
        }

        @Override
        public void onWriteFailed() {
        }

        @Override
        public void onWriting() {
        }

        @Override
        public void onWriteCancel(String deviceId, long payloadId) {
        }

        @Override
        public void onWriteFailed(String deviceId, long payloadId) {
        }

        @Override
        public void onWriting(String deviceId, long payloadId, long totalBytes, long totalBytesTransferred) {
        }
    }

    @Test
    public void bleConnectThroughTheServiceReportsConnected() {
        ConnectBaseDeviceControl control = control("pad-1");
        Ble ble = new Ble();
        // A successful BLE connect is reported through onBroadcastStopped, which Ble records as
        // "connected"; the list must hold exactly that one event.
        control.connectBle(ble);
        await(() -> !ble.events.isEmpty());
        assertEquals(Collections.singletonList("connected"), ble.events);
        assertTrue(control.isBleConnected());
        assertTrue(service.isConnected("pad-1"));
        // A connected control is also registered with the manager under its device id.
        assertSame(control, ConnectBaseDeviceManager.getInstance().getConnectedBleDevice("pad-1"));
    }

    @Test
    public void wifiP2pWriteReachesTheOtherSideWithItsExtrasAndReadsComeBack() {
        ConnectBaseDeviceControl control = control("pad-1");
        P2p p2p = new P2p();
        P2p managerP2p = new P2p();
        // A callback registered on the manager must hear the connection as well as the callback
        // passed to this call.
        ConnectBaseDeviceManager.getInstance().addWiFip2pConnectCallBack(managerP2p);
        control.tryConnectWiFip2p(p2p);
        await(() -> !p2p.connected.isEmpty());
        assertEquals(1, managerP2p.connected.size());
        assertTrue(control.isWiFip2pConnected());

        IWiFip2pIoControl io = control.getWiFiP2pIoControl();
        Io callbacks = new Io();
        io.addReadCallBack(callbacks);
        byte[] bytes = "frame".getBytes(StandardCharsets.UTF_8);
        // writeBytes returns an object carrying the payload id that onWriteComplete later reports.
        long payloadId = io.writeBytes(bytes, "{\"k\":1}", "app-7", callbacks).getPayloadId();
        await(() -> !callbacks.written.isEmpty());
        assertEquals(payloadId, (long) callbacks.written.get(0));
        // The bytes leave unchanged in sent.data, with dataAmount 1. The device id, app id and the
        // caller's JSON travel in the payload extras, which ConnectBaseDataPackage parses back.
        VivoConnectService.Sent sent = service.sentPayloads().get(0);
        assertArrayEquals(bytes, sent.data);
        assertEquals(1, sent.dataAmount);
        ConnectBaseDataPackage.ExtraPackage extras = new ConnectBaseDataPackage(sent.payload).getExtraPackage();
        assertEquals("pad-1", extras.getDeviceId());
        assertEquals("app-7", extras.getAppId());
        assertEquals("{\"k\":1}", extras.getCustomExtraJson());

        // The reply is built the way the sender built its payload: an ExtraPackage serialized with
        // Gson into the payload's extra info.
        ConnectBaseDataPackage.ExtraPackage back = new ConnectBaseDataPackage.ExtraPackage();
        back.setDeviceId(service.deviceId);
        back.setAppId("app-7");
        back.setCustomExtraJson("x");
        Payload reply = Payload.fromBytes("reply".getBytes(StandardCharsets.UTF_8));
        reply.setExtraInfo(new Gson().toJson(back));
        service.receivePayload("pad-1", reply);
        // The check runs without await, so read callbacks must have run by the time receivePayload
        // returns.
        assertEquals(Collections.singletonList("reply x pad-1 app-7"), callbacks.read);

        // a read callback that removes itself while reading leaves the next one its data
        ConnectWiFip2pBaseIoControl p2pIo = (ConnectWiFip2pBaseIoControl) io;
        p2pIo.addReadCallBack(new Io() {
            @Override
            public void onReadBytes(byte[] bytes, String extraJson, String deviceId, String appId, long payloadId) {
                p2pIo.removeReadCallBack(this);
            }
        });
        // next is added after the self-removing callback, so next receives the payload only if a
        // removal during delivery doesn't disturb the callbacks after it.
        Io next = new Io();
        p2pIo.addReadCallBack(next);
        service.receivePayload("pad-1", reply);
        assertEquals(Collections.singletonList("reply x pad-1 app-7"), next.read);
    }

    @Test
    public void bleThenWifiP2pAndWlanToOneDeviceEachHearTheirOwnWrites() {
        ConnectBaseDeviceControl control = control("pad-1");
        Ble ble = new Ble();
        control.connectBle(ble);
        await(() -> !ble.events.isEmpty());
        P2p p2p = new P2p();
        control.connectWiFip2p(p2p);
        Wlan wlan = new Wlan();
        control.connectWlan(wlan);
        // One control holds BLE, P2P and WLAN links at once, and each write below must complete on
        // its own callback.
        await(() -> !p2p.connected.isEmpty() && !wlan.connected.isEmpty());

        Io io = new Io();
        Writes writes = new Writes();
        control.getBleIoControl().writeBytes(new byte[]{1}, "s", writes);
        long p2pId = control.getWiFiP2pIoControl().writeBytes(new byte[]{2}, "{}", "app-7", io).getPayloadId();
        long wlanId = control.getWlanIoControl().writeBytes(new byte[]{3}, "app-7", writes).getPayloadId();
        // Waits for the P2P completion plus two entries in Writes, one from BLE and one from WLAN.
        await(() -> !io.written.isEmpty() && writes.heard.size() == 2);
        assertEquals(Collections.singletonList(p2pId), io.written);
        // containsAll is used because the BLE and WLAN completions can arrive in either order.
        assertTrue(writes.heard.containsAll(Arrays.asList("ble", "wlan " + wlanId)));
    }

    @Test
    public void unansweredConnectTimesOutWithStatus208() {
        // From here on the service leaves connect requests unanswered.
        service.connectAnswer = VivoConnectService.NO_ANSWER;
        ConnectBaseDeviceControl control = control("pad-1");
        P2p p2p = new P2p();
        control.tryConnectWiFip2p(p2p);
        // acceptConnection under the BLE service id shows that the P2P attempt has reached the
        // service, and at that point nothing has failed yet.
        await(() -> service.calls().contains("acceptConnection " + BLE_SERVICE + " pad-1"));
        assertTrue(p2p.failed.isEmpty());
        // Advancing the main looper clock by 40 s fires the connect timeout, reported once with
        // status 208. Afterwards the link is neither connected nor still connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(Collections.singletonList(208), p2p.failed);
        assertFalse(control.isWiFip2pConnected());
        assertFalse(control.getWiFip2pConnect().isConnecting());
    }

    @Test
    public void wlanCallbackListensOnTheWlanServiceAndTellsTheManagersListeners() {
        ConnectBaseDeviceControl control = control("pad-1");
        Wlan wlan = new Wlan();
        Wlan managerWlan = new Wlan();
        // The callback is added straight to the manager's list, so the manager relays WLAN
        // connections to it.
        ConnectBaseDeviceManager.getInstance().wlanConnectCallBacks.add(managerWlan);
        // Setting this callback makes the WLAN connect register a connection callback under
        // WLAN_SERVICE, and the test waits for that before the remote request.
        control.getWlanConnect().setWlanConnectCallBack(wlan);
        await(() -> service.calls().contains("setConnectionCallback " + WLAN_SERVICE));

        // Because the remote side starts this connection, the callback gets code 0 with isIncoming
        // true, and the manager then knows the control as WLAN-connected.
        service.requestConnection(WLAN_SERVICE, info("pad-1"));
        await(() -> !wlan.connected.isEmpty());
        assertEquals(0, wlan.connected.get(0).code);
        assertTrue(wlan.incoming.get(0));
        assertEquals(1, managerWlan.connected.size());
        assertTrue(control.isWlanConnected());
        assertSame(control, ConnectBaseDeviceManager.getInstance().getConnectedWlanDevice("pad-1"));
    }

    @Test
    public void foundServiceIsHandedOnToAcceptAndAccountChangesReachListeners() {
        // This test runs with IS_PAD true, and tearDown restores the saved value.
        SystemPropertyUtil.IS_PAD = true;
        new ScanResultHelper(app).registerListener();
        List<ConnectBaseBroadcast> found = new CopyOnWriteArrayList<>();
        // The first listener unregisters itself while it is being notified; the second must still
        // receive the broadcast, exactly once.
        BleManager.getInstance().registerBleBroadcastListener(new BleManager.BleBroadcastListener() {
            @Override
            public void onServiceFound(ConnectBaseBroadcast broadcast) {
                BleManager.getInstance().unregisterBleBroadcastListener(this);
            }
        });
        BleManager.getInstance().registerBleBroadcastListener(found::add);
        List<String> accountChanges = new CopyOnWriteArrayList<>();
        BleManager.getInstance().getHandOffAccountManager().addAccountChangeListener(() -> accountChanges.add("changed"));

        // Simulates a discovery by calling the first result listener FoundDeviceApi holds.
        FoundDeviceApi.getResultListeners().get(0).onFoundService(new ScanInfo("pad-2", "Pad", 1, "00:22"));
        assertEquals(1, found.size());
        Ble ble = new Ble();
        // Accepting the found broadcast connects BLE to pad-2, and the connection shows on the
        // broadcast's device.
        found.get(0).accept(ble);
        await(() -> !ble.events.isEmpty());
        assertEquals("connected", ble.events.get(0));
        assertTrue(found.get(0).getConnectBaseDevice().isBleConnected());

        // The account callback must be registered with the service before accountsUpdated is
        // fired; the change then reaches the listener once.
        await(() -> service.calls().contains("setAccountsUpdateCallback"));
        service.accountsUpdated(Collections.singletonList("account"), true);
        assertEquals(Collections.singletonList("changed"), accountChanges);
    }

    @Test
    public void broadcastAcceptsTheDeviceThatConnectsToIt() {
        BleManager.init(app);
        Ble ble = new Ble();
        BleManager.getInstance().startBleBroadcast(null, ble);
        BleManager manager = (BleManager) BleManager.getInstance();
        // The remote request is sent only after the broadcast connect reports that it is
        // broadcasting.
        await(() -> manager.bleBroadcastConnect.broadcasting);

        // An incoming request from pad-3 on BLE_SERVICE is accepted and reported as connected, and
        // the manager then has a BLE-connected control for pad-3.
        service.requestConnection(BLE_SERVICE, info("pad-3"));
        await(() -> !ble.events.isEmpty());
        assertEquals("connected", ble.events.get(0));
        assertTrue(ConnectBaseDeviceManager.getInstance().getConnectedBleDevice("pad-3").isBleConnected());
    }

    @Test
    public void aBleScanThatFoundTheDeviceStillStopsOnCancel() {
        IBleConnect ble = control("pad-1").getBleConnect();
        List<String> found = new ArrayList<>();
        ble.startScan(new ScanCallback() {
            @Override
            public void onFound(String deviceId, ScanInfo info) {
                found.add(deviceId);
            }

            @Override
            public void onLost(String deviceId) {
            }
        });
        await(() -> service.calls().contains("startScan " + BLE_SERVICE));
        // A device is found before the scan is cancelled; cancelScan must still send stopScan for
        // the BLE service.
        service.foundDevice(new ScanInfo("pad-1", "Pad", 1, "00:11"));
        await(() -> !found.isEmpty());
        ble.cancelScan();
        await(() -> service.calls().contains("stopScan " + BLE_SERVICE));
    }

    @Test
    public void deviceIdAskedAfterAFailedLookupHearsTheFailure() {
        // Binding to the service action fails, so the device id lookup has no service to ask.
        shadowOf(app).declareActionUnbindable(VivoConnectService.ACTION);
        BleManager.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        List<Exception> failures = new ArrayList<>();
        // The lookup is requested after init's failed bind has been processed. The success
        // callback fails the test, and the failure callback must still receive the error.
        BleManager.getInstance().getDeviceId(id -> fail(id), failures::add);
        await(() -> !failures.isEmpty());
    }
}
