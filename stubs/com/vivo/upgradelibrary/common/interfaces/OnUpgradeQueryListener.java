package com.vivo.upgradelibrary.common.interfaces;

import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

/** Stand-in for the maker's upgrade library: receives the answer to an update query. */
public interface OnUpgradeQueryListener {
    void onUpgradeQueryResult(AppUpdateInfo appUpdateInfo);
}
