package com.vivo.abe.unifiedconfig;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's unified-config service provider (another app, authority
 * com.vivo.abe.unifiedconfig.provider): a query of /configs with the selection arguments
 * {module, type, version, identifier} returns the config text a run gave for them, as a blob in
 * column 3, or no row. A run registers it with Robolectric.setupContentProvider.
 */
public class UnifiedConfigProvider extends ContentProvider {
    public static final String AUTHORITY = "com.vivo.abe.unifiedconfig.provider";
    private static final Map<String, String> CONFIGS = new ConcurrentHashMap<>();

    public static void putConfig(String module, String type, String version, String identifier, String text) {
        CONFIGS.put(Arrays.asList(module, type, version, identifier).toString(), text);
    }

    public static void clear() {
        CONFIGS.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "identifier", "version", "filecontent"});
        if ("/configs".equals(uri.getPath()) && selectionArgs != null && selectionArgs.length == 4) {
            String text = CONFIGS.get(Arrays.asList(selectionArgs).toString());
            if (text != null) {
                cursor.addRow(new Object[]{1, selectionArgs[3], selectionArgs[2], text.getBytes(StandardCharsets.UTF_8)});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
