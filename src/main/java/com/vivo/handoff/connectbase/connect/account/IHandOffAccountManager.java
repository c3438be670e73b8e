/*
 * Contract for registering and removing account-change listeners and for releasing them, with a
 * no-argument callback fired on account updates.
 */
package com.vivo.handoff.connectbase.connect.account;

import androidx.annotation.Nullable;

public interface IHandOffAccountManager {
    void addAccountChangeListener(@Nullable AccountChangeListener listener);
    void removeAccountChangeListener(@Nullable AccountChangeListener listener);

    void release();

    public interface AccountChangeListener {
        void onAccountChanged();
    }
}
