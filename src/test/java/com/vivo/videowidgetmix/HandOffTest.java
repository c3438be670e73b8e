package com.vivo.videowidgetmix;

import static com.vivo.videowidgetmix.AppStart.card;
import static com.vivo.videowidgetmix.AppStart.cardsSentTo;
import static com.vivo.videowidgetmix.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.vivo.connect.discovery.ScanInfo;
import com.vivo.connect.transfer.Payload;
import com.vivo.connbase.VivoConnectService;
import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.data.HandOverResponseBean;
import com.vivo.videowidgetmix.service.HandOverJobservice;
import com.vivo.vsync.sdk.channel.ProcessData;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.channel.protocol.PieceData;
import com.vivo.vsync.sdk.channel.protocol.ProtocolAssembler;
import com.vivo.vsync.sdk.data.Message;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;
import com.vivo.vsync.sdk.util.MessageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import partner.PartnerVideoPathway;

/**
 * Hand-off: a linked pad hands a video over to the phone's widget; a click asks the pad for the
 * progress; the pad's disconnect schedules the card's expiry job, which deletes it. The
 * connectivity service's stand-in plays the pad, whose messages are packed by the link's own
 * ProcessData and PieceData.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HandOffTest {
    private static final String PAD = "pad-7";
    private static final String SERVICE = "com.vivo.videowidgetmix.SERVICE";

    private VivoConnectService service;
    private Application app;
    private int widgetId;

    private void fromPad(Message message, String seqId) {
        message.setSeqId(seqId);
        ProcessData processData = MessageUtil.transferToProcessData(message);
        processData.originDeviceId = PAD;
        processData.originServiceId = SERVICE;
        PieceData pieceData = new PieceData();
        pieceData.setData(processData.packData());
        for (byte[] piece : pieceData.getByteList(2000)) {
            service.receivePayload(PAD, Payload.fromBytes(piece));
        }
    }

    /** The app's requests to the pad, joined and unpacked. */
    private List<ProcessData> sentToPad() {
        List<ProcessData> sent = new ArrayList<>();
        RemoteInfo pad = new RemoteInfo();
        pad.setDeviceId(PAD);
        pad.setServiceId(SERVICE);
        ProtocolAssembler assembler = new ProtocolAssembler();
        assembler.setCallback((remoteInfo, pieceData) -> {
            ProcessData processData = new ProcessData();
            processData.unpackData(pieceData.data);
            if (processData.type == Message.TYPE_REQUEST) {
                sent.add(processData);
            }
        });
        for (VivoConnectService.Sent payload : service.sentPayloads()) {
            if (payload.payload.getType() == Payload.TYPE_BYTES) {
                assembler.readData(pad, payload.data);
            }
        }
        return sent;
    }

    private CardItemBean shownFirst() {
        Map<Integer, List<CardItemBean>> cards = cardsSentTo(widgetId);
        return cards == null || cards.get(10001) == null ? null : cards.get(10001).get(0);
    }

    /** A phone with the app, a widget showing one partner app's card, and the pad linked. */
    @Before
    public void setUp() throws Exception {
        AppStart.setUpPhone();
        service = AppStart.connectService;
        app = AppStart.startApp();
        AppStart.handOffSwitches(true);
        widgetId = AppStart.placeWidget();
        AppStart.installPartner("com.tencent.qqlive", new PartnerVideoPathway("com.tencent.qqlive", true, true, false,
                List.of(card(10001, 1, "first"))));
        AppStart.chooseApps(10001);
        waitFor("the round", () -> shownFirst() != null);
        service.foundDevice(new ScanInfo(PAD, "Pad", 2, "00:11:22:33:44:55"));
        waitFor("the link", () -> service.isConnected(PAD));
    }

    /** The pad's business data: a video of that app to hand over (protocol 0) or gone (other). */
    private void handOff(int cpId, int protocol, String seqId) {
        fromPad(new Request.Builder().action("ACTION_DEVICE_BUSINESS_DATA").dataParams("{\"mCpId\":" + cpId
                + ",\"mProtocol\":" + protocol + ",\"mVideoWebUrl\":\"https://video.example/pad\","
                + "\"mModelName\":\"Pad\"}").build(), seqId);
    }

    @After
    public void tearDown() throws Exception {
        EngineReset.reset();
    }

    @Test
    public void padVideoBecomesACardUntilItsExpiryJobRuns() throws Exception {
        // the pad hands its video over
        handOff(10001, 0, "pad_1");
        waitFor("the hand-off card", () -> shownFirst().getItemType() == 0);
        assertEquals("Tencent Video", shownFirst().getVideoTitle());
        assertEquals(PAD, shownFirst().getPhoneDeviceId());

        // a click on it asks the pad for the progress, and the answer goes to the launcher
        app.sendBroadcast(new Intent("com.vivo.videowidgetmix.CARD_CLICK").setPackage(app.getPackageName())
                .putExtra("cp_id", 10001).putExtra("style", 0).putExtra("device_id", PAD).putExtra("request_id", 5));
        waitFor("the progress request", () -> !sentToPad().isEmpty());
        ProcessData request = sentToPad().get(0);
        assertEquals("{\"mCpId\":10001,\"mRequestId\":5}", request.dataParams);
        fromPad(new Response.Builder().code(0).action(request.action).dataParams(
                "{\"mCpId\":10001,\"mVideoWebUrl\":\"https://video.example/pad?t=42\"}").build(), request.seqId);
        waitFor("the launcher's answer", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.vivo.videowidgetmix.OPEN_HAND_OVER".equals(intent.getAction())));
        Intent answer = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.vivo.videowidgetmix.OPEN_HAND_OVER".equals(intent.getAction())).findFirst().get();
        assertEquals("https://video.example/pad?t=42",
                ((HandOverResponseBean) answer.getParcelableExtra("hand_over_extra")).getVideoWebUrl());

        // the pad goes: the card's expiry job is scheduled, and when it runs the card goes
        service.disconnectRemote(PAD, 0);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        waitFor("the expiry job", () -> jobs.getPendingJob(10001) != null);
        JobInfo job = jobs.getPendingJob(10001);
        assertEquals(600000, job.getMinLatencyMillis());
        HandOverJobservice jobService = Robolectric.buildService(HandOverJobservice.class).create().get();
        jobService.onStartJob(new JobParameters(null, null,
                job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // another app's expiry job starting meanwhile leaves this one to finish
        jobService.onStartJob(new JobParameters(null, null,
                10002, new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
        waitFor("the card's removal", () -> shownFirst().getItemType() == 1);
    }

    @Test
    public void handOffsAreTakenOnlyWhenSwitchedOnAndForConfiguredApps() throws Exception {
        AppStart.handOffSwitches(false);
        handOff(10001, 0, "pad_1");
        // the link hands the pad's data over on its own thread: switched on only once it is handled
        waitFor("the switched-off hand-off", () -> ShadowLog.getLogsForTag("VideoWidgetMix-HandOverManager").stream()
                .anyMatch(log -> log.msg.equals("parseHandOffString: settingOn = false")));
        AppStart.handOffSwitches(true);
        handOff(10009, 0, "pad_2");
        // a video the pad says is gone: its card's expiry job at once
        handOff(10001, 1, "pad_3");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        waitFor("the expiry job", () -> jobs.getPendingJob(10001) != null);
        assertEquals("https://video.example/pad", jobs.getPendingJob(10001).getExtras().getString("web_video_url_extra"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shownFirst().getItemType());
        assertEquals(1, cardsSentTo(widgetId).size());
    }
}
