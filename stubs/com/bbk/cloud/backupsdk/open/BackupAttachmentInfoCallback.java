package com.bbk.cloud.backupsdk.open;

import com.bbk.cloud.backupsdk.commondatabean.data.AttachmentInfo;

import java.util.List;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): the attachment files a sub-module uploads with its backup. */
public interface BackupAttachmentInfoCallback {
    void onAttachmentFinish(List<AttachmentInfo> attachments);
}
