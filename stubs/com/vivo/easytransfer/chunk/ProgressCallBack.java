package com.vivo.easytransfer.chunk;

/**
 * Stand-in for the phone-clone SDK's progress callback (the maker's phone-clone app can't be had):
 * the app reports a backup's or restore's start, its progress by items and by size, and its end,
 * 0 for success.
 */
public interface ProgressCallBack {
    void onStart(int code);

    void onProgressCount(long max, long count);

    void onProgressSize(long max, long size);

    void onFinish(int code);
}
