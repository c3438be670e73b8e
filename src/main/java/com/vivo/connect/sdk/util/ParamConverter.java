/*
 * Converts between objects and JSON with one shared Gson instance. toJson handles anything
 * outgoing, and each to* method parses JSON into one class. Gson fills fields by reflection, so
 * JSON keys must match the Java field names of the target class.
 */
package com.vivo.connect.sdk.util;

import com.google.gson.Gson;
import com.vivo.connect.CheckSessionResult;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.SwitchLayerResult;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadTransferUpdate;

/**
 * JSON both ways for what the client and the connectivity service exchange.
 */
public final class ParamConverter {

    /**
     * Gson instances are thread-safe, so one static instance serves every call.
     */
    private static final Gson GSON = new Gson();

    private ParamConverter() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * On null or empty input Gson returns null, and malformed JSON throws JsonSyntaxException; the
     * other to* methods behave the same way.
     */
    public static ConnectionInfo toConnectionInfo(String json) {
        return GSON.fromJson(json, ConnectionInfo.class);
    }

    public static ConnectionResult toConnectionResult(String json) {
        return GSON.fromJson(json, ConnectionResult.class);
    }

    public static SwitchLayerResult toSwitchLayerResult(String json) {
        return GSON.fromJson(json, SwitchLayerResult.class);
    }

    public static Payload toPayload(String json) {
        return GSON.fromJson(json, Payload.class);
    }

    public static PayloadTransferUpdate toTransferUpdate(String json) {
        return GSON.fromJson(json, PayloadTransferUpdate.class);
    }

    /**
     * Parses the JSON into a ScanInfo.
     */
    public static ScanInfo toEndpointInfo(String json) {
        return GSON.fromJson(json, ScanInfo.class);
    }

    public static CheckSessionResult toCheckSessionResult(String json) {
        return GSON.fromJson(json, CheckSessionResult.class);
    }
}
