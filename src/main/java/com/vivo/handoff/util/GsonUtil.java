package com.vivo.handoff.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vivo.handoff.service.aidl.HandoffDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one Gson of the hand-off SDK and the JSON forms it exchanges with the service: dock messages
 * (a flat string map) and hand-off devices.
 */
public final class GsonUtil {
    public static final Gson gson = new Gson();

    public static String appDockMessage(Map<String, String> message) {
        return gson.toJson(message);
    }

    public static HashMap<String, String> acceptDockMessage(String json) {
        return gson.fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    public static HandoffDevice getHandoffDevice(String json) {
        return gson.fromJson(json, HandoffDevice.class);
    }

    public static List<HandoffDevice> getHandoffDeviceList(String json) {
        return gson.fromJson(json, new TypeToken<List<HandoffDevice>>() {
        }.getType());
    }
}
