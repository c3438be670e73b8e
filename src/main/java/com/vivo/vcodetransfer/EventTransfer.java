/*
 * Validates event identifiers and payloads, then forwards them over Binder to the system service
 * registered as "vcode". The public reporting methods check their arguments first and throw
 * IllegalArgumentException before any service lookup. Each call then looks the service up again
 * through getService. When no service is found, the event is dropped without an error, and a
 * RemoteException from the call is only logged. isEventEnabled never contacts the service, and
 * dataEvent chooses between a direct call and a shared-memory call based on the payload size.
 */
package com.vivo.vcodetransfer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.Map;

import vivo.util.VLog;

public class EventTransfer {

    private static final String TAG = "VCode/EventTransfer";
    /**
     * Hidden platform class reached by reflection in getService, because it cannot be called
     * directly from app code.
     */
    private static final String SERVICE_MANAGER = "android.os.ServiceManager";

    private static final String ASM_NAME_SEPARATOR = "-";
    /**
     * Length limits are inclusive: a moduleId must have 2 to 10 characters and an eventId 2 to 64,
     * so "ab" passes and "a" throws.
     */
    private static final int EVENT_ID_LEN_MAX = 64;
    private static final int MODULE_ID_LEN_MAX = 10;
    private static final int ID_LEN_MIN = 2;
    // 128k
    private static final int ASM_SIZE_MIN = 1024 * 128;

    /**
     * 512 KiB (524288 bytes) is the largest payload dataEvent accepts, and 128 KiB (131072 bytes)
     * is where it switches to the shared-memory call.
     */
    private static final int ASM_SIZE_MAX = 1024 * 512;

    /**
     * Both null checks come before the length checks, so length() is never called on null. For
     * example, an 11-character moduleId throws "moduleId length illegal".
     */
    private void checkId(String moduleId, String eventId) throws IllegalArgumentException {
        if(moduleId == null) {
            throw new IllegalArgumentException("moduleId is null");
        }
        if(eventId == null) {
            throw new IllegalArgumentException("eventId is null");
        }
        int moduleIdLen = moduleId.length();
        if(moduleIdLen > MODULE_ID_LEN_MAX || moduleIdLen < ID_LEN_MIN) {
            throw new IllegalArgumentException("moduleId length illegal");
        }
        int eventIdLen = eventId.length();
        if(eventIdLen > EVENT_ID_LEN_MAX || eventIdLen < ID_LEN_MIN) {
            throw new IllegalArgumentException("eventId length illegal");
        }
    }

    /**
     * Rejects a null or empty map. Keys and values are not inspected, so a map such as {"k": null}
     * passes.
     */
    private void checkMap(Map map) throws IllegalArgumentException {
        if(map == null) {
            throw new IllegalArgumentException("map is null");
        }
        if(map.size() < 1) {
            throw new IllegalArgumentException("map length illegal");
        }
    }

    /**
     * Looks the service up on every call rather than caching it, so a restarted service is picked
     * up on the next event. It returns null when nothing is registered under the name or when any
     * reflection step throws.
     */
    private IEventTransfer getService() {
        IEventTransfer service = null;
        try {
            Class c = Class.forName(SERVICE_MANAGER);
            Method getService = c.getDeclaredMethod("checkService", String.class);
            IBinder b = (IBinder) getService.invoke(null, "vcode");
            if(b == null) {
                return service;
            }
            // asInterface turns the raw binder into the IEventTransfer proxy used by all the
            // forwarding methods.
            service = EventTransferNative.asInterface(b);
        } catch(Exception e) {
            VLog.e(TAG, "vcode" + "not found, maybe crash or upgrading");
        }
        return service;
    }

    /**
     * No argument checks here: the Bundle goes to the service unchanged, or is dropped if the
     * service is absent.
     */
    public void traceActivityState(@NonNull Bundle data) {
        IEventTransfer service = getService();
        if(service != null) {
            try {
                service.traceActivityState(data);
            } catch (RemoteException e) {
                VLog.e(TAG, "", e);
            }
        }
    }

    /**
     * Returns defaultValue without validating the ids or asking the service, despite the declared
     * exception.
     */
    public boolean isEventEnabled(String moduleId, String eventId, boolean defaultValue) throws IllegalArgumentException {
        return defaultValue;
    }

    /**
     * TextUtils.isEmpty rejects both null and "", so extras must contain at least one character.
     */
    public void simpleEvent(String moduleId, String eventId, String extras) throws IllegalArgumentException {
        checkId(moduleId, eventId);
        if(TextUtils.isEmpty(extras)) {
            throw new IllegalArgumentException("params is a empty string");
        }
        IEventTransfer service = getService();
        if(service != null) {
            try {
                service.simpleEvent(moduleId, eventId, extras);
            } catch (RemoteException e) {
                VLog.e(TAG, "", e);
            }
        }
    }

    public void dispatchEvent(String moduleId, String eventId, Map extras) throws IllegalArgumentException {
        checkId(moduleId, eventId);
        checkMap(extras);
        IEventTransfer service = getService();
        if(service != null) {
            try {
                service.dispatchEvent(moduleId, eventId, extras);
            } catch (RemoteException e) {
                VLog.e(TAG, "", e);
            }
        }
    }

    /**
     * Only extras is validated, while params may be null or empty and is passed through as given.
     */
    public void traceEvent(String moduleId, String eventId, Map params, Map extras) throws IllegalArgumentException {
        checkId(moduleId, eventId);
        checkMap(extras);
        IEventTransfer service = getService();
        if(service != null) {
            try {
                service.traceEvent(moduleId, eventId, params, extras);
            } catch (RemoteException e) {
                VLog.e(TAG, "", e);
            }
        }
    }

    /**
     * flag and value are forwarded unchecked, and only the ids and extras are validated.
     */
    public void singleEvent(String moduleId, String eventId, long flag, long value, Map extras) throws IllegalArgumentException {
        checkId(moduleId, eventId);
        checkMap(extras);
        IEventTransfer service = getService();
        if(service != null) {
            try {
                service.singleEvent(moduleId, eventId, flag, value, extras);
            } catch (RemoteException e) {
                VLog.e(TAG, "", e);
            }
        }
    }

    /**
     * size must equal data.length and lie in 1..524288, and params may be empty but not null. For
     * example, data.length 1000 with size 999 throws.
     */
    public void dataEvent(String moduleId, String eventId, String params, byte[] data, int size) throws IllegalArgumentException {
        checkId(moduleId, eventId);
        if(params == null || size <= 0 || size > ASM_SIZE_MAX || data == null || data.length != size) {
            throw new IllegalArgumentException("illegal parameters");
        }
        IEventTransfer service = getService();
        if(service != null) {
            try {
                // The threshold is inclusive: size 131072 uses the direct call, while size 200000
                // goes to dataEventAShMem.
                if(size <= ASM_SIZE_MIN) {
                    service.dataEvent(moduleId, eventId, params, data, size);
                } else {
                    service.dataEventAShMem(moduleId, eventId, params, data, size);
                }
            } catch (RemoteException e) {
                VLog.e(TAG, "", e);
            }
        }
    }

    /**
     * The JVM initialises Holder only once, on the first getInstance call, which creates the
     * single instance lazily.
     */
    private static class Holder {
        private static final EventTransfer INSTANCE = new EventTransfer();
    }

    public static EventTransfer getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private EventTransfer() {
    }

}
