/*
 * Opens readable or writable SQLCipher databases for a helper object. The first call for a
 * database name creates an SQLiteOpenHelper whose lifecycle callbacks forward to that helper and
 * caches it in a static map, so later calls reuse it. The synchronized lookup serializes access to
 * the map.
 */
package database;

import android.content.Context;

import com.vivo.vcodeimpl.db.sqlcipher.interf.b_2;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the database a tracker helper describes: one open helper per file, kept for the process,
 * handing creation, upgrades, downgrades and each open back to the helper.
 */
public final class DatabaseOpener {
    private static final Map<String, SQLiteOpenHelper> OPENERS = new HashMap<>();

    private DatabaseOpener() {
    }

    /**
     * The cache is keyed by name only, so a later helper with the same name gets the first opener;
     * its version and callbacks are ignored, and the first context is kept.
     */
    private static synchronized SQLiteOpenHelper opener(Context context, b_2 helper) {
        SQLiteOpenHelper opener = OPENERS.get(helper.getName());
        if (opener == null) {
            opener = new SQLiteOpenHelper(context, helper.getName(), null, helper.getVersion()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    helper.onCreate(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    helper.onUpgrade(db, oldVersion, newVersion);
                }

                @Override
                public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    helper.onDowngrade(db, oldVersion, newVersion);
                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    helper.onOpen(db);
                }
            };
            // Entries are never removed, so each opener lives as long as the process.
            OPENERS.put(helper.getName(), opener);
        }
        return opener;
    }

    public static SQLiteDatabase openReadableDatabase(Context context, b_2 helper) {
        return opener(context, helper).getReadableDatabase("");
    }

    public static SQLiteDatabase openWritableDatabase(Context context, b_2 helper) {
        return opener(context, helper).getWritableDatabase("");
    }
}
