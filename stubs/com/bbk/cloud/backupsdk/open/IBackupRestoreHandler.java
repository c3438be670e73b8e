package com.bbk.cloud.backupsdk.open;

import com.bbk.cloud.backupsdk.commondatabean.data.AttachmentInfo;
import com.bbk.cloud.backupsdk.commondatabean.data.DataSummaryInfo;

import java.io.IOException;
import java.util.List;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): the app's side of a backup and a restore, driven by BBKCloudBackupSDK. */
public interface IBackupRestoreHandler {
    int onBackup(int moduleId, byte[] buffer) throws IOException;

    void onDataWriteAfterRestore(int moduleId, ResultCallBack callBack);

    void onGetConfigForBackup(BackupConfigCallback callback);

    void onGetConfigForRestore(int moduleId, DataSummaryInfo info, RestoreConfigCallback callback);

    void onGetDownloadAttachmentInRestore(int moduleId, List<AttachmentInfo> list, RestoreAttachmentInfoCallback callback);

    void onGetSummaryForBackup(int moduleId, BackupDataSummaryCallback callback);

    void onGetUploadAttachmentInBackup(int moduleId, BackupAttachmentInfoCallback callback);

    void onInitBackup(int moduleId, ResultCallBack callBack);

    void onInitRestore(int moduleId, ResultCallBack callBack);

    void onRestore(int moduleId, byte[] buffer, int off, int len) throws IOException;
}
