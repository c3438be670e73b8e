package com.vivo.vcodecommon;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.net.PostEventDataDto;

/**
 * Stand-in for the tracker SDK's JSON helper (the maker's usage tracker, whose code can't be had):
 * events and upload bodies as JSON through Gson, with the field names of the classes.
 */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /** Null for text that is not a stored event. */
    public static SingleEvent json2singleEvent(String json) {
        try {
            SingleEvent event = GSON.fromJson(json, SingleEvent.class);
            return event == null || event.getEventId() == null ? null : event;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String singleEvent2json(SingleEvent event) {
        return GSON.toJson(event);
    }

    public static String postEventDataDto2json(PostEventDataDto dto) {
        return GSON.toJson(dto);
    }
}
