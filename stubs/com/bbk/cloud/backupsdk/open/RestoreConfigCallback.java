package com.bbk.cloud.backupsdk.open;

import com.bbk.cloud.backupsdk.commondatabean.config.SubModuleRestoreConfig;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): whether a sub-module can restore a given backup. */
public interface RestoreConfigCallback {
    void onConfigFinish(SubModuleRestoreConfig config);
}
