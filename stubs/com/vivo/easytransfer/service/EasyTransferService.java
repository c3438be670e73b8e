package com.vivo.easytransfer.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.vivo.easytransfer.chunk.DataBackupRestore;
import com.vivo.easytransfer.chunk.ProgressCallBack;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone-clone SDK's service, which the maker's phone-clone app (not to be had
 * here) binds on the old and on the new phone. On create it makes the app's DataBackupRestore, the
 * class that the service's manifest meta-data {@link #META_DATA_BACKUP_RESTORE} names. Its binder
 * serves the phone-clone app's calls in this process: a session begun, device info and
 * compatibility (getInfo, setInfo), backup (the app generates its data, which is then read out in chunks) and restore (the
 * data is written in in chunks, then the app restores it). A run plays the phone-clone app: backup
 * on one phone's data, restore on the other.
 */
public class EasyTransferService extends Service {
    private static final String TAG = "EasyTransferService";
    public static final String META_DATA_BACKUP_RESTORE = "com.vivo.easytransfer.DataBackupRestore";

    /** The modes given to onInit: each step is opened with one and ended by onClose. */
    public static final int MODE_BACKUP = 0;
    public static final int MODE_RESTORE = 1;
    /** The backup's data has been read out: the app may drop it. */
    public static final int MODE_BACKUP_END = 2;
    public static final int MODE_RESTORE_END = 3;
    public static final int MODE_READ = 4;
    public static final int MODE_WRITE = 5;

    /** restore's result when the app gave no onFinish in time (the phone-clone app would wait on). */
    public static final int NOT_FINISHED = Integer.MIN_VALUE;
    private static final long FINISH_WAIT_MS = 5000L;
    private static final int CHUNK_SIZE = 1024;

    private DataBackupRestore dataBackupRestore;
    private final IBinder binder = new TransferBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ServiceInfo info = getPackageManager().getServiceInfo(
                    new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString(META_DATA_BACKUP_RESTORE);
            dataBackupRestore = (DataBackupRestore) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "no DataBackupRestore declared for " + getClass().getName(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The phone-clone app's calls (an in-process binder). */
    public class TransferBinder extends Binder {
        /**
         * Opens the phone-clone app's session on this phone before the device info is exchanged:
         * MODE_BACKUP on the old phone, MODE_RESTORE on the new one.
         */
        public boolean begin(int mode) {
            return dataBackupRestore != null && dataBackupRestore.onInit(EasyTransferService.this, mode);
        }

        public String getInfo(int key) {
            return dataBackupRestore == null ? null : dataBackupRestore.getInfo(key);
        }

        public boolean setInfo(int key, String info) {
            return dataBackupRestore != null && dataBackupRestore.setInfo(key, info);
        }

        /** Backs the app's data up and reads it out; null when a step fails. */
        public byte[] backup(ProgressCallBack callBack) {
            DataBackupRestore handler = dataBackupRestore;
            if (handler == null || !handler.onInit(EasyTransferService.this, MODE_BACKUP)) {
                return null;
            }
            int code = runToFinish(handler::onBackup, callBack);
            handler.onClose();
            if (code != 0 || !handler.onInit(EasyTransferService.this, MODE_READ)) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];
            for (int read = handler.onRead(buffer); read > 0; read = handler.onRead(buffer)) {
                out.write(buffer, 0, read);
            }
            handler.onReadFinish(0);
            handler.onClose();
            if (handler.onInit(EasyTransferService.this, MODE_BACKUP_END)) {
                handler.onClose();
            }
            return out.toByteArray();
        }

        /** Writes data into the app and has it restored; the code of its onFinish. */
        public int restore(byte[] data, ProgressCallBack callBack) {
            DataBackupRestore handler = dataBackupRestore;
            if (handler == null || !handler.onInit(EasyTransferService.this, MODE_WRITE)) {
                return -1;
            }
            for (int off = 0; off < data.length; off += CHUNK_SIZE) {
                handler.onWrite(data, off, Math.min(CHUNK_SIZE, data.length - off));
            }
            handler.onWriteFinish(0);
            handler.onClose();
            if (!handler.onInit(EasyTransferService.this, MODE_RESTORE)) {
                return -1;
            }
            int code = runToFinish(handler::onRestore, callBack);
            handler.onClose();
            if (handler.onInit(EasyTransferService.this, MODE_RESTORE_END)) {
                handler.onClose();
            }
            return code;
        }
    }

    private interface Step {
        boolean run(ProgressCallBack callBack);
    }

    /**
     * Runs a step with a callback that hands everything on to the caller's, and waits for its
     * onFinish: its code, -1 when the step refuses to start, NOT_FINISHED when none comes.
     */
    private static int runToFinish(Step step, ProgressCallBack callBack) {
        CountDownLatch finished = new CountDownLatch(1);
        int[] result = {NOT_FINISHED};
        boolean started = step.run(new ProgressCallBack() {
            @Override
            public void onStart(int code) {
                callBack.onStart(code);
            }

            @Override
            public void onProgressCount(long max, long count) {
                callBack.onProgressCount(max, count);
            }

            @Override
            public void onProgressSize(long max, long size) {
                callBack.onProgressSize(max, size);
            }

            @Override
            public void onFinish(int code) {
                result[0] = code;
                finished.countDown();
                callBack.onFinish(code);
            }
        });
        if (!started) {
            return -1;
        }
        try {
            finished.await(FINISH_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
