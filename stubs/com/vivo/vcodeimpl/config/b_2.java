package com.vivo.vcodeimpl.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the tracker SDK's config store (the maker's usage tracker, whose code can't be had)
 * (its obfuscated name kept): e(moduleId) is the module's config, null until one is put (the SDK
 * fetches them from its server, which can't be had).
 */
public final class b_2 {
    private static final b_2 INSTANCE = new b_2();
    private final Map<String, ModuleConfig> configs = new ConcurrentHashMap<>();

    private b_2() {
    }

    public static b_2 c() {
        return INSTANCE;
    }

    public ModuleConfig e(String moduleId) {
        return moduleId == null ? null : configs.get(moduleId);
    }

    public void put(String moduleId, ModuleConfig config) {
        if (config == null) {
            configs.remove(moduleId);
        } else {
            configs.put(moduleId, config);
        }
    }
}
