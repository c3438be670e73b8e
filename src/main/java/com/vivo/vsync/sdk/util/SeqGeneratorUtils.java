package com.vivo.vsync.sdk.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Sequence ids of messages and tasks: the local device id and a running number, so a Response is
 * matched to its Request.
 */
public class SeqGeneratorUtils {
    private static final SeqGeneratorUtils INSTANCE = new SeqGeneratorUtils();

    private final AtomicLong counter = new AtomicLong();
    private volatile String baseId = "local";

    public static SeqGeneratorUtils getInstance() {
        return INSTANCE;
    }

    public void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public String genSeqId() {
        return baseId + "_" + counter.incrementAndGet();
    }
}
