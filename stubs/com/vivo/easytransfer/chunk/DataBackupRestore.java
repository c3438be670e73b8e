package com.vivo.easytransfer.chunk;

import android.content.Context;

/**
 * Stand-in for the phone-clone SDK's data handler (the maker's phone-clone app can't be had): the
 * app extends it, and EasyTransferService creates the app's class and drives it. onInit opens a
 * step of the given mode (see EasyTransferService's MODE_ constants), onRead and onWrite stream the
 * data out of and into the app, onClose ends the step.
 */
public abstract class DataBackupRestore {
    public abstract boolean onInit(Context context, int mode);

    public abstract int onRead(byte[] buffer);

    public abstract void onWrite(byte[] bytes, int off, int len);

    public abstract void onClose();

    public abstract boolean onBackup(ProgressCallBack progressCallBack);

    public abstract boolean onRestore(ProgressCallBack progressCallBack);

    public abstract void onReadFinish(int code);

    public abstract void onWriteFinish(int code);

    public abstract boolean setInfo(int key, String info);

    /** The SDK knows no key of its own: null, no info. */
    public String getInfo(int key) {
        return null;
    }
}
