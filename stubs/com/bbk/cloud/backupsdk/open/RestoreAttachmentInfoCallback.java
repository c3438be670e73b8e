package com.bbk.cloud.backupsdk.open;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): the attachments a sub-module downloads on restore (none here). */
public interface RestoreAttachmentInfoCallback {
}
