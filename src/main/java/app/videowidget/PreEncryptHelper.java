package app.videowidget;

import app.common.VideoWidgetLog;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Migrates the plain video.db into encrypted_video.db, off the main thread, before the encrypted
 * helper is first opened.
 */
public class PreEncryptHelper {
    private Context context;

    public PreEncryptHelper(Context context) {
        this.context = context;
    }

    /**
     * Static nested class holding only a weak reference, so a pending task does not keep the
     * helper or its context alive.
     */
    private static final class EncryptTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<PreEncryptHelper> wrHelper;

        public EncryptTask(PreEncryptHelper helper) {
            wrHelper = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The helper may already be collected when the task runs; then the export is skipped.
            if (wrHelper == null || wrHelper.get() == null) {
                return null;
            }
            PreEncryptHelper helper = wrHelper.get();
            if (helper == null) {
                return null;
            }
            helper.encryptDatabase();
            return null;
        }
    }

    /**
     * 加密以前的数据库
     */
    private void encryptDatabase() {
        if (context == null) {
            VideoWidgetLog.logError("PreEncryptHelper", "asyncEncryptDb: context null");
            return;
        }
        VideoWidgetLog.logDebug("PreEncryptHelper", "asyncEncryptDb: ");
        try {
            File oldDB = context.getDatabasePath("video.db");
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(oldDB, "", null);
            String newDatabaseName = context.getDatabasePath("encrypted_video.db").getAbsolutePath();
            // sqlcipher_export copies every table of the open database into the attached one, so
            // ATTACH must come before the export and DETACH after it.
            database.rawExecSQL(String.format("ATTACH DATABASE '%s' as encrypted  KEY 'YOUR_DB_KEY';", newDatabaseName));
            database.rawExecSQL("select sqlcipher_export('encrypted')");
            database.rawExecSQL("DETACH DATABASE encrypted");
            database.close();
            // The plain file is deleted only after the export statements succeed; any exception
            // above skips the delete and is only logged.
            oldDB.delete();
        } catch (Exception e) {
            VideoWidgetLog.logError("PreEncryptHelper", "asyncEncryptDb: Exception e = " + e.getMessage());
        }
    }

    /**
     * 判断是否需要加密以前的数据库
     */
    private boolean needsExport() {
        if (context == null) {
            VideoWidgetLog.logError("PreEncryptHelper", "getEncryptState: context null");
            return false;
        }
        boolean result = false;
        try {

            File oldDB = context.getDatabasePath("video.db");
            File newDB = context.getDatabasePath("encrypted_video.db");
            boolean oldDBExists = oldDB.exists();
            boolean newDBExists = newDB.exists();
            // Export is needed only while the old file exists and the encrypted one does not; once
            // encrypted_video.db exists this never returns true.
            if (oldDBExists && !newDBExists) {
                result = true;
            }

        } catch (Exception e) {
            VideoWidgetLog.logError("PreEncryptHelper", "isNeedExportDb: Exception e = " + e.getMessage());
        }
        VideoWidgetLog.logDebug("PreEncryptHelper", "isNeedExportDb: result  = " + result);
        return result;
    }

    /**
     * 执行预加密操作
     */
    public void prepareEncryption() {
        if (context == null) {
            VideoWidgetLog.logError("PreEncryptHelper", "preDo: context null");
            return;
        }
        // The native SQLCipher libraries must be loaded before the background task opens the old
        // database.
        SQLiteDatabase.loadLibs(context.getApplicationContext());

        boolean needEncrypt = needsExport();
        if (needEncrypt) {
            // Runs asynchronously, so this method returns before the export finishes.
            new EncryptTask(this).execute();
        }
    }

}
