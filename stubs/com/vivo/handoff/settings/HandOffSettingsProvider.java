package com.vivo.handoff.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the hand-off settings provider of the phone's hand-off service (another app,
 * authority com.vivo.handoff.settings). It keeps one row per switch, handoff_setting/<key> or
 * handoff_app_setting/<id>, with the column enable; the values key_connect_base_permission and
 * key_parent_enable of a row are handed back as the cursor's extras, as the real provider does.
 * insert and update store a row and notify the observers of its URI.
 */
public class HandOffSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.vivo.handoff.settings";
    public static final String COLUMN_ENABLE = "enable";
    public static final String EXTRA_CONNECT_BASE_PERMISSION = "key_connect_base_permission";
    public static final String EXTRA_PARENT_ENABLE = "key_parent_enable";

    private final Map<String, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ENABLE});
        ContentValues row = rows.get(uri.getPath());
        if (row != null) {
            Integer enable = row.getAsInteger(COLUMN_ENABLE);
            cursor.addRow(new Object[]{enable == null ? 0 : enable});
            Bundle extras = new Bundle();
            for (String key : new String[]{EXTRA_CONNECT_BASE_PERMISSION, EXTRA_PARENT_ENABLE}) {
                if (row.containsKey(key)) {
                    extras.putBoolean(key, Boolean.TRUE.equals(row.getAsBoolean(key)));
                }
            }
            cursor.setExtras(extras);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues removed;
        synchronized (this) {
            removed = rows.remove(uri.getPath());
        }
        if (removed == null) {
            return 0;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        synchronized (this) {
            ContentValues row = rows.get(uri.getPath());
            if (row == null) {
                row = new ContentValues();
                rows.put(uri.getPath(), row);
            }
            row.putAll(values);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }
}
