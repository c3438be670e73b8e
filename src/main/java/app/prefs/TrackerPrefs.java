/*
 * Reads and writes the tracker's settings in one private SharedPreferences file. It goes through a
 * single shared instance that holds no state, so every call goes to the file.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The tracker's own settings: the encryption mode and the last report key of each error type. */
public final class TrackerPrefs {
    private static final String FILE = "vcode_tracker_prefs";
    private static final TrackerPrefs INSTANCE = new TrackerPrefs();

    private TrackerPrefs() {
    }

    public static TrackerPrefs getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getReportedKey(Context context, String type) {
        // Each error type has its own key with the reported_ prefix; it reads null until one is
        // saved.
        return prefs(context).getString("reported_" + type, null);
    }

    public void saveReportedKey(Context context, String key, String type) {
        // apply writes in the background, so a read right after it already sees the new value.
        prefs(context).edit().putString("reported_" + type, key).apply();
    }

    /** 1 (the default) or 2, see SecManager. */
    public int getEncryptMode(Context context) {
        return prefs(context).getInt("encrypt_mode", 1);
    }

    public void saveEncryptMode(Context context, int mode) {
        prefs(context).edit().putInt("encrypt_mode", mode).apply();
    }
}
