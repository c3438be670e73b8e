/*
 * Carries the event service's calls across a binder. The service extends this class: onTransact
 * checks the interface token, reads each call's arguments from the parcel in a fixed order and
 * runs the matching method. Proxy, which asInterface returns for a remote binder, writes the same
 * arguments in the same order and waits for the reply. The largest payloads travel in shared
 * memory, which the proxy fills and the service maps read-only and copies out.
 */
package com.vivo.vcodetransfer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.ErrnoException;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The binder of the event service: the service side extends this class and reads each call in
 * onTransact; asInterface gives a client the service itself when it is local, else a proxy that
 * writes the calls into transactions.
 */
public abstract class EventTransferNative extends Binder implements IEventTransfer {
    /**
     * Both sides write and check this token, and enforceInterface rejects a parcel with any other
     * token before an argument is read.
     */
    static final String DESCRIPTOR = "com.vivo.vcodetransfer.IEventTransfer";
    /**
     * FIRST_CALL_TRANSACTION is 1, so these seven codes run from 1 to 7, and onTransact can test
     * them as one range; a new call needs the next number to pass that check.
     */
    static final int TRACE_ACTIVITY_STATE = FIRST_CALL_TRANSACTION;
    static final int SIMPLE_EVENT = FIRST_CALL_TRANSACTION + 1;
    static final int DISPATCH_EVENT = FIRST_CALL_TRANSACTION + 2;
    static final int TRACE_EVENT = FIRST_CALL_TRANSACTION + 3;
    static final int SINGLE_EVENT = FIRST_CALL_TRANSACTION + 4;
    static final int DATA_EVENT = FIRST_CALL_TRANSACTION + 5;
    static final int DATA_EVENT_ASHMEM = FIRST_CALL_TRANSACTION + 6;

    /**
     * Attaching this object under DESCRIPTOR lets queryLocalInterface hand it to clients in the
     * same process.
     */
    protected EventTransferNative() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. In the service's own process the attached object comes back, so
     * calls are plain method calls with no parceling; across processes a Proxy wraps the binder.
     */
    public static IEventTransfer asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        android.os.IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof IEventTransfer) {
            return (IEventTransfer) local;
        }
        return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes outside 1 to 7, such as the framework's interface and dump transactions, go to
        // Binder's default handling.
        if (code < TRACE_ACTIVITY_STATE || code > DATA_EVENT_ASHMEM) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        // Map and bundle values are rebuilt with this class's loader, so any types they hold must
        // be loadable by it.
        ClassLoader loader = getClass().getClassLoader();
        switch (code) {
            case TRACE_ACTIVITY_STATE:
                traceActivityState(data.readBundle(loader));
                break;
            case SIMPLE_EVENT:
                // Java evaluates arguments left to right, so these reads take the strings in the
                // order the proxy wrote them: module id, event id, extras.
                simpleEvent(data.readString(), data.readString(), data.readString());
                break;
            case DISPATCH_EVENT:
                dispatchEvent(data.readString(), data.readString(), data.readHashMap(loader));
                break;
            case TRACE_EVENT:
                traceEvent(data.readString(), data.readString(), data.readHashMap(loader), data.readHashMap(loader));
                break;
            case SINGLE_EVENT:
                singleEvent(data.readString(), data.readString(), data.readLong(), data.readLong(),
                        data.readHashMap(loader));
                break;
            case DATA_EVENT:
                dataEvent(data.readString(), data.readString(), data.readString(), data.createByteArray(),
                        data.readInt());
                break;
            // Only DATA_EVENT_ASHMEM reaches this branch, because the range check above lets no
            // other code through.
            default:
                String moduleId = data.readString();
                String eventId = data.readString();
                String params = data.readString();
                SharedMemory memory = data.readParcelable(loader, SharedMemory.class);
                int size = data.readInt();
                // The sent size, not the region's length, sets how much is copied; size 200000
                // reads the first 200000 bytes of the mapping.
                byte[] bytes = new byte[size];
                try {
                    ByteBuffer buffer = memory.mapReadOnly();
                    buffer.get(bytes);
                    SharedMemory.unmap(buffer);
                } catch (ErrnoException e) {
                    throw new RemoteException(e.getMessage());
                } finally {
                    memory.close();
                }
                dataEventAShMem(moduleId, eventId, params, bytes, size);
                break;
        }
        reply.writeNoException();
        return true;
    }

    private static final class Proxy implements IEventTransfer {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /**
         * Each proxy method supplies only its argument writes, while call adds the token, runs the
         * transaction and recycles both parcels.
         */
        private interface Writer {
            void write(Parcel data) throws RemoteException;
        }

        private void call(int code, Writer writer) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The token goes before the arguments because onTransact checks it first.
                data.writeInterfaceToken(DESCRIPTOR);
                writer.write(data);
                // Flags 0 makes the call synchronous: transact returns once onTransact has run and
                // filled the reply, and readException rethrows any exception the service recorded.
                remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void traceActivityState(Bundle bundle) throws RemoteException {
            call(TRACE_ACTIVITY_STATE, data -> data.writeBundle(bundle));
        }

        @Override
        public void simpleEvent(String moduleId, String eventId, String extras) throws RemoteException {
            call(SIMPLE_EVENT, data -> {
                data.writeString(moduleId);
                data.writeString(eventId);
                data.writeString(extras);
            });
        }

        @Override
        public void dispatchEvent(String moduleId, String eventId, Map extras) throws RemoteException {
            call(DISPATCH_EVENT, data -> {
                data.writeString(moduleId);
                data.writeString(eventId);
                data.writeMap(extras);
            });
        }

        @Override
        public void traceEvent(String moduleId, String eventId, Map params, Map extras) throws RemoteException {
            call(TRACE_EVENT, data -> {
                data.writeString(moduleId);
                data.writeString(eventId);
                data.writeMap(params);
                data.writeMap(extras);
            });
        }

        @Override
        public void singleEvent(String moduleId, String eventId, long flag, long value, Map extras)
                throws RemoteException {
            call(SINGLE_EVENT, data -> {
                data.writeString(moduleId);
                data.writeString(eventId);
                data.writeLong(flag);
                data.writeLong(value);
                data.writeMap(extras);
            });
        }

        @Override
        public void dataEvent(String moduleId, String eventId, String params, byte[] bytes, int size)
                throws RemoteException {
            call(DATA_EVENT, data -> {
                data.writeString(moduleId);
                data.writeString(eventId);
                data.writeString(params);
                data.writeByteArray(bytes);
                data.writeInt(size);
            });
        }

        @Override
        public void dataEventAShMem(String moduleId, String eventId, String params, byte[] bytes, int size)
                throws RemoteException {
            SharedMemory memory;
            try {
                // The region is named moduleId-eventId and sized exactly to size; module a, event
                // b and size 200000 give a 200000-byte region called a-b.
                memory = SharedMemory.create(moduleId + "-" + eventId, size);
                ByteBuffer buffer = memory.mapReadWrite();
                buffer.put(bytes, 0, size);
                // Unmapping leaves only the region's descriptor to send, and the service maps it
                // again on its own side.
                SharedMemory.unmap(buffer);
            } catch (ErrnoException e) {
                throw new RemoteException(e.getMessage());
            }
            try {
                call(DATA_EVENT_ASHMEM, data -> {
                    data.writeString(moduleId);
                    data.writeString(eventId);
                    data.writeString(params);
                    data.writeParcelable(memory, 0);
                    data.writeInt(size);
                });
            } finally {
                // Because the call is synchronous, the service has already copied the bytes and
                // closed its own handle by the time this runs.
                memory.close();
            }
        }
    }
}
