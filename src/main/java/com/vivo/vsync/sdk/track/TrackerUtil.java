/*
 * Builds one tracker event per call: each public method picks an event name and passes a duration
 * and string parameters to track, which pairs them into a map and sends a SingleEvent stamped with
 * the current time. Failure methods pass a duration of 0 with the error code, and success methods
 * pass the time the caller measured.
 */
package com.vivo.vsync.sdk.track;

import com.vivo.vcode.Tracker;
import com.vivo.vcode.bean.SingleEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the link's events (connects, sends, file transfers) to the tracker: one event each, with
 * its duration and its error code or counts as parameters.
 */
public class TrackerUtil {
    private static final String MODULE_ID = "vsync";

    /**
     * keyValues alternate key and value: ("result", "fail", "code", "3") gives result=fail and
     * code=3.
     */
    private static void track(String event, long duration, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // The i + 1 bound drops a trailing key that has no value, instead of reading past the end.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // The event id is the module, a bar and the name, so "ble_connect" is sent as
        // "vsync|ble_connect".
        Tracker.onSingleEvent(new SingleEvent(MODULE_ID, MODULE_ID + "|" + event,
                System.currentTimeMillis(), duration, params));
    }

    public static void trackAssembleRequestFail(int code, int fileCount, int stringCount, int subDataCount) {
        track("assemble_request", 0, "result", "fail", "code", String.valueOf(code),
                "file_count", String.valueOf(fileCount), "string_count", String.valueOf(stringCount),
                "subdata_count", String.valueOf(subDataCount));
    }

    public static void trackAssembleRequestSuccess(long time, int fileCount, int stringCount, int subDataCount) {
        track("assemble_request", time, "result", "success", "file_count", String.valueOf(fileCount),
                "string_count", String.valueOf(stringCount), "subdata_count", String.valueOf(subDataCount));
    }

    public static void trackBasicRequestFail(int code) {
        track("basic_request", 0, "result", "fail", "code", String.valueOf(code));
    }

    public static void trackBasicRequestSuccess(long time) {
        track("basic_request", time, "result", "success");
    }

    public static void trackBleConnectFail(int code) {
        track("ble_connect", 0, "result", "fail", "code", String.valueOf(code));
    }

    public static void trackBleConnectSuccess(long time) {
        track("ble_connect", time, "result", "success");
    }

    /**
     * Sends no parameters, so the event carries an empty map and only the connected time as its
     * duration.
     */
    public static void trackDisconnect(long connectedTime) {
        track("disconnect", connectedTime);
    }

    public static void trackFileTransferFail(int code) {
        track("file_transfer", 0, "result", "fail", "code", String.valueOf(code));
    }

    public static void trackFileTransferSuccess(long time, long sizeKb) {
        track("file_transfer", time, "result", "success", "size_kb", String.valueOf(sizeKb));
    }

    public static void trackWifiConnectSuccess(long time) {
        track("wifi_connect", time, "result", "success");
    }
}
