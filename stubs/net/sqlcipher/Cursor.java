package net.sqlcipher;

/**
 * Stand-in for SQLCipher's cursor type (net.zetetic's android-database-sqlcipher, whose native
 * library cannot load on this host): an android.database.Cursor, as the library's is.
 */
public interface Cursor extends android.database.Cursor {
}
