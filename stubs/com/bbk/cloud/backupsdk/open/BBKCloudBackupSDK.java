package com.bbk.cloud.backupsdk.open;

import android.util.Log;

import com.bbk.cloud.backupsdk.commondatabean.config.SubModuleBackupConfig;
import com.bbk.cloud.backupsdk.commondatabean.config.SubModuleRestoreConfig;
import com.bbk.cloud.backupsdk.commondatabean.data.DataCompatInfo;
import com.bbk.cloud.backupsdk.commondatabean.data.DataSummaryInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's cloud-backup SDK (its cloud service can't be had). It keeps the handler
 * the app registers; backup(file) drives it as the cloud client does (config, summary, init, data
 * chunks) and writes each sub-module's data with its format version into a local file instead of
 * the cloud; restore(file) reads that file back through the handler (restore config, init, data
 * chunks, write-after-restore). A step whose callback does not answer 1 fails the run, as a
 * timeout does in the SDK.
 */
public final class BBKCloudBackupSDK {
    private static final String TAG = "CloudBackupSDK";
    private static final BBKCloudBackupSDK INSTANCE = new BBKCloudBackupSDK();
    private volatile IBackupRestoreHandler handler;

    private BBKCloudBackupSDK() {
    }

    public static BBKCloudBackupSDK getInstance() {
        return INSTANCE;
    }

    public void registerDataHandler(IBackupRestoreHandler handler) {
        this.handler = handler;
    }

    /** Backs up every sub-module the handler declares into file; true when each one finished. */
    public boolean backup(File file) throws IOException {
        IBackupRestoreHandler h = handler;
        if (h == null) {
            return false;
        }
        List<SubModuleBackupConfig> configs = new ArrayList<>();
        h.onGetConfigForBackup(configs::addAll);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(configs.size());
        for (SubModuleBackupConfig config : configs) {
            int id = config.getModuleId();
            DataSummaryInfo[] summary = new DataSummaryInfo[1];
            h.onGetSummaryForBackup(id, info -> summary[0] = info);
            if (config.getSupportCode() != 1 || summary[0] == null || result(r -> h.onInitBackup(id, r)) != 1) {
                Log.w(TAG, "backup of module " + id + " failed");
                return false;
            }
            h.onGetUploadAttachmentInBackup(id, list -> { });
            ByteArrayOutputStream module = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read = h.onBackup(id, buffer); read > 0; read = h.onBackup(id, buffer)) {
                module.write(buffer, 0, read);
            }
            data.writeInt(id);
            data.writeUTF(config.getBizTag() == null ? "" : config.getBizTag());
            data.writeInt(summary[0].getDataCompatInfo().getMinRsvVerWhenRestore());
            data.writeInt(summary[0].getDataCount());
            data.writeInt(module.size());
            module.writeTo(data);
        }
        data.flush();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return true;
    }

    /** Restores each sub-module that file holds; true when each one was written back. */
    public boolean restore(File file) throws IOException {
        IBackupRestoreHandler h = handler;
        if (h == null) {
            return false;
        }
        try (DataInputStream data = new DataInputStream(new FileInputStream(file))) {
            int count = data.readInt();
            for (int i = 0; i < count; i++) {
                int id = data.readInt();
                data.readUTF();
                int resolveVersion = data.readInt();
                int dataCount = data.readInt();
                byte[] bytes = new byte[data.readInt()];
                data.readFully(bytes);
                DataSummaryInfo summary = new DataSummaryInfo.Builder().setModuleId(id).setDataCount(dataCount)
                        .setDataSize(bytes.length)
                        .setDataCompatInfo(new DataCompatInfo.Builder().setResolveVersion(resolveVersion).build()).build();
                SubModuleRestoreConfig[] config = new SubModuleRestoreConfig[1];
                h.onGetConfigForRestore(id, summary, c -> config[0] = c);
                if (config[0] == null || config[0].getSupportCode() != 1 || result(r -> h.onInitRestore(id, r)) != 1) {
                    Log.w(TAG, "restore of module " + id + " refused");
                    return false;
                }
                for (int off = 0; off < bytes.length; off += 1024) {
                    h.onRestore(id, bytes, off, Math.min(1024, bytes.length - off));
                }
                if (result(r -> h.onDataWriteAfterRestore(id, r)) != 1) {
                    Log.w(TAG, "restore of module " + id + " failed");
                    return false;
                }
            }
        }
        return true;
    }

    private interface Step {
        void run(ResultCallBack callBack);
    }

    /** The result a step hands its callback; 0 when it gives none. */
    private static int result(Step step) {
        int[] result = new int[1];
        step.run(r -> result[0] = r);
        return result[0];
    }
}
