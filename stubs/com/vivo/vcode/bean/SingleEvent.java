package com.vivo.vcode.bean;

import java.util.Map;

/**
 * Stand-in for the tracker SDK's single event (the maker's usage tracker, whose server can't be
 * had): a module id, an event id, a start time, a duration and the event's parameters.
 */
public class SingleEvent {
    private final String moduleId;
    private final String eventId;
    private final long startTime;
    private final long duration;
    private final Map<String, String> params;

    public SingleEvent(String moduleId, String eventId, long startTime, long duration, Map<String, String> params) {
        this.moduleId = moduleId;
        this.eventId = eventId;
        this.startTime = startTime;
        this.duration = duration;
        this.params = params;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getEventId() {
        return eventId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
