package com.bbk.cloud.backupsdk.commondatabean.data;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): one attachment file of a backup (none here). */
public class AttachmentInfo {
}
