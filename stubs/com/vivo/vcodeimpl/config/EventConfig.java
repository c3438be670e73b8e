package com.vivo.vcodeimpl.config;

/**
 * Stand-in for the tracker SDK's event-config look-up (the maker's usage tracker, whose code can't
 * be had): an event's sct, 0 when unset.
 */
public final class EventConfig {
    private EventConfig() {
    }

    public static int getSct(String moduleId, String eventId) {
        ModuleConfig config = b_2.c().e(moduleId);
        ModuleConfig.EventConfig event = config == null ? null : config.a(eventId);
        return event == null ? 0 : event.sct();
    }
}
