package com.bbk.cloud.backupsdk.open;

import com.bbk.cloud.backupsdk.commondatabean.data.DataSummaryInfo;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): the summary of a sub-module's data before a backup. */
public interface BackupDataSummaryCallback {
    void onDataSummaryFinish(DataSummaryInfo info);
}
