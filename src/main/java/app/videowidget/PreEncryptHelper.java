/*
 * Moves the legacy video.db into encrypted_video.db, running only when the old file exists and the
 * new one does not. prepareEncryption loads the SQLCipher native libraries, checks the files
 * through needsExport, and then calls encryptDatabase, which attaches the new file under a key,
 * exports all content into it and deletes the old file. Every step that fails is logged and
 * swallowed, so callers carry on.
 */
package app.videowidget;

import app.common.VideoWidgetLog;

import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Migrates the plain video.db into encrypted_video.db, keyed as the data provider opens it, before
 * the encrypted helper is first opened.
 */
public class PreEncryptHelper {
    /**
     * May be null; every method checks it and returns early.
     */
    private Context context;

    public PreEncryptHelper(Context context) {
        this.context = context;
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
            // Opens the legacy file, creating it if absent.
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(oldDB, "", null);
            String newDatabaseName = context.getDatabasePath("encrypted_video.db").getAbsolutePath();
            // Attaching under the alias encrypted creates the new file with that key;
            // sqlcipher_export copies schema and rows into it, and it is detached before the
            // close.
            database.rawExecSQL(String.format("ATTACH DATABASE '%s' as encrypted  KEY 'videoPwd';", newDatabaseName));
            database.rawExecSQL("select sqlcipher_export('encrypted')");
            database.rawExecSQL("DETACH DATABASE encrypted");
            database.close();
            // Reached only when every statement above succeeded; any exception leaves video.db in
            // place.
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
            // Once encrypted_video.db exists, no export runs again, even if video.db is still
            // there.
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
        // The native SQLCipher libraries must be loaded before the old database is opened.
        SQLiteDatabase.loadLibs(context.getApplicationContext());

        boolean needEncrypt = needsExport();
        if (needEncrypt) {
            // Runs before the helper exists, so no open of encrypted_video.db can come first.
            encryptDatabase();
        }
    }

}
