/*
 * Fans the SDK's events out from one shared instance: each AppHandOffListener event goes to every
 * listener in the list last set, and each read event goes to the single read callback. Each
 * dispatch works on a copy of the list taken at call time, and each call is wrapped so that one
 * listener's exception does not keep the rest from hearing the event. After release() events are
 * dropped until new targets are set.
 */
package com.vivo.handoff.appsdk.listener.wrapper;

import com.vivo.handoff.appsdk.entity.AppHandOffInfo;
import com.vivo.handoff.appsdk.entity.ReadResult;
import com.vivo.handoff.appsdk.listener.AppHandOffListener;
import com.vivo.handoff.appsdk.listener.SmallDataReadCallback;
import com.vivo.handoff.service.aidl.HandoffMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands the SDK's events on: app events to the listener list last set, read data to the read
 * callback. A listener that throws is printed and the rest still hear the event. release() drops
 * both.
 */
public final class DispatchCallbackWrapperImpl implements AppHandOffListener, SmallDataReadCallback {
    /**
     * Created lazily by getInstance; that method is synchronized, so two threads making the first
     * call at once still get the same instance.
     */
    public static DispatchCallbackWrapperImpl instance;

    /**
     * Volatile so that a list set on one thread is seen by dispatches on another. It starts as the
     * empty list, so dispatch never meets null.
     */
    public volatile List<AppHandOffListener> appHandOffListeners = Collections.emptyList();
    /**
     * Null means read events are dropped.
     */
    public volatile SmallDataReadCallback readCallback;

    public static synchronized DispatchCallbackWrapperImpl getInstance() {
        if (instance == null) {
            instance = new DispatchCallbackWrapperImpl();
        }
        return instance;
    }

    public void setReadCallback(SmallDataReadCallback readCallback) {
        this.readCallback = readCallback;
    }

    /**
     * Keeps the list itself, so listeners added to it later hear events too.
     */
    public void setAppHandOffListener(List<AppHandOffListener> listeners) {
        // Null is turned into the empty list, so the copy in listeners() never starts from null.
        this.appHandOffListeners = listeners != null ? listeners : Collections.emptyList();
    }

    private List<AppHandOffListener> listeners() {
        // Reads the volatile field once and copies the list, so a listener that adds or removes
        // listeners during a callback changes the next event rather than this loop.
        return new ArrayList<>(appHandOffListeners);
    }

    @Override
    public void onAppConnected(AppHandOffInfo appHandOffInfo) {
        for (AppHandOffListener listener : listeners()) {
            try {
                listener.onAppConnected(appHandOffInfo);
            } catch (Exception e) {
                // Only Exception is caught: an Error still escapes and ends the loop. Nothing is
                // reported back to the caller.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAppDisconnected(AppHandOffInfo appHandOffInfo, int errorCode, String errorStr) {
        for (AppHandOffListener listener : listeners()) {
            try {
                listener.onAppDisconnected(appHandOffInfo, errorCode, errorStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAppConnectFailed(AppHandOffInfo appHandOffInfo, int errorCode, String errorStr) {
        for (AppHandOffListener listener : listeners()) {
            try {
                listener.onAppConnectFailed(appHandOffInfo, errorCode, errorStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDockStatusListener(String dockDeviceId, int sequence, int dockStatus, String reasonStr) {
        for (AppHandOffListener listener : listeners()) {
            try {
                listener.onDockStatusListener(dockDeviceId, sequence, dockStatus, reasonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnectApp(int reason, String reasonStr) {
        for (AppHandOffListener listener : listeners()) {
            try {
                listener.onServiceDisconnectApp(reason, reasonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReadBytes(ReadResult readResult, byte[] bytes) {
        // The volatile field is read once into a local, so a release() that runs between the null
        // check and the call cannot turn it into a NullPointerException.
        SmallDataReadCallback callback = readCallback;
        if (callback != null) {
            try {
                callback.onReadBytes(readResult, bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReadHandoffMsg(ReadResult readResult, HandoffMsg handoffMsg) {
        SmallDataReadCallback callback = readCallback;
        if (callback != null) {
            try {
                callback.onReadHandoffMsg(readResult, handoffMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReadMessage(ReadResult readResult, String message) {
        SmallDataReadCallback callback = readCallback;
        if (callback != null) {
            try {
                callback.onReadMessage(readResult, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets to the empty list rather than null, which keeps the rule setAppHandOffListener
     * follows. The list that was passed in earlier is left as it was.
     */
    public void release() {
        appHandOffListeners = Collections.emptyList();
        readCallback = null;
    }
}
