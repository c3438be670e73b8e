/*
 * Sends widget card events (click, first exposure, move) as broadcasts within the app and receives
 * them back here to report them through VCodeReporter. The static report methods post the sending
 * to HeavyWorkExecutor. register keeps a single receiver instance with a static flag so that
 * repeated calls register it only once, and unregister removes that same instance through the
 * application context. A click with style 0, a device id and a request id other than -1 also asks
 * HandOverManager for a progress bean. Its callback then broadcasts OPEN_HAND_OVER, using the
 * context saved by the most recent onReceive.
 */
package com.vivo.videowidgetmix;

import app.common.HeavyWorkExecutor;
import app.common.ReflectionUnit;
import app.common.VCodeReporter;
import app.common.VideoWidgetLog;
import app.widget.HandOverManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.vivo.videowidgetmix.data.HandOverResponseBean;

public class VCodeReportInfoBroadReceiver extends BroadcastReceiver {
    /**
     * Kept so that unregister can pass the very object that was registered.
     */
    private static VCodeReportInfoBroadReceiver instance;
    /**
     * Makes a second register call a no-op until unregister clears it.
     */
    private static boolean registered;
    /**
     * Saved on each onReceive and read later by the hand-over callback, so it stays null until the
     * first broadcast arrives.
     */
    private Context context;


    private static void sendCardClickBroadcast(int cpId, int id, int style, String deviceId, String jumpParam,
                                               int requestId, int fromCp, Context context) {
        Intent intent = new Intent("com.vivo.videowidgetmix.CARD_CLICK");
        intent.putExtra("cp_id", cpId);
        intent.putExtra("id", id);
        intent.putExtra("style", style);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("jump_param", jumpParam);
        intent.putExtra("request_id", requestId);
        intent.putExtra("from_cp", fromCp);
        // setPackage limits delivery to receivers in this package.
        intent.setPackage("com.vivo.videowidgetmix");
        context.sendBroadcast(intent);
    }

    private static void sendCardFirstExposureBroadcast(int id, int style, int cpId, int fromCp, Context context) {
        Intent intent = new Intent("com.vivo.videowidgetmix.CARD_FIRST_EXPOSURE");
        intent.putExtra("id", id);
        intent.putExtra("style", style);
        intent.putExtra("cp_id", cpId);
        intent.putExtra("from_cp", fromCp);
        context.sendBroadcast(intent);
    }

    private static void sendCardMoveBroadcast(String slide, Context context) {
        Intent intent = new Intent("com.vivo.videowidgetmix.CARD_MOVE");
        intent.putExtra("slide", slide);
        context.sendBroadcast(intent);
    }

    /**
     * @param context   context
     * @param id        id
     * @param style     style
     * @param cpId      cpId
     * @param deviceId  deviceId
     * @param jumpParam jumpParam
     */
    public static void reportCardClick(@NonNull Context context, int id, int style, int cpId, String deviceId,
                                       String jumpParam, int requestId, int fromCp) {
        // The broadcast is sent from the executor thread rather than the caller's. The lambda
        // captures every argument together with the context.
        HeavyWorkExecutor.getInstance().post(() -> {
            sendCardClickBroadcast(cpId, id, style, deviceId, jumpParam, requestId, fromCp, context);
        });
    }

    /**
     * @param context context
     * @param id      id
     * @param style   style
     * @param cpId    cpId
     */
    public static void reportCardFirstExposure(@NonNull Context context, int id, int style, int cpId, int fromCp) {
        HeavyWorkExecutor.getInstance().post(() ->
                sendCardFirstExposureBroadcast(id, style, cpId, fromCp, context));
    }

    /**
     * @param context context
     * @param slide   slide
     */
    public static void reportCardMove(@NonNull Context context, String slide) {
        HeavyWorkExecutor.getInstance().post(() ->
                sendCardMoveBroadcast(slide, context));
    }

    /**
     * register
     *
     * @param context context
     */
    public static void register(@NonNull Context context) {
        // While the flag is set, further calls do nothing, even with a different context.
        if (!registered) {
            instance = new VCodeReportInfoBroadReceiver();
            // The filter lists the three actions that the send methods above use.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.vivo.videowidgetmix.CARD_CLICK");
            filter.addAction("com.vivo.videowidgetmix.CARD_MOVE");
            filter.addAction("com.vivo.videowidgetmix.CARD_FIRST_EXPOSURE");
            // The application context: a receiver's own context (onEnabled) can't register.
            ReflectionUnit.registerReceiverCompat(context.getApplicationContext(), instance, filter,
                    "com.vivo.videowidgetmix.V_CODE_PERMISSION", true);
            // The flag is set only after registration returns, so if registerReceiverCompat
            // throws, the next call tries again.
            registered = true;
        }
    }

    /**
     * unregister
     *
     * @param context context
     */
    public static void unregister(@NonNull Context context) {
        if (registered) {
            // Uses the application context, matching the context register used.
            context.getApplicationContext().unregisterReceiver(instance);
            // Clearing instance means the next register creates a fresh receiver.
            instance = null;
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Saved before the switch so the hand-over callback can broadcast with it later.
        this.context = context;
        switch (action) {
            case "com.vivo.videowidgetmix.CARD_CLICK":
                // Bundle.getInt returns 0 for a missing key, so a click without request_id gets
                // requestId 0 and still passes the -1 test below.
                Bundle bundle = intent.getExtras();
                int cpId = bundle.getInt("cp_id");
                int id = bundle.getInt("id");
                int style = bundle.getInt("style");
                int fromCp = bundle.getInt("from_cp");
                String deviceId = bundle.getString("device_id");
                String jumpParam = bundle.getString("jump_param");
                int requestId = bundle.getInt("request_id");
                // For example, style 0, deviceId "d1" and requestId 5 request a hand-over.
                // requestId -1 or a null deviceId skips it, but the click is still reported.
                if (style == 0 && deviceId != null && requestId != -1) {
                    VideoWidgetLog.logDebug("VCodeReportInfoBroadReceiver", "VCodeReportInfoBroadReceiver: onReceive: " +
                            "cp_id = " + cpId + " style = " + style +
                            " deviceId = " + deviceId + " jumpParam = " + jumpParam +
                            " requestId = " + requestId);
                    // The result arrives asynchronously through the callback field below, not as a
                    // return value.
                    HandOverManager.getInstance(context.getApplicationContext()).
                            requestProgressBean(deviceId, cpId, requestId, callback);
                }
                // The click is reported whether or not a hand-over was requested.
                VCodeReporter.getInstance(context)
                        .reportCardClick(id, style, cpId, fromCp);
                break;
            case "com.vivo.videowidgetmix.CARD_MOVE":
                bundle = intent.getExtras();
                VCodeReporter.getInstance(context)
                        .reportCardMove(bundle.getString("slide"));
                break;
            case "com.vivo.videowidgetmix.CARD_FIRST_EXPOSURE":
                bundle = intent.getExtras();
                // A first-exposure event produces two reports: the exposure itself, and an
                // exposure count keyed by cp_id.
                VCodeReporter.getInstance(context)
                        .reportCardFirstExposure(bundle.getInt("id"),
                                bundle.getInt("style"), bundle.getInt("cp_id"),
                                bundle.getInt("from_cp"));
                VCodeReporter.getInstance(context)
                        .reportCardExposureTimes(bundle.getInt("cp_id"));
                break;
            default:
                break;
        }
    }

    /**
     * One callback exists per receiver instance, and it broadcasts with whatever context the last
     * onReceive saved.
     */
    private HandOverManager.HandOverCallback callback = new HandOverManager.HandOverCallback() {
        @Override
        public void onResult(HandOverResponseBean handOverResponseBean) {
            VideoWidgetLog.logDebug("VCodeReportInfoBroadReceiver", "VCodeReportInfoBroadReceiver: onResult: " +
                    "handOverResponseBean = " + handOverResponseBean);
            Intent intent = new Intent("com.vivo.videowidgetmix.OPEN_HAND_OVER");
            intent.putExtra("hand_over_extra", handOverResponseBean);
            // Restricts the hand-over broadcast to the package named here.
            intent.setPackage("com.bbk.launcher2");
            // Without a saved context, the result is logged and then discarded.
            if (context != null) {
                context.sendBroadcast(intent);
                VideoWidgetLog.logDebug("VCodeReportInfoBroadReceiver", "VCodeReportInfoBroadReceiver onResult: sendBroadcast");
            }
        }
    };
}
