/*
 * Exposes five tables of an SQLCipher-encrypted database (detail, sort, show, ohter_app, mystery)
 * through a content provider. It also answers call() requests that read or set flags and a counter
 * kept in WidgetPrefs. A static UriMatcher maps each table path under one authority to a code from
 * 0 to 4, and insert, query, update and delete switch on that code to pick the table. The database
 * helper is fetched once in onCreate, and every operation opens the database through it with the
 * same passphrase argument. URIs that match no path give null from insert and query, and 0 from
 * update and delete.
 */
package com.vivo.videowidgetmix.provider;

import app.common.WidgetPrefs;
import app.common.VideoWidgetLog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.videowidgetmix.VideoMixApplication;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import app.videowidget.VideoDbHelper;

public class VideoDatabaseProvider extends ContentProvider {
    /**
     * NO_MATCH makes match() return -1 for any URI not added below, which lands in the
     * fall-through branch of each operation.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private VideoDbHelper databaseHelper;

    static {
        // Codes 0 to 4 are the values the operations switch on, so a URI ending in /sort maps to
        // 1. Only the bare table path is registered, so a URI with an id appended, such as
        // .../sort/5, matches nothing.
        URI_MATCHER.addURI("com.vivo.videowidgetmix.provider", "detail", 0);
        URI_MATCHER.addURI("com.vivo.videowidgetmix.provider", "sort", 1);
        URI_MATCHER.addURI("com.vivo.videowidgetmix.provider", "show", 2);
        URI_MATCHER.addURI("com.vivo.videowidgetmix.provider", "ohter_app", 3);
        URI_MATCHER.addURI("com.vivo.videowidgetmix.provider", "mystery", 4);
    }

    @Override
    public boolean onCreate() {
        // onCreate runs before the other provider methods, so databaseHelper is set for every
        // later call. Returning true reports a successful start.
        this.databaseHelper = VideoDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        VideoWidgetLog.logDebug("VideoDatabaseProvider", "call: method = " + method);
        if (TextUtils.equals(method, "getAgreePermission")) {
            boolean agree = WidgetPrefs.isPermissionStatementAgreed(getContext());
            Bundle result = new Bundle();
            result.putBoolean("is_Permission_agree", agree);
            return result;
        } else if (TextUtils.equals(method, "setAgreePermission")) {
            WidgetPrefs.setPermissionStatementAgreed(getContext());
            // Runs on every setAgreePermission call, after the agreed flag has been written.
            VideoMixApplication.getInstance().initTracker();
        } else if (TextUtils.equals(method, "getPermissionShowed")) {
            boolean shown = WidgetPrefs.isPermissionStatementShown(getContext());
            Bundle result = new Bundle();
            result.putBoolean("is_Permission_showed", shown);
            return result;
        } else if (TextUtils.equals(method, "setPermissionShowed")) {
            WidgetPrefs.setPermissionStatementShown(getContext());
        } else if (TextUtils.equals(method, "getGuideScrollShowed")) {
            boolean shown = WidgetPrefs.isGuideScrollAnimShown(getContext());
            Bundle result = new Bundle();
            result.putBoolean("is_Guide_Scroll_showed", shown);
            return result;
        } else if (TextUtils.equals(method, "setGuideScrollShowed")) {
            WidgetPrefs.setGuideScrollAnimShown(getContext());
        } else if (TextUtils.equals(method, "getMysteryExtractCount")) {
            long count = WidgetPrefs.getMysteryExtractCount(getContext());
            Bundle result = new Bundle();
            result.putLong("mystery_Extract_Count", count);
            return result;
        } else if (TextUtils.equals(method, "setMysteryExtractCountExpend")) {
            // Unlike the getter, this returns no Bundle, so the new count must be read back with
            // getMysteryExtractCount.
            WidgetPrefs.decrementMysteryExtractCount(getContext());
        }
        return super.call(authority, method, arg, extras);
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        VideoWidgetLog.logDebug("VideoDatabaseProvider", "insert: uri = " + uri);
        // Every operation in this provider opens the database with the same passphrase argument
        // through the shared helper.
        SQLiteDatabase sQLiteDatabase = this.databaseHelper.getWritableDatabase("videoPwd");
        long _id = 0;
        Uri insertUri = null;
        switch (URI_MATCHER.match(uri)) {
            case 0:
                _id = sQLiteDatabase.insert("detail", null, contentValues);
                // The new row id is appended to the table path, so row id 7 gives .../detail/7.
                // insert returns -1 on error, and the URI then ends in /-1.
                insertUri = Uri.parse("content://com.vivo.videowidgetmix.provider/detail/" + _id);
                break;
            case 1:
                _id = sQLiteDatabase.insert("sort", null, contentValues);
                insertUri = Uri.parse("content://com.vivo.videowidgetmix.provider/sort/" + _id);
                break;
            case 2:
                _id = sQLiteDatabase.insert("show", null, contentValues);
                insertUri = Uri.parse("content://com.vivo.videowidgetmix.provider/show/" + _id);
                break;
            case 3:
                long rowId = sQLiteDatabase.insert("ohter_app", null, contentValues);
                insertUri = Uri.parse("content://com.vivo.videowidgetmix.provider/ohter_app/" + rowId);
                break;
            case 4:
                // conflict algorithm 4 (CONFLICT_IGNORE) keeps an existing row of the same title
                _id = sQLiteDatabase.insertWithOnConflict("mystery", null, contentValues, 4);
                insertUri = Uri.parse("content://com.vivo.videowidgetmix.provider/mystery/" + _id);
                break;
        }
        // insertUri is still null here when the URI matched none of the five paths.
        return insertUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sQLiteDatabase = this.databaseHelper.getReadableDatabase("videoPwd");
        int match = URI_MATCHER.match(uri);
        // The nested conditional tests the codes in order: 0 queries detail, 1 sort, 2 show, 3
        // ohter_app and 4 mystery, and any other code returns null. groupBy and having are passed
        // as null, and the caller owns and must close the returned Cursor.
        return match != 0 ? match != 1 ? match != 2 ? match != 3 ? match != 4 ? null : sQLiteDatabase.query("mystery", projection, selection, selectionArgs, null, null, sortOrder) : sQLiteDatabase.query("ohter_app", projection, selection, selectionArgs, null, null, sortOrder) : sQLiteDatabase.query("show", projection, selection, selectionArgs, null, null, sortOrder) : sQLiteDatabase.query("sort", projection, selection, selectionArgs, null, null, sortOrder) : sQLiteDatabase.query("detail", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase sQLiteDatabase = this.databaseHelper.getWritableDatabase("videoPwd");
        int match = URI_MATCHER.match(uri);
        // Only ohter_app (3) and mystery (4) can be updated. Detail, sort and show URIs return 0
        // rows changed, the same as an unmatched URI.
        if (match == 3) {
            return sQLiteDatabase.update("ohter_app", contentValues, selection, selectionArgs);
        }
        if (match != 4) {
            return 0;
        }
        return sQLiteDatabase.update("mystery", contentValues, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sQLiteDatabase = this.databaseHelper.getWritableDatabase("videoPwd");
        int match = URI_MATCHER.match(uri);
        // Uses the same code order as query. Unlike update, all five tables accept deletes, and a
        // null selection removes every row of the matched table.
        return match != 0 ? match != 1 ? match != 2 ? match != 3 ? match != 4 ? 0 : sQLiteDatabase.delete("mystery", selection, selectionArgs) : sQLiteDatabase.delete("ohter_app", selection, selectionArgs) : sQLiteDatabase.delete("show", selection, selectionArgs) : sQLiteDatabase.delete("sort", selection, selectionArgs) : sQLiteDatabase.delete("detail", selection, selectionArgs);
    }

}
