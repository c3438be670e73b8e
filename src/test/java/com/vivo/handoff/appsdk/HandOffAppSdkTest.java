/*
 * Exercises HandOffAppSdk against a HandoffServiceRemote, which bindHandoff registers for its
 * component, and a VivoConnectService registered for the connect action. The SDK and three
 * managers keep static instances, so resetSdk clears them before each login. setUp also saves
 * SystemPropertyUtil.IS_PAD so tearDown can restore it. init builds the SDK with a Listener and
 * waits for login success or failure. Tests then send dock messages, small data and WLAN frames,
 * and push replies and device events back in through the service's receiveMessage, deviceOnline,
 * deviceOffline and appConnected methods. The last tests collect login failure codes from broken
 * setups and drive HandleOffProxy's dock request from its own thread.
 */
package com.vivo.handoff.appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.vivo.connbase.VivoConnectService;
import com.vivo.handoff.appsdk.device.io.HandOffAppManager;
import com.vivo.handoff.appsdk.device.io.IDataIoControl;
import com.vivo.handoff.appsdk.device.io.WlanDataIoControlImpl;
import com.vivo.handoff.appsdk.entity.AppHandOffInfo;
import com.vivo.handoff.appsdk.entity.LoginInfo;
import com.vivo.handoff.appsdk.entity.ReadResult;
import com.vivo.handoff.appsdk.listener.HandOffAppListener;
import com.vivo.handoff.appsdk.listener.RemoteDeviceOnlineStatusListener;
import com.vivo.handoff.appsdk.listener.SmallDataReadCallback;
import com.vivo.handoff.appsdk.listener.wrapper.DispatchCallbackWrapperImpl;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceManager;
import com.vivo.handoff.linksocket.tcpudp.TLVUtils;
import com.vivo.handoff.service.HandoffServiceRemote;
import com.vivo.handoff.service.aidl.HandoffApp;
import com.vivo.handoff.service.aidl.HandoffDevice;
import com.vivo.handoff.service.aidl.HandoffMsg;
import com.vivo.handoff.service.aidl.MsgBeanBytes;
import com.vivo.handoff.util.GsonUtil;
import com.vivo.handoff.util.ParcelUtil;
import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.channel.OpCallback;
import com.vivo.vsync.sdk.device.HandleOffProxy;
import com.vivo.vsync.sdk.device.LocalDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import device.props.SystemPropertyUtil;

/**
 * The hand-off app SDK logging in to the stand-in hand-off service and carrying dock
 * messages, small data, online events and WLAN-framed data; then the login failure codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandOffAppSdkTest {
    /**
     * App id the service must report as logged in, and the id used to address messages pushed back
     * to the SDK.
     */
    private static final String APP_ID = "1001";
    private static final String SERVICE = "com.vivo.videowidgetmix.SERVICE";

    private Application app;
    private VivoConnectService connect;
    private HandoffServiceRemote handoff;
    private boolean wasPad;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        connect = new VivoConnectService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(VivoConnectService.ACTION).setComponent(VivoConnectService.COMPONENT),
                VivoConnectService.COMPONENT, connect);
        // The service is only created here; it is bound only when a test calls bindHandoff, so a
        // test can log in with no binding at all.
        handoff = new HandoffServiceRemote();
        // Static instances survive between tests in the same JVM, so they are cleared before each
        // one.
        resetSdk();
        // IS_PAD is a static that one test overwrites; the saved value is put back in tearDown.
        wasPad = SystemPropertyUtil.IS_PAD;
    }

    @After
    public void tearDown() {
        SystemPropertyUtil.IS_PAD = wasPad;
    }

    /**
     * Nulling these four instance fields makes the next getInstance build fresh objects.
     * loginFailure relies on this so each case is a new login rather than the previous SDK.
     */
    private static void resetSdk() {
        HandOffAppSdk.instance = null;
        HandOffAppManager.instance = null;
        DispatchCallbackWrapperImpl.instance = null;
        ConnectBaseDeviceManager.instance = null;
    }

    private void bindHandoff() {
        // Without this registration the first login in loginFailuresReportTheirCodes fails with
        // 30016.
        shadowOf(app).setComponentNameAndServiceForBindService(HandoffServiceRemote.COMPONENT, handoff);
    }

    /**
     * Polls with main-looper idles and 2 ms sleeps for at most 5000 ms, then idles once more, so
     * work queued by the final step also runs.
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
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class Listener extends HandOffAppListener {
        final List<LoginInfo> logins = new CopyOnWriteArrayList<>();
        final List<Integer> failures = new CopyOnWriteArrayList<>();
        final List<AppHandOffInfo> connected = new CopyOnWriteArrayList<>();
        /**
         * Each dock callback is flattened to "device sequence status", so one list equality checks
         * all three values and their count.
         */
        final List<String> dock = new CopyOnWriteArrayList<>();

        @Override
        public void onLoginServiceSuccess(LoginInfo loginInfo) {
            logins.add(loginInfo);
        }

        @Override
        public void onLoginServiceFailed(int errorCode) {
            failures.add(errorCode);
        }

        @Override
        public void onAppConnected(AppHandOffInfo appHandOffInfo) {
            connected.add(appHandOffInfo);
        }

        @Override
        public void onDockStatusListener(String dockDeviceId, int sequence, int dockStatus, String reasonStr) {
            dock.add(dockDeviceId + " " + sequence + " " + dockStatus);
        }
    }

    private static class Reader implements SmallDataReadCallback {
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void onReadBytes(ReadResult readResult, byte[] bytes) {
        }

        @Override
        public void onReadHandoffMsg(ReadResult readResult, HandoffMsg handoffMsg) {
        }

        @Override
        public void onReadMessage(ReadResult readResult, String message) {
            // Messages are recorded with the sender's device id in front, so a test checks the
            // source and the text in one string.
            messages.add(readResult.getDeviceId() + " " + message);
        }
    }

    private Listener init(int handOffType) {
        Listener listener = new Listener();
        HandOffAppSdk.getInstance().init(IAppSdk.AppSdkBuilder.newBuilder(app)
                .setHandOffListener(listener).setServiceId(SERVICE).setHandOffType(handOffType));
        // Waits for either outcome, so failure cases return a code instead of timing out.
        await(() -> !listener.logins.isEmpty() || !listener.failures.isEmpty());
        return listener;
    }

    private int loginFailure() {
        resetSdk();
        Listener listener = init(1);
        assertTrue(listener.logins.isEmpty());
        // A failed login must not also report success; the first failure code is the result.
        return listener.failures.get(0);
    }

    private static HandoffDevice pad() {
        // pad-1 named Pad is the device that the intents, messages and events in these tests refer
        // to.
        HandoffDevice device = new HandoffDevice(1, "pad-1", 242, 0);
        device.deviceName = "Pad";
        return device;
    }

    @Test
    public void logsInThroughTheServiceAndSendsDockMessagesWithTheirJson() {
        bindHandoff();
        Listener listener = init(1);
        assertEquals(Collections.emptyList(), listener.failures);
        assertTrue(handoff.isLoggedIn(APP_ID));
        // The service keeps the app info as JSON. Parsing it back checks the app id and that the
        // package name is sent as appName.
        HandoffApp appInfo = GsonUtil.gson.fromJson(handoff.appInfo(APP_ID), HandoffApp.class);
        assertEquals(APP_ID, appInfo.appId);
        assertEquals(app.getPackageName(), appInfo.appName);
        assertEquals(connect.deviceId, HandOffAppSdk.getInstance().getSourceDeviceId());

        HashMap<String, String> params = new HashMap<>();
        params.put("HANDLE_OFF_KEY", "page");
        // requestHandOff returns 0 and gives the service one message of type 300. Its text is a
        // JSON map whose amk entry is a second JSON map holding the target device and the caller's
        // params.
        assertEquals(0, HandOffAppSdk.getInstance().requestHandOff(25, "pad-1", params, 1));
        HandoffServiceRemote.Sent dock = handoff.sent().get(0);
        assertEquals(300, dock.msgType);
        Map<String, String> message = GsonUtil.acceptDockMessage(dock.msg);
        assertEquals("25", message.get("link_icon_pending_process_class"));
        assertEquals("true", message.get("support_dock"));
        assertEquals("1", message.get("handoff_launch_type"));
        assertEquals("1", message.get("agreement_type"));
        Map<String, String> requestParams = GsonUtil.acceptDockMessage(message.get("amk"));
        assertEquals("pad-1", requestParams.get("request_handoff_device_id"));
        assertEquals("page", requestParams.get("HANDLE_OFF_KEY"));

        // The reply reuses the sent message's type, which the listener receives as the sequence. A
        // 605 code in the reply is reported as dock status 30106.
        HandoffMsg answer = new HandoffMsg();
        answer.type = dock.handoffMsg.type;
        answer.msgStr = "{\"code\":\"605\"}";
        handoff.receiveMessage(APP_ID, "pad-1", 205, null, answer);
        assertEquals(Collections.singletonList("pad-1 " + dock.handoffMsg.type + " 30106"), listener.dock);
    }

    @Test
    public void dockMessagesAfterReleaseAnswerNotLoggedIn() {
        bindHandoff();
        init(1);
        // After release, all three requestHandOff overloads return 30010 instead of sending.
        assertEquals(0, HandOffAppSdk.getInstance().release());
        HashMap<String, String> params = new HashMap<>();
        assertEquals(30010, HandOffAppSdk.getInstance().requestHandOff(25, params, 1));
        assertEquals(30010, HandOffAppSdk.getInstance().requestHandOff(25, "pad-1", params));
        assertEquals(30010, HandOffAppSdk.getInstance().requestHandOff(25, params));
    }

    @Test
    public void handOffIntentConnectsTheAppAndSmallDataFlowsBothWays() {
        bindHandoff();
        Listener listener = init(1);
        Listener other = new Listener();
        // Both listeners registered for the same app id receive onAppConnected, so the manager
        // keeps more than one per app.
        HandOffAppManager.getInstance().addAppOnlineListener(APP_ID, other);
        HandOffAppManager.getInstance().addAppOnlineListener(APP_ID, listener);
        // Bringing pad-1 online first is what lets the connected info carry the device name Pad.
        handoff.deviceOnline(pad());

        Intent intent = new Intent().putExtra("dfk", "dfv").putExtra("adik", "pad-1");
        // The connected counts are checked straight after receiverHandOff returns, so the
        // listeners are called before it returns.
        assertEquals(0, HandOffAppSdk.getInstance().receiverHandOff(intent));
        assertEquals(1, listener.connected.size());
        assertEquals(1, other.connected.size());
        AppHandOffInfo info = listener.connected.get(0);
        assertEquals("Pad", info.getHandoffDevice().deviceName);

        IDataIoControl io = info.getDataIoControl();
        Reader reader = new Reader();
        io.setReadListener(reader);
        // A type-200 message from pad-1 reaches the read listener as a string. sendString goes
        // back to the service as a type-200 message to pad-1.
        handoff.receiveMessage(APP_ID, "pad-1", 200, "hi", null);
        assertEquals(Collections.singletonList("pad-1 hi"), reader.messages);
        assertEquals(0, io.sendString("yo").getSendResult());
        HandoffServiceRemote.Sent sent = handoff.sent().get(0);
        assertEquals("pad-1", sent.deviceId);
        assertEquals(200, sent.msgType);
        assertEquals("yo", sent.msg);
    }

    @Test
    public void onlineEventsReachTheOnlineListenerSetBeforeLogin() {
        List<String> events = new CopyOnWriteArrayList<>();
        // The online listener is set before bindHandoff and init, and still receives the events
        // that follow login.
        HandOffAppSdk.getInstance().setRemoteDeviceOnlineStatusListener(new RemoteDeviceOnlineStatusListener() {
            @Override
            public void onRemoteDeviceOnlineListChange(List<HandoffDevice> devices) {
                events.add("list " + devices.size());
            }

            @Override
            public void onRemoteDeviceOnlineStatusChange(String deviceId, boolean online, HandoffDevice device) {
                events.add(deviceId + " " + online + " " + device.deviceName);
            }
        });
        bindHandoff();
        init(1);
        handoff.deviceOnline(pad());
        assertEquals(1, HandOffAppSdk.getInstance().getHandOffDeviceList().size());
        handoff.deviceOffline("pad-1");
        // Each online or offline change gives a status callback followed by a list callback with
        // the new count, 1 then 0.
        assertEquals(Arrays.asList("pad-1 true Pad", "list 1", "pad-1 false Pad", "list 0"), events);
    }

    @Test
    public void wlanAgreementFramesMessagesOnTheWlanLink() {
        // IS_PAD true together with handOffType 2 selects the WLAN data control; tearDown restores
        // the saved value.
        SystemPropertyUtil.IS_PAD = true;
        bindHandoff();
        Listener listener = init(2);
        handoff.deviceOnline(pad());
        handoff.appConnected(APP_ID, "pad-1");
        // The appConnected callback is awaited here, unlike the intent path above, which calls
        // back before returning.
        await(() -> !listener.connected.isEmpty());
        IDataIoControl io = listener.connected.get(0).getDataIoControl();
        assertTrue(io instanceof WlanDataIoControlImpl);
        Reader reader = new Reader();
        io.setReadListener(reader);

        assertEquals(0, io.sendString("hello").getSendResult());
        await(() -> !connect.sentPayloads().isEmpty());
        VivoConnectService.Sent frame = connect.sentPayloads().get(0);
        // The sent payload is a TLV frame whose type is the message type, 200. Its value unpacks
        // to a MsgBeanBytes with the same type and the text.
        TLVUtils.TLVSection section = TLVUtils.getTVLSection(frame.data);
        assertEquals(200, section.type);
        MsgBeanBytes bean = ParcelUtil.unpackMsg(section.valueBytes);
        assertEquals(200, bean.msgType);
        assertEquals("hello", bean.message);

        // Feeding the same frame back as if from pad-1 checks that the receive path unwraps it to
        // the original string.
        connect.receivePayload("pad-1", frame.payload);
        assertEquals(Collections.singletonList("pad-1 hello"), reader.messages);
    }

    @Test
    public void loginFailuresReportTheirCodes() {
        // With no binding registered for the handoff component, login fails with 30016.
        assertEquals(30016, loginFailure());

        bindHandoff();
        // An init result of -3 from the service gives 30004, with onServiceDisconnected turned off
        // on unbind. After this failed login, requestHandOff returns 30010.
        handoff.initResult = -3;
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        assertEquals(30004, loginFailure());
        assertEquals(30010, HandOffAppSdk.getInstance().requestHandOff(25, new HashMap<>(), 1));

        handoff.initResult = 0;
        // init succeeds again, but with the package's app id metadata changed to 10a1, login fails
        // with 30001.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("vivo.handoff.app.id", "10a1");
        assertEquals(30001, loginFailure());

        // A component declared unbindable gives 30000, a different code from having no binding at
        // all (30016).
        shadowOf(app).declareComponentUnbindable(HandoffServiceRemote.COMPONENT);
        assertEquals(30000, loginFailure());
    }

    @Test
    public void linkDockRequestIsAnsweredByTheDockStatusThePadReports() throws Exception {
        bindHandoff();
        // Reflection puts the test application into DeviceLinkManager's private context field, so
        // code reading that field finds a context.
        Field context = DeviceLinkManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(DeviceLinkManager.getInstance(), app);
        LocalDeviceManager local = new LocalDeviceManager();
        local.setBaseServiceId(SERVICE);
        HandleOffProxy proxy = new HandleOffProxy(local, new com.vivo.vsync.sdk.Config.Builder().needHandleOff(true).build());
        List<String> answers = new CopyOnWriteArrayList<>();
        // sendDockMessage runs on its own thread. The thread is joined once the service has the
        // message and before the reply is sent, so the call returns without waiting for the
        // answer.
        Thread request = new Thread(() -> proxy.sendDockMessage("pad-1", 25, "page", 1, new OpCallback<Void, Void>() {
            @Override
            public void onSuccess(Void payload) {
                answers.add("success");
            }

            @Override
            public void onFail(ErrorCode errorCode, Void payload) {
                answers.add("fail " + errorCode);
            }
        }));
        request.start();
        await(() -> !handoff.sent().isEmpty());
        request.join();

        HandoffMsg answer = new HandoffMsg();
        answer.type = handoff.sent().get(0).handoffMsg.type;
        answer.msgStr = "{\"code\":\"605\"}";
        // A 605 reply of the same type completes the request through onFail with HANDLE_OFF_FAIL.
        handoff.receiveMessage(APP_ID, "pad-1", 205, null, answer);
        await(() -> !answers.isEmpty());
        assertEquals(Collections.singletonList("fail " + ErrorCode.HANDLE_OFF_FAIL), answers);
    }
}
