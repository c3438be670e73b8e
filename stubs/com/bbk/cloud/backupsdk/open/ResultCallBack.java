package com.bbk.cloud.backupsdk.open;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): a step's result, 1 for success. */
public interface ResultCallBack {
    void onFinish(int result);
}
