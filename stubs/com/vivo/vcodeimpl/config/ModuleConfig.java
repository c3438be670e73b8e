package com.vivo.vcodeimpl.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tracker SDK's per-module config (the maker's usage tracker, whose code can't be
 * had), which the tracker's server hands out and a run gives here (see b_2.put): b() holds the
 * storage limits (j() the most records kept, A() the pending count that starts an upload),
 * a(eventId) an event's config.
 */
public class ModuleConfig {
    private final DataConfig dataConfig;
    private final Map<String, EventConfig> events = new HashMap<>();

    public ModuleConfig(int maxCount, int uploadCount) {
        dataConfig = new DataConfig(maxCount, uploadCount);
    }

    public ModuleConfig putEvent(String eventId, EventConfig config) {
        events.put(eventId, config);
        return this;
    }

    public EventConfig a(String eventId) {
        return events.get(eventId);
    }

    public DataConfig b() {
        return dataConfig;
    }

    /** Storage limits of a module. */
    public static class DataConfig {
        private final int maxCount;
        private final int uploadCount;

        DataConfig(int maxCount, int uploadCount) {
            this.maxCount = maxCount;
            this.uploadCount = uploadCount;
        }

        public int j() {
            return maxCount;
        }

        public int A() {
            return uploadCount;
        }
    }

    /** An event's config: o() its upload delay (above 0: kept for a delayed upload), its sct. */
    public static class EventConfig {
        private final int delay;
        private final int sct;

        public EventConfig(int delay, int sct) {
            this.delay = delay;
            this.sct = sct;
        }

        public int o() {
            return delay;
        }

        int sct() {
            return sct;
        }
    }
}
