/*
 * Holds one process-wide binding to a keep-alive service in another package. Binding and unbinding
 * are posted to HeavyWorkExecutor. The constructor starts a bind, so the first getInstance call
 * connects. When the service connects, its binder is stored and linked to a death recipient, and
 * that recipient rebinds when the binder dies. Removing the last listener releases the binding and
 * clears the singleton, so the next getInstance call builds a new manager and binds again.
 */
package app.keepalive;

import app.common.HeavyWorkExecutor;
import app.common.VideoWidgetLog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class KeepAliveManager {
    private static final Object instanceLock = new Object();
    /**
     * Double-checked locking. Being volatile lets the unlocked null check see a fully built
     * instance.
     */
    private volatile static KeepAliveManager instance;
    private boolean bound;
    private Messenger messenger;
    private IBinder binder;
    private KeepAliveDeathRecipient deathRecipient;
    private Context context;
    private List<KeepAliveListener> listeners = new ArrayList<>();

    /**
     * Binding starts here, so getInstance alone is enough to connect.
     */
    private KeepAliveManager(Context context) {
        this.context = context;
        this.deathRecipient = new KeepAliveDeathRecipient(this);
        this.bindService();
    }

    public static KeepAliveManager getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    // The application context is kept when there is one, otherwise the given
                    // context.
                    Context cx = context.getApplicationContext();
                    if (cx == null) {
                        instance = new KeepAliveManager(context);
                    } else {
                        instance = new KeepAliveManager(cx);
                    }
                }
            }
        }
        return instance;
    }

    private void bindKeepAlive(Intent intent) {
        try {
            // This runs on the executor thread, and bound takes the bindService result.
            this.bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            VideoWidgetLog.logDebug("KeepAliveManager", "bindKeepAliveService:");
        } catch (Exception e) {
            VideoWidgetLog.logError("KeepAliveManager", "bindKeepAliveService exception e = " + e.getMessage());
        }
    }

    private void unbindKeepAlive() {
        try {
            this.context.unbindService(this.connection);
        } catch (Exception e) {
            VideoWidgetLog.logError("KeepAliveManager", "unBindKeepAlive: exception e = " + e.getMessage());
        }
    }

    private void releaseManager() {
        VideoWidgetLog.logDebug("KeepAliveManager", "releaseManager:");
        this.releaseBinding();
        // Only the static reference is cleared, so callers that still hold this object keep using
        // a released manager.
        instance = null;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            VideoWidgetLog.logDebug("KeepAliveManager", "onServiceConnected: ");
            // Linking to death is what lets binderDied rebind. If linking throws, that is only
            // logged, and the binder is still stored.
            KeepAliveManager.this.bound = true;

            try {
                service.linkToDeath(KeepAliveManager.this.deathRecipient, 0);
            } catch (RemoteException e) {
                VideoWidgetLog.logDebug("KeepAliveManager", "");
            }

            KeepAliveManager.this.binder = service;
            KeepAliveManager.this.messenger = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            VideoWidgetLog.logDebug("KeepAliveManager", "onServiceDisconnected: ");
            // Only the messenger is cleared here. binder and its death link stay until binderDied
            // or releaseBinding.
            KeepAliveManager.this.bound = false;
            KeepAliveManager.this.messenger = null;
        }
    };

    public void addListener(KeepAliveListener listener) {
        // The same listener is not added twice, going by equals.
        if (this.listeners != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

    }

    public void bindService() {
        if (this.context != null) {
            // bound is checked when the bind is posted, not when bindKeepAlive later runs on the
            // executor.
            if (!this.bound) {
                Intent intent = new Intent("com.vivo.videowidgetmix.action.BIND_KEEP_ALIVE");
                intent.setComponent(new ComponentName("com.vivo.videowidgetmix",
                        "com.vivo.videowidgetmix.keepalive.KeepAliveService"));
                HeavyWorkExecutor.getInstance().post(() -> this.bindKeepAlive(intent));
            }
        }
    }

    public void removeListener(KeepAliveListener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
            // The manager is released whenever the list is empty after the remove, even if the
            // listener was never added. For example, calling removeListener on a manager with no
            // listeners releases it.
            if (this.listeners.isEmpty()) {
                this.releaseManager();
            }
        }

    }

    public void releaseBinding() {
        if (this.binder != null) {
            try {
                // Unlinking first stops binderDied from firing for this binder.
                // NoSuchElementException means the recipient was not linked.
                this.binder.unlinkToDeath(this.deathRecipient, 0);
            } catch (NoSuchElementException e) {
                VideoWidgetLog.logError("KeepAliveManager", "unBindKeepAlive exception e = " + e.getMessage());
            }

            this.binder = null;
        }

        if (this.context != null) {
            // The actual unbind runs later on the executor, while bound and messenger are cleared
            // at once on the calling thread.
            HeavyWorkExecutor.getInstance().post(() -> this.unbindKeepAlive());
            this.bound = false;
            this.messenger = null;
        }

    }

    private static final class KeepAliveDeathRecipient implements IBinder.DeathRecipient {
        /**
         * A weak reference, so the recipient does not keep a manager alive.
         */
        private WeakReference<KeepAliveManager> managerRef;

        public KeepAliveDeathRecipient(KeepAliveManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        public void binderDied() {
            VideoWidgetLog.logDebug("KeepAliveManager", "binderDied: ");
            if (this.managerRef != null && this.managerRef.get() != null) {
                KeepAliveManager manager = this.managerRef.get();
                if (manager == null) {
                    return;
                }

                IBinder iBinder = manager.binder;
                KeepAliveDeathRecipient recipient = manager.deathRecipient;
                VideoWidgetLog.logDebug("KeepAliveManager", "ibinder = " + iBinder + " isAlive = " + (iBinder == null ? " " : iBinder.isBinderAlive()) + " recipient = " + recipient);
                // bound is not reset here, so bindService below rebinds only when bound is already
                // false, for example after onServiceDisconnected.
                if (iBinder != null && recipient != null) {
                    try {
                        iBinder.unlinkToDeath(recipient, 0);
                    } catch (NoSuchElementException e) {
                        VideoWidgetLog.logError("KeepAliveManager", "binderDied exception e = " + e.getMessage());
                    }

                    manager.binder = null;
                    VideoWidgetLog.logDebug("KeepAliveManager", "binderDied: unlinkToDeath");
                }

                manager.bindService();
            }

        }
    }
}
