package com.bbk.cloud.backupsdk.open;

import com.bbk.cloud.backupsdk.commondatabean.config.SubModuleBackupConfig;

import java.util.List;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): the sub-modules an app backs up. */
public interface BackupConfigCallback {
    void onConfigFinish(List<SubModuleBackupConfig> configs);
}
