/*
 * Hears the current account list and login state when the accounts change.
 */
package com.vivo.connect;

import java.util.List;

public interface AccountsUpdateCallback {

    void onAccountsUpdated(List<String> accounts, boolean isLogin);
}
