/*
 * Drives DeviceLinkManager and VSyncClient end to end under Robolectric, against a
 * VivoConnectService object that the test binds for the link's bind intent and then uses to act as
 * the pad. startLink binds it, registers a receiver and initialises the link. fromPad packs a
 * message into ProcessData, splits it into pieces of at most 2000 bytes and feeds them in as
 * incoming payloads. sentToPad rejoins every byte payload the service recorded, using a fresh
 * ProtocolAssembler. Blocking callSync calls run on their own executor so the test thread can
 * answer them, and waitFor polls while idling the main looper.
 */
package com.vivo.vsync.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.vivo.connbase.VivoConnectService;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.connect.transfer.Payload;
import com.vivo.vsync.sdk.channel.ProcessData;
import com.vivo.vsync.sdk.channel.ProcessFile;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.channel.protocol.PieceData;
import com.vivo.vsync.sdk.channel.protocol.ProtocolAssembler;
import com.vivo.vsync.sdk.channel.task.AssembleModel;
import com.vivo.vsync.sdk.channel.task.PackUtil;
import com.vivo.vsync.sdk.channel.task.message.TaskEndRequest;
import com.vivo.vsync.sdk.data.IParcelData;
import com.vivo.vsync.sdk.data.Message;
import com.vivo.vsync.sdk.data.Notification;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;
import com.vivo.vsync.sdk.device.ConnState;
import com.vivo.vsync.sdk.device.IDevice;
import com.vivo.vsync.sdk.device.WrapperStateChange;
import com.vivo.vsync.sdk.util.MessageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The device link over the connect-base client, with the connectivity service's stand-in playing
 * the other device (a pad). Its messages are packed by the link's own ProcessData and PieceData.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class DeviceLinkTest {
    /**
     * Service id given to the link's Config and stamped as the origin service of every message
     * from the pad, so both sides name the same service.
     */
    private static final String SERVICE = "com.vivo.videowidgetmix.SERVICE";
    /**
     * Device id the service reports for the found pad; fromPad, pad() and the lookups by id all
     * use it.
     */
    private static final String PAD = "pad-1";

    /**
     * A fresh folder per test holds the link's file cache and the file the app sends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copy-on-write lists let waitFor and the asserts iterate while receiver callbacks append,
     * whatever thread delivers them.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Notification> notifications = new CopyOnWriteArrayList<>();
    /**
     * Registered in startLink; it only records, so the tests read everything the link delivered
     * from these two lists.
     */
    private final IDataReceiver receiver = new IDataReceiver() {
        @Override
        public void onReceiveRequest(Request request) {
            requests.add(request);
        }

        @Override
        public void onReceiveNotification(Notification notification) {
            notifications.add(notification);
        }
    };
    /**
     * Set by startLink; fromPad, sentToPad and the asserts use it, so startLink must come first in
     * each test.
     */
    private VivoConnectService service;

    /**
     * Sub data with a file, as an app would send it.
     */
    public static class FileNote implements IParcelData {
        public String title;
        /**
         * On the outgoing side callWithFile sets localPath; on the incoming side the link's copy
         * carries the received file in its file field.
         */
        public ProcessFile file;

        @Override
        public String getObjectName() {
            // Gives the binary name of the nested class, e.g.
            // com.vivo.vsync.sdk.DeviceLinkTest$FileNote.
            return getClass().getName();
        }
    }

    /**
     * Polls the condition for up to 20 seconds. Each round first runs the main-looper tasks that
     * are due, since Robolectric holds posted work until idled. It then sleeps 5 ms so executor
     * threads can move.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is still false, so a condition met at the deadline
            // still passes.
            assertTrue("waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * True when any recorded notification has this action and, if state is non-null, a device in
     * that state.
     */
    private boolean notified(String action, ConnState state) {
        for (Notification notification : notifications) {
            // The sub data is cast to WrapperStateChange only when a state is asked for, so pass a
            // state only for actions that carry one, such as ACTION_DEVICE_DYNAMIC.
            if (notification.getAction().equals(action) && (state == null
                    || ((WrapperStateChange) notification.getSubData()).getDevice().getConnState() == state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Addresses the pad under the shared service id; outgoing requests use it, and sentToPad gives
     * it to the assembler as the sender.
     */
    private static RemoteInfo pad() {
        RemoteInfo remoteInfo = new RemoteInfo();
        remoteInfo.setDeviceId(PAD);
        remoteInfo.setServiceId(SERVICE);
        return remoteInfo;
    }

    /**
     * The pad sends message (with seqId, unless null): packed, split and handed to the service as
     * incoming payloads.
     */
    private void fromPad(Message message, String seqId) {
        // Responses pass null here because their builder already carries the seqId of the request
        // they answer.
        if (seqId != null) {
            message.setSeqId(seqId);
        }
        ProcessData processData = MessageUtil.transferToProcessData(message);
        // Stamping the origin makes the link see the message as sent by the pad, which is how
        // incoming requests get PAD as their remote device id.
        processData.originDeviceId = PAD;
        processData.originServiceId = SERVICE;
        PieceData pieceData = new PieceData();
        pieceData.setData(processData.packData());
        // Each piece goes in as its own payload, in order, so any message packed larger than 2000
        // bytes reaches the link as several payloads that it must join.
        for (byte[] piece : pieceData.getByteList(2000)) {
            service.receivePayload(PAD, Payload.fromBytes(piece));
        }
    }

    /**
     * What the app sent the pad, joined and unpacked; function codes aside.
     */
    private List<ProcessData> sentToPad() {
        return sentToPad(false);
    }

    /**
     * Rereads every payload the service has recorded, so the list is the whole history since
     * startLink, not just new sends. The fresh assembler keeps no half-joined state between calls.
     */
    private List<ProcessData> sentToPad(boolean functionCodes) {
        List<ProcessData> sent = new ArrayList<>();
        ProtocolAssembler assembler = new ProtocolAssembler();
        assembler.setCallback((remoteInfo, pieceData) -> {
            ProcessData processData = new ProcessData();
            processData.unpackData(pieceData.data);
            // Type 10 marks the link's function-code messages, such as the funCode 1110 the first
            // test waits for; they are left out unless functionCodes is true.
            if (functionCodes || processData.type != 10) {
                sent.add(processData);
            }
        });
        for (VivoConnectService.Sent payload : service.sentPayloads()) {
            // Stream payloads carry file content and are not pieces, so only byte payloads are
            // joined.
            if (payload.payload.getType() == Payload.TYPE_BYTES) {
                assembler.readData(pad(), payload.data);
            }
        }
        return sent;
    }

    /**
     * First sent message with exactly these dataParams, or null while none has gone out. The tests
     * give each call distinct dataParams because the history is cumulative.
     */
    private ProcessData sentWith(String dataParams) {
        for (ProcessData processData : sentToPad()) {
            if (dataParams.equals(processData.dataParams)) {
                return processData;
            }
        }
        return null;
    }

    /**
     * The pad answers SUCCESS to the app's first inner request whose sub data is of that class.
     */
    private void padAnswers(Class<?> subDataClass) throws InterruptedException {
        padAnswers(subDataClass, 0);
    }

    private void padAnswers(Class<?> subDataClass, int code) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local; it carries the match out
        // of waitFor.
        ProcessData[] sent = new ProcessData[1];
        waitFor(subDataClass.getSimpleName(), () -> {
            for (ProcessData processData : sentToPad()) {
                // Matches on the class name of the sub data. Because sentToPad keeps the whole
                // history, a second call for the same class would find the first such message
                // again.
                if (subDataClass.getName().equals(processData.className)) {
                    sent[0] = processData;
                    return true;
                }
            }
            return false;
        });
        // Echoing the request's action and seqId is what lets the link pair this response with its
        // waiting call.
        fromPad(new Response.Builder().code(code).action(sent[0].action).seqId(sent[0].seqId).build(), null);
    }

    /** The app's call with a message whose file holds the content, made as callSync is, off the test's thread. */
    private Future<Response> callWithFile(FileNote outgoing, byte[] content) throws IOException {
        // TemporaryFolder.newFile fails if sent.txt already exists, so this can be called only
        // once per test.
        File clip = folder.newFile("sent.txt");
        Files.write(clip.toPath(), content);
        outgoing.file = new ProcessFile();
        outgoing.file.localPath = clip.getPath();
        Request fileRequest = new Request.Builder().action("ACTION_DEVICE_BUSINESS_DATA").remoteInfo(pad())
                .subData(outgoing).build();
        // callSync blocks until an answer or a timeout, so it runs on a new single-thread executor
        // while the test thread plays the pad.
        return Executors.newSingleThreadExecutor().submit(() -> VSyncClient.getInstance().callSync(fileRequest));
    }

    /**
     * The timeout bounds how long callSync waits: 200 where no reply comes, 10000 where a reply or
     * a quick failure is expected.
     */
    private Request businessRequest(String dataParams, long timeout) {
        return new Request.Builder().action("ACTION_DEVICE_BUSINESS_DATA").remoteInfo(pad())
                .dataParams(dataParams).timeout(timeout).build();
    }

    /** The link on the service, started as the app starts it (scanning, connecting what it finds). */
    private void startLink(VivoConnectService service) throws Exception {
        com.vivo.videowidgetmix.EngineReset.reset();
        Application app = RuntimeEnvironment.getApplication();
        this.service = service;
        // A bindService for exactly this intent, action plus component, gets the given service
        // object back as its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(VivoConnectService.ACTION).setComponent(VivoConnectService.COMPONENT),
                VivoConnectService.COMPONENT, service);
        // Registered before init so the ACTION_INIT_SUCCESS notification is caught.
        DeviceLinkManager.getInstance().registerDataReceiver(receiver);
        // With permanent scanning and autoConnect, a found device is connected without a call from
        // the test; the cache path puts received files in the temporary folder.
        DeviceLinkManager.getInstance().init(app, new Config.Builder().serviceId(SERVICE).permanentScan(true)
                .autoConnect(true).setFileCachePatch(folder.getRoot().getPath()).build());
        waitFor("init", () -> notified("ACTION_INIT_SUCCESS", null));
    }

    @Test
    public void linkFindsConnectsAndCarriesMessages() throws Exception {
        startLink(new VivoConnectService());

        // found, then connected at once (autoConnect)
        service.foundDevice(new ScanInfo(PAD, "Pad", 2, "00:11:22:33:44:55"));
        waitFor("found", () -> notified("ACTION_DEVICE_FOUND", null));
        waitFor("connected", () -> notified("ACTION_DEVICE_DYNAMIC", ConnState.CONNECTED));
        IDevice device = DeviceLinkManager.getInstance().getDeviceById(PAD);
        // The connected pad is also the link's current device.
        assertEquals(device, DeviceLinkManager.getInstance().getNowDevice());
        assertEquals("Pad", device.getDeviceName());

        // the connected pad receives the link's function code
        waitFor("the function code", () -> sentToPad(true).stream().anyMatch(
                processData -> processData.type == 10 && "{\"funCode\":1110}".equals(processData.dataParams)));

        // the pad's request reaches the receiver
        fromPad(new Request.Builder().action("ACTION_DEVICE_BUSINESS_DATA").dataParams("{\"cpId\":3}").build(), "pad_1");
        waitFor("request", () -> !requests.isEmpty());
        assertEquals("ACTION_DEVICE_BUSINESS_DATA", requests.get(0).getAction());
        assertEquals("{\"cpId\":3}", requests.get(0).getDataParams());
        // The remote device id comes from the origin that fromPad stamped.
        assertEquals(PAD, requests.get(0).getRemoteInfo().getDeviceId());

        // callSync gets the pad's response
        Future<Response> call = Executors.newSingleThreadExecutor().submit(
                () -> VSyncClient.getInstance().callSync(businessRequest("{\"q\":1}", 10000)));
        // The link fills in the seqId, so the test waits for the sent request and reads its action
        // and seqId before answering.
        waitFor("request sent", () -> sentWith("{\"q\":1}") != null);
        ProcessData sent = sentWith("{\"q\":1}");
        fromPad(new Response.Builder().code(0).action(sent.action).seqId(sent.seqId)
                .dataParams("{\"progress\":42}").build(), null);
        waitFor("response", call::isDone);
        assertEquals(ErrorCode.SUCCESS.getCode(), call.get().getCode());
        assertEquals("{\"progress\":42}", call.get().getDataParams());

        // no reply: the call times out
        assertEquals(ErrorCode.DEVICE_DATA_TIMEOUT.getCode(),
                VSyncClient.getInstance().callSync(businessRequest("{\"q\":2}", 200)).getCode());

        // a message with a file: announce, the file, the end
        byte[] content = "clip content".getBytes(StandardCharsets.UTF_8);
        FileNote note = new FileNote();
        note.title = "clip";
        // The file is only described in the announce; its bytes come separately through
        // receiveFile.
        note.file = new ProcessFile();
        note.file.seqId = "pad_3";
        note.file.taskId = "pad_4";
        note.file.name = "clip.txt";
        AssembleModel model = new AssembleModel();
        model.className = FileNote.class.getName();
        model.data = PackUtil.toJson(note);
        model.type = Message.TYPE_REQUEST;
        model.action = "ACTION_DEVICE_BUSINESS_DATA";
        model.seqId = "pad_3";
        // Task id pad_5 differs from the file's own task id pad_4; the end request below names
        // pad_5, the task of the announce.
        model.taskId = "pad_5";
        // Names the file that belongs to this task.
        model.taskProcessFiles = List.of(note.file);
        fromPad(new Request.Builder().action("ACTION_DEVICE_INNER_REQUEST").subData(model).build(), "pad_6");
        Payload file = Payload.fromStream(new ByteArrayInputStream(content), "clip.txt", content.length);
        // The extra info carries the file's JSON, with its seqId and task id, so the link can tie
        // the stream to the announced file.
        file.setExtraInfo(ProcessFile.getJsonString(note.file));
        service.receiveFile(PAD, file, content);
        TaskEndRequest end = new TaskEndRequest();
        end.seqId = "pad_3";
        end.taskId = "pad_5";
        fromPad(new Request.Builder().action("ACTION_DEVICE_INNER_REQUEST").subData(end).build(), "pad_7");
        // Two requests: the first is the pad's plain request from earlier, the second the file
        // message rebuilt from the announce, the file and the end.
        waitFor("file message", () -> requests.size() == 2);
        FileNote received = (FileNote) requests.get(1).getSubData();
        assertEquals("clip", received.title);
        // The delivered note's ProcessFile points at the saved copy, which must match the streamed
        // bytes.
        assertArrayEquals(content, Files.readAllBytes(received.file.file.toPath()));

        // the app sends a message with a file: announce, the file over the file channel, the end
        FileNote outgoing = new FileNote();
        outgoing.title = "sent";
        Future<Response> fileCall = callWithFile(outgoing, content);
        // Each call waits until the link has sent a request of that class, then answers it with
        // code 0.
        padAnswers(AssembleModel.class);
        padAnswers(TaskEndRequest.class);
        waitFor("file call", fileCall::isDone);
        assertEquals(ErrorCode.SUCCESS.getCode(), fileCall.get().getCode());
        boolean fileSent = false;
        // Looks for a stream payload with the same bytes whose extra info names the task id the
        // link gave the outgoing file.
        for (VivoConnectService.Sent payload : service.sentPayloads()) {
            fileSent |= payload.payload.getType() == Payload.TYPE_STREAM && Arrays.equals(content, payload.data)
                    && payload.payload.getExtraInfo().contains(outgoing.file.taskId);
        }
        assertTrue(fileSent);

        // the pad drops the link: a send then fails at once
        service.disconnectRemote(PAD, 0);
        waitFor("disconnected", () -> notified("ACTION_DEVICE_DYNAMIC", ConnState.DISCONNECTED));
        // Called straight on the test thread, since a disconnected link is expected to answer at
        // once rather than wait out the 10000 timeout.
        assertEquals(ErrorCode.DEVICE_DISCONNECT.getCode(),
                VSyncClient.getInstance().callSync(businessRequest("{\"q\":3}", 10000)).getCode());
    }

    @Test
    public void fileMessageFailsWhenThePadRefusesItsEnd() throws Exception {
        startLink(new VivoConnectService());
        service.foundDevice(new ScanInfo(PAD, "Pad", 2, "00:11:22:33:44:55"));
        waitFor("connected", () -> notified("ACTION_DEVICE_DYNAMIC", ConnState.CONNECTED));
        Future<Response> fileCall = callWithFile(new FileNote(), "clip content".getBytes(StandardCharsets.UTF_8));
        padAnswers(AssembleModel.class);
        // The announce succeeds but the end is refused; the call must report the end's code, not
        // the earlier success.
        padAnswers(TaskEndRequest.class, ErrorCode.NO_ACTION_OP.getCode());
        waitFor("file call", fileCall::isDone);
        assertEquals(ErrorCode.NO_ACTION_OP.getCode(), fileCall.get().getCode());
    }

    @Test
    public void unansweredConnectFailsOnceItsAcceptTimeoutPasses() throws Exception {
        VivoConnectService service = new VivoConnectService();
        // The service never answers the connect, which leaves the pad in CONNECTING.
        service.connectAnswer = VivoConnectService.NO_ANSWER;
        startLink(service);
        service.foundDevice(new ScanInfo(PAD, "Pad", 2, "00:11:22:33:44:55"));
        waitFor("connect", () -> service.calls().contains("acceptConnection " + SERVICE + " " + PAD));
        IDevice device = DeviceLinkManager.getInstance().getDeviceById(PAD);
        assertEquals(ConnState.CONNECTING, device.getConnState());
        // Advances the main looper's clock by 10 seconds and runs what falls due, so the accept
        // timeout fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the connect to fail", () -> device.getConnState() == ConnState.DISCONNECTED);
    }
}
