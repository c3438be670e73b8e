/*
 * Gives one shared SQLCipher open helper for encrypted_video.db at schema version 2. The first
 * getInstance call runs the legacy migration before building the helper, so the old data is
 * already copied when the file is first opened. onCreate makes the detail, sort, show, ohter_app
 * and mystery tables, and onUpgrade drops only detail and runs creation again.
 */
package app.videowidget;

import app.common.VideoWidgetLog;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class VideoDbHelper extends SQLiteOpenHelper {

    private static final Object LOCK = new Object();
    /**
     * Volatile so the unlocked read in getInstance sees a fully built helper.
     */
    private static volatile VideoDbHelper instance = null;

    // 构造方法：初始化
    private VideoDbHelper(Context context) {
        // A file at a lower version makes the base helper call onUpgrade on open.
        super(context, "encrypted_video.db", null, 2);
    }

    /**
     * 创建表
     */
    private void createTables(SQLiteDatabase db) {
        // detail has no key, so duplicate rows are allowed; sort, show and ohter_app reject a
        // second row with the same cp_id or widget_id, and mystery rejects a repeated video_title.
        db.execSQL("CREATE TABLE IF NOT EXISTS detail (_id INTEGER,cp_id INTEGER DEFAULT -1,item_type INTEGER DEFAULT -1,video_url TEXT DEFAULT '',video_web_url TEXT DEFAULT '',icon_url TEXT DEFAULT '' ,cover_url TEXT DEFAULT '',video_title TEXT DEFAULT '',video_sub_title TEXT DEFAULT '',jump_param TEXT DEFAULT '',jump_list_param TEXT DEFAULT '',expire_time INTEGER DEFAULT -2,disappear_time INTEGER DEFAULT -1,update_time INTEGER DEFAULT -1,from_cp INTEGER DEFAULT -1);");
        db.execSQL("CREATE TABLE IF NOT EXISTS sort (_id INTEGER,cp_id INTEGER PRIMARY KEY,sort INTEGER DEFAULT -1);");
        db.execSQL("CREATE TABLE IF NOT EXISTS show (_id INTEGER,widget_id INTEGER PRIMARY KEY,cp_id INTEGER DEFAULT -1,item_type INTEGER DEFAULT -1);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ohter_app (_id INTEGER,cp_id INTEGER PRIMARY KEY,package_name TEXT DEFAULT '',app_name TEXT DEFAULT '',icon_url TEXT DEFAULT '',sort INTEGER DEFAULT -1,is_authorized INTEGER DEFAULT 0,is_login INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS mystery (_id INTEGER PRIMARY KEY AUTOINCREMENT,cp_id INTEGER DEFAULT -1,is_showed INTEGER DEFAULT -1,video_url TEXT DEFAULT '',video_web_url TEXT DEFAULT '',icon_url TEXT DEFAULT '' ,cover_url TEXT DEFAULT '',video_title TEXT DEFAULT '',video_sub_title TEXT DEFAULT '',jump_param TEXT DEFAULT '',jump_list_param TEXT DEFAULT '',expire_time INTEGER DEFAULT -2,disappear_time INTEGER DEFAULT -1,update_time INTEGER DEFAULT -1,from_cp INTEGER DEFAULT -1,UNIQUE(video_title));");
    }

    // 获取单例
    public static VideoDbHelper getInstance(Context context) {
        // The outer check skips locking once the helper exists; the inner one stops two waiting
        // threads from both building it.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    // Migrates a legacy video.db before the helper is built.
                    new PreEncryptHelper(context).prepareEncryption();
                    // The application context keeps the singleton from holding a shorter-lived
                    // context.
                    instance = new VideoDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // 创建表时调用
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        VideoWidgetLog.logDebug("VideoDbHelper", "VideoDbHelper onCreate: ");
    }

    // 数据库升级时调用
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF NOT EXISTS skips the other four tables, so going from 1 to 2 empties detail but keeps
        // the rows in sort, show, ohter_app and mystery.
        db.execSQL("drop table if exists detail");
        onCreate(db);
        VideoWidgetLog.logDebug("VideoDbHelper", "VideoDbHelper onUpgrade: oldVersion " + oldVersion + " newVersion " + newVersion);
    }

}
