/*
 * Keeps file-upload events in per-module tables of an SQLCipher database, behind a lazily created
 * singleton. After a single insert succeeds, and the device is on Wi-Fi and the other checks pass,
 * the insert callback either checks whether enough rows are pending to start an upload or trims
 * the table. Otherwise it trims, and a failed insert is reported through PCConnUtil and
 * EventDropReporter instead. Trimming runs under the inherited lock c. It first removes rows older
 * than 15 days, then the lowest _id rows beyond the configured limit. It then refreshes the
 * inherited maps d and e and reports the removed event ids. Queries return non-deleted rows whose
 * delay has passed, newest first.
 */
package app.file.db;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.entity.FileDbEntity;
import app.report.EventDropReporter;
import app.upload.FileUploadManager;
import app.util.JsonUtil;

import com.vivo.vcodecommon.PCConnUtil;
import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.d_2;
import com.vivo.vcodeimpl.core.k_2;
import com.vivo.vcodeimpl.db.interf.c_2;
import com.vivo.vcodeimpl.db.sqlcipher.interf.a_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import util.CollectionUtils;

/**
 * @Description: 文件埋点数据库操作类
 */
public class FileEventDao extends a_2<FileDbEntity, FileEventDbHelper> implements c_2<FileDbEntity> {

    /**
     * The single instance is built the first time getInstance loads SingletonHolder, through the
     * JVM's class initialization.
     */
    protected FileEventDao() {
    }


    public static FileEventDao getInstance() {
        return FileEventDao.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final FileEventDao INSTANCE = new FileEventDao();
    }

    @Override
    protected void a(int count) throws Exception {
    }

    /**
     * Passes the realtime flag straight on to FileUploadManager.
     */
    @Override
    protected void a(String moduleId, boolean realtime) {
        FileUploadManager.getInstance().uploadFiles(moduleId, realtime);
    }

    @Override
    public void a(@NonNull String moduleId) {
    }

    @Override
    public void c(String moduleId) {

    }

    @Override
    protected void a(@NonNull String moduleId, int count) throws Exception {
    }


    /**
     * code is the result of the single-row insert. A positive code reports status 1 for the row's
     * rid. Zero or less logs the failure, reports status 4 and records a drop with reason 3 for
     * the event.
     */
    @Override
    protected void a(@NonNull SQLiteDatabase db, @NonNull FileDbEntity data, int code) throws Exception {
        if (code > 0) {
            int te = 1;
            PCConnUtil.eventReport(data.getRid(), te, null);

            // All five checks must hold before an upload is considered, and any failing check
            // sends the row to trimming. A missing module config in this branch returns without
            // either trimming or uploading.
            if (NetworkUtils.isWifi() && d_2.a() && !k_2.b().e() && k_2.b().f() && k_2.b().g()) {
                // 直接判断一下是否需要上报，不够的话不删除数据
                ModuleConfig config = com.vivo.vcodeimpl.config.b_2.c().e(data.getModuleId());
                if (config == null) {
                    return;
                }
                ModuleConfig.EventConfig eventConfig = config.a(data.getEventId());
                if (eventConfig == null) {
                    deleteExpiredData(db, data);
                    return;
                }
                // A positive o() in the event config sends the row to trimming instead of the
                // upload check.
                if (eventConfig.o() > 0) {
                    deleteExpiredData(db, data);
                    return;
                }
                uploadIfNeeded(data.getModuleId());
            } else {
                deleteExpiredData(db, data);
            }
        } else {
            LogUtil.e(a, "insert file error!!!");
            PCConnUtil.eventReport(data.getRid(), 4, "insert error");
            EventDropReporter.getInstance().reportFailedEvent(data.getModuleId(), 3, data.getEventId());
        }
    }

    /**
     * Does nothing unless the module's row count, from b(moduleId), has reached config.b().j().
     * For example, with j() at 1000 and a count of 999, it returns at once.
     */
    private void deleteExpiredData(SQLiteDatabase db, FileDbEntity data) {
        ModuleConfig config = com.vivo.vcodeimpl.config.b_2.c().e(data.getModuleId());
        if (config == null) {
            LogUtil.e(a, "may delete file data error, config is null");
            return;
        }
        Cursor cursor = null;
        String[] expireIds = null;
        try {
            synchronized (c) {
                String moduleId = data.getModuleId();
                int count = b(moduleId);
                if (count < config.b().j()) {
                    return;
                }
                String tableName = b().getTableName(moduleId);
                // 删除过期数据
                long maxExpireTime = System.currentTimeMillis() - 15 * 24 * 60 * 60 * 1000L;
                // Rows with te equal to 1 are never removed by the age rule, only by the overflow
                // rule below.
                String selection = "start_time <= ? and te <> 1";
                // The ids are read before the delete with the same selection and arguments, so
                // they match the rows removed. Once the rows are deleted, their ids can no longer
                // be read.
                cursor = db.query(tableName, new String[]{"event_id"}, selection,
                        new String[]{String.valueOf(maxExpireTime)}, null, null, null);
                expireIds = getEventIds(cursor);
                int c = db.delete(tableName, selection, new String[]{String.valueOf(maxExpireTime)});
                if (c > 0) {
                    count -= c;
                    LogUtil.d(a, "del expire count = " + c + ", curCount = " + count);
                } else {
                    // When no row was deleted, the ids are discarded so the ids the query returned
                    // are not reported.
                    expireIds = null;
                }
                if (count >= config.b().j()) {
                    // 仍超出上限时，按 _id 删除最早的数据，并多删上限的 10%
                    int delCount = count - config.b().j() + (int) (config.b().j() * 0.1);
                    String whereClause = "_id in (select _id from " + tableName + " order by _id limit "
                            + delCount + ")";
                    // The first cursor is closed before the variable is reused, because finally
                    // closes only the last cursor.
                    IoUtil.closeQuietly(cursor);
                    cursor = db.query(tableName, new String[]{"event_id"}, whereClause, null, null, null, null);
                    String[] delIds = getEventIds(cursor);
                    int delCounts = db.delete(tableName, whereClause, null);
                    if (delCounts > 0) {
                        // The ids reported from both passes are combined.
                        expireIds = CollectionUtils.mergeArrays(expireIds, delIds);
                        count -= delCounts;
                        LogUtil.d(a, "delCount = " + delCounts + ", curCount = " + count);
                    }
                }
                // The counters are written back while c is still held, so they match the table
                // after both deletes.
                d.put(moduleId, count);
                e.put(moduleId, a(db, moduleId));
            }

            // Runs outside the lock, and expireIds may be null when nothing was removed.
            EventDropReporter.getInstance().reportDeletedEvents(data.getModuleId(), 0, expireIds);
        } catch (Exception e) {
            // Errors are logged and swallowed, so a failed trim never reaches the insert callback.
            // The cursor is still closed.
            LogUtil.e(a, "maybeDeleteExpireData error " + e.getMessage());
        } finally {
            IoUtil.closeQuietly(cursor);
        }
    }

    /**
     * Returns null for a null cursor. The array is sized to the row count, but empty ids are
     * skipped, so the unused slots stay null at the end. For example, with rows "a", "" and "c",
     * the result is ["a", "c", null].
     */
    private String[] getEventIds(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        String[] eventIds = new String[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            if (cursor.getColumnCount() > 0) {
                String id = cursor.getString(cursor.getColumnIndex("event_id"));
                if (!TextUtils.isEmpty(id)) {
                    eventIds[index] = id;
                    index++;
                }
            }
        }
        return eventIds;
    }


    /**
     * Changes only file_retry on the rows whose file_id matches, and returns the number of rows
     * updated.
     */
    @Override
    protected int b(@NonNull SQLiteDatabase db, @NonNull String tableName, @NonNull FileDbEntity data) throws Exception {
        ContentValues values = new ContentValues();
        values.put("file_retry", data.getFileRetry());
        String whereClause = "file_id = ? ";
        return db.update(tableName, values, whereClause, new String[] { data.getFileId() });
    }

    /**
     * Creates a new helper on each call.
     */
    @Override
    protected FileEventDbHelper b() {
        return new FileEventDbHelper();
    }

    /**
     * Selects rows that are not deleted and whose |now - start_time| is at least delay_time,
     * newest first. The limit is A() when the config exists and A() is 100 or more, and 100
     * otherwise. For example, an A() of 50 gives 100 and an A() of 300 gives 300. When no row
     * matches, it returns null rather than an empty list.
     */
    @Override
    protected List<FileDbEntity> b(@NonNull SQLiteDatabase db, @NonNull String tableName,
                                               @NonNull String moduleId) throws Exception {
        Cursor cursor = null;
        try {
            List<FileDbEntity> dataList = null;
            ModuleConfig config = com.vivo.vcodeimpl.config.b_2.c().e(moduleId);
            cursor = db.query(tableName, null, "deleted =? and abs ( ? - start_time ) >= delay_time",
                    new String[] { String.valueOf(0),
                            String.valueOf(System.currentTimeMillis()) }, null, null,
                    "start_time desc",
                    String.valueOf(config!= null && 100 <= config.b().A()? config.b().A() :100));
            if (cursor != null && cursor.moveToFirst()) {
                LogUtil.d(a, "query FileDbEntity, cursor.count = " + cursor.getCount());
                dataList = new ArrayList<>();
                do {
                    FileDbEntity fileDbEntity = new FileDbEntity();
                    fileDbEntity.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    fileDbEntity.setModuleId(moduleId);
                    fileDbEntity.setRid(cursor.getString(cursor.getColumnIndex("rid")));
                    fileDbEntity.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
                    fileDbEntity.setEventTime(cursor.getLong(cursor.getColumnIndex("start_time")));
                    fileDbEntity.setFileRetry(cursor.getInt(cursor.getColumnIndex("file_retry")));
                    fileDbEntity.setFileId(cursor.getString(cursor.getColumnIndex("file_id")));
                    fileDbEntity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    fileDbEntity.setDelayTime(cursor.getInt(cursor.getColumnIndex("delay_time")));
                    // The params column holds the JSON written at insert time, or an empty string.
                    fileDbEntity.setParams(JsonUtil.toMap(cursor.getString(cursor.getColumnIndex("params"))));
                    dataList.add(fileDbEntity);
                } while (cursor.moveToNext());
            }
            return dataList;
        } finally {
            IoUtil.closeQuietly(cursor);
        }
    }

    @Override
    protected void a(@NonNull SQLiteDatabase db, String tableName, int code, List<FileDbEntity> list) throws Exception {
        // Status 1 is reported only when the code is positive and the list is non-empty. A
        // positive code with an empty list still reports status 4.
        if (code > 0&& !CollectionUtils.isEmpty(list)) {
            a(list, 1, null);
        } else {
            a(list, 4, "insert error");
        }
    }

    /**
     * Writes one row with deleted set to 0 and returns the new row id narrowed to int. SQLite's
     * insert returns -1 on failure.
     */
    @Override
    protected int a(@NonNull SQLiteDatabase db, @NonNull String table, @NonNull FileDbEntity data) throws Exception {
        ContentValues values = new ContentValues();
        values.put("event_id", data.getEventId());
        values.put("start_time", data.getEventTime());
        values.put("file_id", data.getFileId());
        values.put("file_retry", data.getFileRetry());
        values.put("url", data.getUrl());
        values.put("delay_time", data.getDelayTime());
        values.put("rid", data.getRid());
        Map<String, String> params = data.getParams();
        // Null or empty params are stored as an empty string, not as NULL.
        if (params != null && !params.isEmpty()) {
            values.put("params", JsonUtil.toJson(data.getParams()).toString());
        } else {
            values.put("params", "");
        }
        values.put("deleted", 0);
        return (int) db.insert(table, null, values);
    }

    protected void uploadIfNeeded(String moduleId) {
        ModuleConfig config = com.vivo.vcodeimpl.config.b_2.c().e(moduleId);
        if (config == null) {
            LogUtil.e(a, "may upload file data error, config is null");
            return;
        }
        // A non-realtime upload starts once b(moduleId) - f(moduleId) reaches config.b().A(). For
        // example, with A() at 100, b at 130 and f at 40, the difference is 90, so nothing is
        // uploaded.
        int pendingCount = b(moduleId) - f(moduleId);
        if (pendingCount < config.b().A()) {
            return;
        }
        LogUtil.d(a, "trigger upload data");
        FileUploadManager.getInstance().uploadFiles(moduleId, false);
    }
}
