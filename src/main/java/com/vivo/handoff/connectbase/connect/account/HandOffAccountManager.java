/*
 * Relays account updates from the connect client to local listeners. The constructor registers
 * this object as the client's accounts-update callback. Each `onAccountsUpdated` call then invokes
 * `onAccountChanged` on every listener in the list. The account list and login flag are only
 * logged and are never passed on. `release()` sets the listener list to null, after which adding,
 * removing and dispatching all do nothing.
 */
package com.vivo.handoff.connectbase.connect.account;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Logger;

import com.vivo.connect.AccountsUpdateCallback;
import com.vivo.connect.ConnectBase;
import com.vivo.connect.ConnectClient;

import java.util.ArrayList;
import java.util.List;

public final class HandOffAccountManager implements AccountsUpdateCallback, IHandOffAccountManager {
    /**
     * Raw list of `AccountChangeListener`. It becomes null after `release()`, and every method
     * checks for that before touching it.
     */
    public ArrayList accountChangeListeners = new ArrayList();

    /**
     * Formats with `String.format` first, so the argument count must match the format's
     * specifiers. The message is then logged at error level under a fixed tag.
     */
    public static void L(final String format, final Object... args) {
        Logger.error("IHandOffAccountManager", String.format(format, args));
    }

    public HandOffAccountManager(@NonNull final Context context) {
        L("IHandOffAccountManager ConnectionClient.setAccountsUpdateCallback---->");
        ConnectClient connectClient = ConnectBase.getConnectionClient(context);
        // Registration happens here, so updates can arrive as soon as the constructor returns.
        connectClient.setAccountsUpdateCallback(this);
    }

    @Override
    public void addAccountChangeListener(@Nullable final AccountChangeListener listener) {
        L("addAccountChangeListener listener:%s---->", listener);
        if (listener != null && accountChangeListeners != null) {
            // `contains` compares with `equals`, so adding the same listener twice leaves a single
            // entry and it is notified once per update.
            if (accountChangeListeners.contains(listener)) {
                return;
            }
            accountChangeListeners.add(listener);
        }
    }

    @Override
    public void onAccountsUpdated(List<String> accountList, boolean isLogin) {
        L("onAccountsUpdated accountList.size:%s isLogin:%s---->", accountList == null ? 0 : accountList.size(), isLogin);
        // The callback stays registered after release(), which drops the listener list
        if (this.accountChangeListeners == null) {
            return;
        }
        L("dispatchAllOnLoginChanged mAccountChangeListeners.size:%s---->", this.accountChangeListeners.size());
        for (AccountChangeListener listener : (ArrayList<AccountChangeListener>) this.accountChangeListeners) {
            // Each listener is wrapped separately, so an exception from one is printed and the
            // remaining listeners are still notified.
            try {
                listener.onAccountChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        L("release---->");
        if (accountChangeListeners != null) {
            accountChangeListeners.clear();

        }
        // There is no way to re-create the list, so after this call `addAccountChangeListener` is
        // silently ignored for the rest of the object's life.
        accountChangeListeners = null;
    }

    @Override
    public void removeAccountChangeListener(@Nullable final AccountChangeListener listener) {
        L("removeAccountChangeListener listener:%s---->", listener);
        if (listener != null && accountChangeListeners != null) {
            accountChangeListeners.remove(listener);
        }
    }
}
