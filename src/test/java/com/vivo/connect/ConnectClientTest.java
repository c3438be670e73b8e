/*
 * Drives the ConnectClient returned by ConnectBase against a VivoConnectService object that setUp
 * registers as the binding for its action and component. As a result, the client's bind reaches
 * that in-process object. Client calls return Task objects whose outcomes arrive through the main
 * looper, so await polls a condition while idling the looper. Peer records connection results,
 * received payloads and transfer updates, and accepts each connection it is told of. After the
 * scan, connect, payload, authorisation and bind-failure scenarios, the last test uses TaskImpl
 * alone to check which listeners run on cancel.
 */
package com.vivo.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.vivo.connbase.VivoConnectService;
import com.vivo.connect.discovery.ScanCallback;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.connect.discovery.ScanOptions;
import com.vivo.connect.sdk.tasks.TaskImpl;
import com.vivo.connect.tasks.Task;
import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadCallback;
import com.vivo.connect.transfer.PayloadTransferUpdate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The connect-base client over the stand-in connectivity service; then the task rules it
 * rests on (bind refused, size limit, listeners on success, failure and cancel).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectClientTest {
    /**
     * Service id used for scanning, connecting, accepting and sending; the service records it on
     * each sent payload.
     */
    private static final String SERVICE = "com.vivo.videowidgetmix.SERVICE";

    private Application app;
    private VivoConnectService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new service per test keeps its recorded connections, sent payloads and answer settings
        // from one test out of the next.
        service = new VivoConnectService();
        // Maps an intent with the service's action and component to the in-process object, so
        // bindService from the client connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(VivoConnectService.ACTION).setComponent(VivoConnectService.COMPONENT),
                VivoConnectService.COMPONENT, service);
    }

    /** Idles the main looper (replies, listeners) until done holds. */
    private static void await(BooleanSupplier done) {
        // The 5000 ms deadline turns a callback that never comes into a test failure instead of a
        // hang.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives work on other threads time to post its results before the
                // next idle.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs anything queued by the step that made the condition true, such as
        // further listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what reaches a connection's callbacks; accepts each connection it is told of. */
    private class Peer implements ConnectionCallback, PayloadCallback {
        final ConnectClient client;
        /**
         * Copy-on-write lists let callbacks append from another thread while await reads the lists
         * on the test thread.
         */
        final List<ConnectionResult> results = new CopyOnWriteArrayList<>();
        final List<Payload> received = new CopyOnWriteArrayList<>();
        final List<PayloadTransferUpdate> updates = new CopyOnWriteArrayList<>();

        Peer(ConnectClient client) {
            this.client = client;
        }

        @Override
        public void onConnectionInitiated(String deviceId, ConnectionInfo info) {
            // Accepting here with the same service id and this callback is what lets the connect
            // flow go on to onConnectionResult and deliver payloads to this peer.
            client.acceptConnection(SERVICE, deviceId, this);
        }

        @Override
        public void onConnectionResult(String deviceId, ConnectionResult result) {
            results.add(result);
        }

        @Override
        public void onDisconnected(String deviceId, int dataAmount) {
        }

        @Override
        public void onTransferLayerSwitched(String deviceId, SwitchLayerResult result) {
        }

        @Override
        public void onPayloadReceived(String deviceId, Payload payload) {
            received.add(payload);
        }

        @Override
        public void onPayloadTransferUpdate(String deviceId, PayloadTransferUpdate update) {
            updates.add(update);
        }

        @Override
        public void onFileReceived(String deviceId, Payload payload, InputStream inputStream) {
        }
    }

    private Peer connectedPeer(ConnectClient client) {
        Peer peer = new Peer(client);
        // The helper waits only for the first connection result, whatever its status, so callers
        // assert the status themselves.
        client.connect("phone", "pad-1", new ConnectOptions.Builder().setServiceId(SERVICE).build(), peer);
        await(() -> !peer.results.isEmpty());
        return peer;
    }

    @Test
    public void scansConnectsAndExchangesPayloadsThroughTheService() {
        ConnectClient client = ConnectBase.getConnectionClient(app);
        // A second getConnectionClient call with the same application returns the identical
        // client.
        assertSame(client, ConnectBase.getConnectionClient(app));
        List<ScanInfo> found = new ArrayList<>();
        Task<Void> scan = client.startScan(SERVICE, new ScanOptions.Builder().build(), new ScanCallback() {
            @Override
            public void onFound(String deviceId, ScanInfo info) {
                found.add(info);
            }

            @Override
            public void onLost(String deviceId) {
            }
        });
        await(scan::isComplete);
        assertTrue(scan.isSuccessful());
        // foundDevice reaches the scan callback before it returns, since found is read with no
        // await.
        service.foundDevice(new ScanInfo("pad-1", "Pad", 1, "00:11"));
        assertEquals("Pad", found.get(0).getDeviceName());

        Peer peer = connectedPeer(client);
        assertEquals(0, peer.results.get(0).getStatus());
        assertTrue(service.isConnected("pad-1"));

        byte[] bytes = "hello pad".getBytes(StandardCharsets.UTF_8);
        Payload sent = Payload.fromBytes(bytes);
        Task<Void> send = client.sendPayload("pad-1", SERVICE, sent, -1);
        await(send::isComplete);
        assertTrue(send.isSuccessful());
        VivoConnectService.Sent arrived = service.sentPayloads().get(0);
        assertArrayEquals(bytes, arrived.data);
        assertEquals(SERVICE, arrived.serviceId);
        // The first transfer update the peer sees carries the id of the payload just sent.
        assertEquals(sent.getId(), peer.updates.get(0).getPayloadId());

        service.receivePayload("pad-1", Payload.fromBytes(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, peer.received.get(0).asBytes());
    }

    @Test
    public void connectReportsTheStatusTheOtherDeviceAnswers() {
        // The status the service answers is passed through unchanged as the result status. With
        // 223 the device is not recorded as connected.
        service.connectAnswer = 223;
        Peer peer = connectedPeer(ConnectBase.getConnectionClient(app));
        assertEquals(223, peer.results.get(0).getStatus());
        assertFalse(service.isConnected("pad-1"));
    }

    @Test
    public void refusedAuthorisationIsReportedAndAskedForAgain() {
        // With authorisation refused, openAuthorization reports a single false. A later
        // checkAppAuthorization still succeeds with true.
        service.grantAuthorization = false;
        ConnectClient client = ConnectBase.getConnectionClient(app);
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        client.openAuthorization(answers::add);
        await(() -> !answers.isEmpty());
        assertEquals(Collections.singletonList(false), answers);
        List<Boolean> firstStart = new CopyOnWriteArrayList<>();
        client.checkAppAuthorization().addOnSuccessListener(firstStart::add);
        await(() -> !firstStart.isEmpty());
        assertTrue(firstStart.get(0));
    }

    @Test
    public void streamPayloadIsFlushedWholeAndReportedDone() {
        ConnectClient client = ConnectBase.getConnectionClient(app);
        Peer peer = connectedPeer(client);
        // The cast wraps each index into a byte, so 300 becomes 44 and 255 becomes -1. This gives
        // a repeating pattern that a byte-for-byte compare would catch out of order.
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        Payload stream = Payload.fromStream(new ByteArrayInputStream(content), "a.bin", content.length);
        client.sendPayload("pad-1", SERVICE, stream, 1);
        // Only the first update is awaited and it must already be SUCCESS. The whole 20000 bytes
        // therefore reach the service before any update is reported.
        await(() -> !peer.updates.isEmpty());
        assertEquals(PayloadTransferUpdate.SUCCESS, peer.updates.get(0).getStatus());
        assertArrayEquals(content, service.sentPayloads().get(0).data);
        assertEquals("a.bin", service.sentPayloads().get(0).payload.asStream().getFileName());
    }

    @Test
    public void refusedBindFailsTheTaskWith403() {
        // With the component unbindable the bind fails, the task fails with 403, and success
        // listeners never run.
        shadowOf(app).declareComponentUnbindable(VivoConnectService.COMPONENT);
        List<Exception> failures = new ArrayList<>();
        List<String> successes = new ArrayList<>();
        Task<String> task = ConnectBase.getConnectionClient(app).getDeviceId()
                .addOnSuccessListener(successes::add)
                .addOnFailureListener(failures::add);
        await(() -> !failures.isEmpty());
        assertEquals(403, task.getErrorCode());
        assertTrue(successes.isEmpty());
    }

    @Test
    public void connectFailsWith403WhenTheServiceGivesNoInterface() {
        // Registering null as the service makes the bind connect without an interface. Connect
        // then also fails with 403, and the Peer with a null client is never called back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(VivoConnectService.ACTION).setComponent(VivoConnectService.COMPONENT),
                VivoConnectService.COMPONENT, null);
        Task<Void> task = ConnectBase.getConnectionClient(app).connect("phone", "pad-1",
                new ConnectOptions.Builder().setServiceId(SERVICE).build(), new Peer(null));
        await(task::isComplete);
        assertEquals(403, task.getErrorCode());
    }

    @Test
    public void serviceErrorReachesFailureAndCompleteListenersWithItsCode() {
        // Disabling Bluetooth makes the service fail the scan. Its error code becomes the task's
        // code, and both complete and failure listeners run; the scan callback may be null.
        service.bluetoothEnabled = false;
        List<Task<Void>> completed = new ArrayList<>();
        List<Exception> failures = new ArrayList<>();
        Task<Void> scan = ConnectBase.getConnectionClient(app).startScan(SERVICE, new ScanOptions.Builder().build(), null)
                .addOnCompleteListener(completed::add)
                .addOnFailureListener(failures::add);
        await(() -> !completed.isEmpty() && !failures.isEmpty());
        assertEquals(VivoConnectService.BLUETOOTH_DISABLED, scan.getErrorCode());
        assertFalse(scan.isSuccessful());
    }

    @Test
    public void successListenerGetsTheResult() {
        List<String> ids = new ArrayList<>();
        List<Exception> failures = new ArrayList<>();
        ConnectBase.getConnectionClient(app).getDeviceId()
                .addOnSuccessListener(ids::add)
                .addOnFailureListener(failures::add);
        await(() -> !ids.isEmpty());
        assertEquals(service.deviceId, ids.get(0));
        assertTrue(failures.isEmpty());
    }

    @Test
    public void oversizedBytesFailWith307AndAreNotSent() {
        ConnectClient client = ConnectBase.getConnectionClient(app);
        connectedPeer(client);
        // A 5121-byte payload fails with 307 at once, before any await, so the check happens
        // before the service is involved. 5120 bytes succeeds, which puts the limit at exactly
        // 5120, and only that one payload is recorded.
        Task<Void> send = client.sendPayload("pad-1", SERVICE, Payload.fromBytes(new byte[5121]), -1);
        assertEquals(307, send.getErrorCode());
        Task<Void> limit = client.sendPayload("pad-1", SERVICE, Payload.fromBytes(new byte[5120]), -1);
        await(limit::isComplete);
        assertTrue(limit.isSuccessful());
        assertEquals(1, service.sentPayloads().size());
    }

    @Test
    public void canceledTaskRunsCompleteListenersOnly() {
        // A bare TaskImpl, tied to no service, isolates the listener rules from any bind or reply.
        TaskImpl<String> task = new TaskImpl<>();
        List<Task<String>> completed = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        task.addOnCompleteListener(completed::add).addOnSuccessListener(others::add).addOnFailureListener(others::add);
        // trySetCanceled returns true on a task not yet completed. After the looper runs, the
        // complete listener has fired exactly once, neither success nor failure listeners ran, and
        // no exception is set.
        assertTrue(task.trySetCanceled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCanceled());
        assertEquals(1, completed.size());
        assertTrue(others.isEmpty());
        assertNull(task.getException());
    }
}
