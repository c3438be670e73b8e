package net.sqlcipher;

/**
 * Stand-in for SQLCipher's SQLException (net.zetetic's android-database-sqlcipher): the unchecked
 * error of a failed statement.
 */
public class SQLException extends android.database.SQLException {
    public SQLException(String error) {
        super(error);
    }
}
