package com.vivo.vcode.service;

import android.os.Bundle;

import com.vivo.vcodetransfer.EventTransferNative;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's event service "vcode" (a service of the maker's phones, absent here):
 * keeps one line per call it gets ("single A663 A663|1 flag=1 value=2 {k=v}") for a run to read
 * back. A run registers it with Robolectric's ShadowServiceManager.addBinderService("vcode",
 * IEventTransfer.class, service); ServiceManager.addService does nothing on this host.
 */
public class EventService extends EventTransferNative {
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public void traceActivityState(Bundle data) {
        calls.add("activity " + data);
    }

    @Override
    public void simpleEvent(String moduleId, String eventId, String extras) {
        calls.add("simple " + moduleId + " " + eventId + " " + extras);
    }

    @Override
    public void dispatchEvent(String moduleId, String eventId, Map extras) {
        calls.add("dispatch " + moduleId + " " + eventId + " " + extras);
    }

    @Override
    public void traceEvent(String moduleId, String eventId, Map params, Map extras) {
        calls.add("trace " + moduleId + " " + eventId + " " + params + " " + extras);
    }

    @Override
    public void singleEvent(String moduleId, String eventId, long flag, long value, Map extras) {
        calls.add("single " + moduleId + " " + eventId + " flag=" + flag + " value=" + value + " " + extras);
    }

    @Override
    public void dataEvent(String moduleId, String eventId, String params, byte[] data, int size) {
        calls.add("data " + moduleId + " " + eventId + " " + params + " " + data.length + "/" + size);
    }

    @Override
    public void dataEventAShMem(String moduleId, String eventId, String params, byte[] data, int size) {
        calls.add("ashmem " + moduleId + " " + eventId + " " + params + " " + data.length + "/" + size
                + " last=" + data[size - 1]);
    }
}
