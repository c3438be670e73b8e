package com.vivo.vcodetransfer;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/** The calls of the system's event service ("vcode"). */
public interface IEventTransfer extends IInterface {
    void traceActivityState(Bundle data) throws RemoteException;

    void simpleEvent(String moduleId, String eventId, String extras) throws RemoteException;

    void dispatchEvent(String moduleId, String eventId, Map extras) throws RemoteException;

    void traceEvent(String moduleId, String eventId, Map params, Map extras) throws RemoteException;

    void singleEvent(String moduleId, String eventId, long flag, long value, Map extras) throws RemoteException;

    void dataEvent(String moduleId, String eventId, String params, byte[] data, int size) throws RemoteException;

    /** For payloads over 128 KiB: the bytes travel in shared memory named moduleId-eventId. */
    void dataEventAShMem(String moduleId, String eventId, String params, byte[] data, int size)
            throws RemoteException;
}
