package com.vivo.vcodeimpl.db.sqlcipher.interf;

import android.content.ContentValues;

import com.vivo.vcodecommon.PCConnUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for the tracker SDK's base record store (the maker's usage tracker, whose code can't be
 * had) (its obfuscated name kept). Its public calls store, read, re-save and mark uploaded (deleted
 * = 1) the records of a module in the module's table, each through the subclass's hook; it keeps
 * each module's row count (d) and marked-row count (e) under the lock c. A record stored with a
 * delay (delay_time after its start_time, which the subclass's read waits for) is handed to the
 * upload hook a(moduleId, false) once it falls due. Each failure is logged and answered with -1 or
 * null.
 */
public abstract class a_2<T, H extends b_2> {
    protected final String a = RuleUtil.genTag(getClass());
    protected final Object c = new Object();
    protected final Map<String, Integer> d = new ConcurrentHashMap<>();
    protected final Map<String, Integer> e = new ConcurrentHashMap<>();
    private H helper;
    private static final ScheduledExecutorService DUE = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "delayed upload");
        thread.setDaemon(true);
        return thread;
    });

    protected abstract void a(int count) throws Exception;

    protected abstract void a(String moduleId, boolean realtime);

    protected abstract void a(String moduleId, int count) throws Exception;

    /** After one insert; code is the new row id, -1 on failure. */
    protected abstract void a(SQLiteDatabase db, T data, int code) throws Exception;

    /** After a batch insert; code is the number of rows stored. */
    protected abstract void a(SQLiteDatabase db, String table, int code, List<T> list) throws Exception;

    protected abstract int a(SQLiteDatabase db, String table, T data) throws Exception;

    protected abstract int b(SQLiteDatabase db, String table, T data) throws Exception;

    protected abstract H b();

    protected abstract List<T> b(SQLiteDatabase db, String table, String moduleId) throws Exception;

    private synchronized H helper() {
        if (helper == null) {
            helper = b();
        }
        return helper;
    }

    private SQLiteDatabase open(String moduleId, String[] table) {
        H h = helper();
        SQLiteDatabase db = h.getWritableDatabase();
        if (db != null) {
            table[0] = h.getTableName(moduleId);
            h.createTable(db, table[0]);
        }
        return db;
    }

    public int insert(String moduleId, T data) {
        String[] table = new String[1];
        try {
            SQLiteDatabase db = open(moduleId, table);
            if (db == null) {
                return -1;
            }
            int before = b(moduleId);
            int code = a(db, table[0], data);
            if (code > 0) {
                d.put(moduleId, before + 1);
            }
            a(db, data, code);
            uploadWhenDue(db, table[0], moduleId, code);
            return code;
        } catch (Exception ex) {
            LogUtil.e(a, "insert error", ex);
            return -1;
        }
    }

    public int insert(String moduleId, List<T> list) {
        String[] table = new String[1];
        try {
            SQLiteDatabase db = open(moduleId, table);
            if (db == null) {
                return -1;
            }
            int before = b(moduleId);
            int stored = 0;
            for (T data : list) {
                int code = a(db, table[0], data);
                if (code > 0) {
                    stored++;
                    uploadWhenDue(db, table[0], moduleId, code);
                }
            }
            d.put(moduleId, before + stored);
            a(db, table[0], stored, list);
            return stored;
        } catch (Exception ex) {
            LogUtil.e(a, "insert list error", ex);
            return -1;
        }
    }

    public List<T> query(String moduleId) {
        String[] table = new String[1];
        try {
            SQLiteDatabase db = open(moduleId, table);
            return db == null ? null : b(db, table[0], moduleId);
        } catch (Exception ex) {
            LogUtil.e(a, "query error", ex);
            return null;
        }
    }

    public int update(String moduleId, T data) {
        String[] table = new String[1];
        try {
            SQLiteDatabase db = open(moduleId, table);
            return db == null ? -1 : b(db, table[0], data);
        } catch (Exception ex) {
            LogUtil.e(a, "update error", ex);
            return -1;
        }
    }

    /** Marks the rows of these ids uploaded (deleted = 1); they stay until trimmed. */
    public int markDeleted(String moduleId, List<Integer> ids) {
        String[] table = new String[1];
        try {
            SQLiteDatabase db = open(moduleId, table);
            if (db == null || ids.isEmpty()) {
                return 0;
            }
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            String in = "(" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
            String[] args = ids.stream().map(String::valueOf).toArray(String[]::new);
            synchronized (c) {
                int marked = db.update(table[0], values, "deleted = 0 and _id in " + in, args);
                e.put(moduleId, a(db, moduleId));
                return marked;
            }
        } catch (Exception ex) {
            LogUtil.e(a, "markDeleted error", ex);
            return -1;
        }
    }

    /** Schedules the upload hook for when the row of this id falls due, if it was stored with a delay. */
    private void uploadWhenDue(SQLiteDatabase db, String table, String moduleId, int id) {
        try (Cursor cursor = db.query(table, new String[]{"start_time + delay_time"}, "_id = ? and delay_time > 0",
                new String[]{String.valueOf(id)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                DUE.schedule(() -> a(moduleId, false), cursor.getLong(0) - System.currentTimeMillis(),
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    /** The module's row count, counted once from the table and then kept in d. */
    protected int b(String moduleId) {
        Integer count = d.get(moduleId);
        if (count == null) {
            count = countRows(moduleId, null);
            d.put(moduleId, count);
        }
        return count;
    }

    /** The module's rows marked uploaded, kept in e. */
    protected int f(String moduleId) {
        Integer count = e.get(moduleId);
        if (count == null) {
            count = countRows(moduleId, "deleted = 1");
            e.put(moduleId, count);
        }
        return count;
    }

    protected int a(SQLiteDatabase db, String moduleId) {
        return (int) count(db, helper().getTableName(moduleId), "deleted = 1");
    }

    private int countRows(String moduleId, String where) {
        String[] table = new String[1];
        SQLiteDatabase db = open(moduleId, table);
        return db == null ? 0 : (int) count(db, table[0], where);
    }

    private static long count(SQLiteDatabase db, String table, String where) {
        Cursor cursor = null;
        try {
            cursor = db.query(table, new String[]{"count(*)"}, where, null, null, null, null);
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            IoUtil.closeQuietly(cursor);
        }
    }

    /** Reports the state of a batch of records to the debugging link. */
    protected void a(List<T> list, int state, String message) {
        int size = list == null ? 0 : list.size();
        PCConnUtil.eventReport(null, state, size + " records" + (message == null ? "" : ", " + message));
    }
}
