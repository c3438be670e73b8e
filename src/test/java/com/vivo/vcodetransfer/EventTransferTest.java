/*
 * Sends analytics calls through the EventTransfer singleton to a test EventService that records
 * each call it gets as one line in calls. The calls reach the service in three ways: a lookup of
 * the system service named "vcode", the AIDL proxy from EventTransferNative.asInterface over a
 * plain binder, and, for large data, shared memory. The last test checks that bad arguments throw
 * before any call is made.
 */
package com.vivo.vcodetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.vivo.vcode.service.EventService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Collections;

/** Event transfer: events reach the system's event service when it is there, through its binder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventTransferTest {
    /**
     * The first test makes its first call before any service is registered, so the singleton
     * cannot depend on finding the service when it is created.
     */
    private final EventTransfer transfer = EventTransfer.getInstance();

    @Test
    public void eventsReachTheServiceWhenItIsThere() {
        // Without the service an event is dropped quietly.
        transfer.simpleEvent("A663", "A663|1", "{}");

        EventService service = new EventService();
        // The service is registered only after the first call, and the next call still reaches it,
        // so the lookup is not fixed by that first call.
        ShadowServiceManager.addBinderService("vcode", IEventTransfer.class, service);
        transfer.singleEvent("A663", "A663|1", 1, 2, Collections.singletonMap("k", "v"));
        assertEquals("single A663 A663|1 flag=1 value=2 {k=v}", service.calls.get(0));
    }

    @Test
    public void aRemoteServiceGetsEachCallThroughTransactions() throws Exception {
        EventService service = new EventService();
        // A plain binder in front of the service: the client gets the proxy, as across processes.
        IEventTransfer remote = EventTransferNative.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
        remote.singleEvent("A663", "A663|1", 1, 2, Collections.singletonMap("k", "v"));
        remote.dataEvent("A663", "A663|2", "p", new byte[10], 10);

        assertEquals("single A663 A663|1 flag=1 value=2 {k=v}", service.calls.get(0));
        assertEquals("data A663 A663|2 p 10/10", service.calls.get(1));

        // Registered as the system's "vcode", the service gets a payload over 128 KiB through shared memory.
        ShadowServiceManager.addBinderService("vcode", IEventTransfer.class, remote);
        // 200000 bytes is above the 131072 bytes of 128 KiB.
        byte[] payload = new byte[200000];
        // The last byte is set, so "last=7" in the record shows the buffer arrived right to its
        // end.
        payload[199999] = 7;
        transfer.dataEvent("A663", "A663|3", "p", payload, payload.length);
        assertEquals("ashmem A663 A663|3 p 200000/200000 last=7", service.calls.get(2));
    }

    @Test
    public void argumentsAreCheckedBeforeAnyCall() {
        // Each rejected call throws IllegalArgumentException before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> transfer.simpleEvent("A", "A663|1", "{}"));
        assertThrows(IllegalArgumentException.class,
                () -> transfer.dispatchEvent("A663", "A663|1", Collections.emptyMap()));
        // A length of 5 is more than the 4-byte array holds.
        assertThrows(IllegalArgumentException.class, () -> transfer.dataEvent("A663", "A663|1", "p", new byte[4], 5));
        // A null second argument does not throw, and the call returns true.
        assertTrue(transfer.isEventEnabled("x", null, true));
    }
}
