/*
 * Routes string and byte encryption and string decryption to one of two backends chosen by a
 * static mode, where 2 selects MaoDunSecUtils and 1 selects SecUtils. The mode is read from
 * TrackerPrefs by init and written back by setMode, and both initialise the MaoDun backend when
 * the mode is 2, so init should run before other calls. When decryption in mode 1 fails,
 * reportError sends a tracker exception event, limited by a key saved in TrackerPrefs to one event
 * per error type for each value of CacheUtil.getRuleExcludeToday().
 */
package app.security;

import android.text.TextUtils;
import android.util.Base64;

import com.vivo.vcode.Tracker;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.cache.CacheUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.module.CommonEventUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.core.f_2;
import com.vivo.vcodeimpl.http.NetworkException;
import com.vivo.vcodeimpl.security.MaoDunSecUtils;
import com.vivo.vcodeimpl.security.SecUtils;

import app.crypto.EncryptedData;
import app.prefs.TrackerPrefs;

import java.util.HashMap;
import java.util.Map;

public class SecManager {

    private static final String TAG = RuleUtil.genTag("SecManager");

    // 1: SecUtils encryption, 2: MaoDun encryption
    private static int encryptMode = 1;

    public static int getEncryptMode() {
        return encryptMode;
    }

    /**
     * Every input comes back unchanged: 1 maps to 1 and any other value passes through.
     */
    public static int normalizeMode(int mode) {
        return mode == 1 ? 1 : mode;
    }

    // region encrypt
    public static EncryptedData encryptString(String original) {
        // Failure gives null instead of an exception: an empty MaoDun string, a SecUtils result
        // missing data or IV, or any mode other than 1 or 2.
        int mode = currentMode();
        if (mode == 2) {
            String value = MaoDunSecUtils.encryptData(original);
            return TextUtils.isEmpty(value) ? null : new EncryptedData(value);
        }
        if (mode == 1) {
            EncryptedData encryptData = SecUtils.encryptData(original);
            return (encryptData == null || encryptData.getData() == null || encryptData.getIv() == null) ? null : encryptData;
        }
        return null;
    }

    /**
     * Unlike encryptString, failure throws NetworkException with code 5, and every mode other than
     * 2 goes to SecUtils; the MaoDun result has no IV.
     */
    public static EncryptedData encryptBytes(byte[] origin, String uuid) {
        if (getEncryptMode() == 2) {
            byte[] value = MaoDunSecUtils.encryptData(origin, uuid);
            if (value == null || value.length == 0) {
                throw new NetworkException(5, "ENCRYPT ERROR!!");
            }
            return new EncryptedData(value, null);
        } else {
            EncryptedData encryptData = SecUtils.encryptData(origin, uuid);
            if (encryptData == null || encryptData.getData() == null || encryptData.getIv() == null) {
                throw new NetworkException(5, "ENCRYPT ERROR!!");
            }
            return encryptData;
        }
    }
    // endregion encrypt

    // region decrypt
    public static String decryptString(String original, String iv) {
        // Empty input returns null before the mode is read, so no error is reported for it.
        if (TextUtils.isEmpty(original)) {
            return null;
        }
        int mode = currentMode();
        if (mode == 2) {
            // In mode 2 the iv is ignored and failures are not reported.
            return MaoDunSecUtils.decryptData(original);
        } else if (mode == 1) {
            if (TextUtils.isEmpty(iv) || TextUtils.isEmpty(original)) {
                return null;
            }
            try {
                // Both strings must be Base64 text; a decode failure lands in the catch and
                // reports type "3", while a null decrypt result reports type "1".
                byte[] base64Str = Base64.decode(original, Base64.DEFAULT);
                byte[] base64IV = Base64.decode(iv, Base64.DEFAULT);

                EncryptedData encryptData = new EncryptedData(base64Str, base64IV);

                String value = SecUtils.decryptData(encryptData);
                if (value == null) {
                    reportError("1", original, iv);
                }
                return value;
            } catch (Exception e) {
                LogUtil.e(TAG, " base error", e);
                reportError("3", original, iv);
            }
        }
        return null;
    }

    /**
     * Synchronized so the read and save of the reported key cannot interleave and send the same
     * report twice.
     */
    public static synchronized void reportError(String type, String data, String iv) {
        String key = type + "_" + CacheUtil.getRuleExcludeToday();
        String reportValue = TrackerPrefs.getInstance().getReportedKey(TrackerConfigImpl.getInstance().getContext(), type);
        // For type "1" and a rule value R the key is "1_R"; a later failure with the same R
        // returns here.
        if (key.equals(reportValue)) {
            return;
        }
        // Saved before the app id check, so the error counts as reported even when no event goes
        // out.
        TrackerPrefs.getInstance().saveReportedKey(TrackerConfigImpl.getInstance().getContext(), key, type);
        String appId = f_2.g();
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(type)) {
            map.put("type", type);
        }
        if (!TextUtils.isEmpty(type)) {
            map.put("data", data);
        }
        if (!TextUtils.isEmpty(type)) {
            map.put("iv", iv);
        }
        SingleEvent event = new SingleEvent(appId, CommonEventUtil.getExceptionEventId(appId), 0L, 0L, map);
        Tracker.onSingleEvent(event);
    }

    public static int currentMode() {
        return normalizeMode(encryptMode);
    }

    // endregion decrypt


    public static void setMode(int mode) {
        // The memory value changes first and is then persisted so init restores it later; only a
        // switch to mode 2 leads to backend initialisation.
        encryptMode = mode;
        TrackerPrefs.getInstance().saveEncryptMode(TrackerConfigImpl.getInstance().getContext(), mode);

        initMaoDunIfNeeded();
    }

    public static void init() {
        // Until this runs, the mode is the default 1.
        encryptMode = TrackerPrefs.getInstance().getEncryptMode(TrackerConfigImpl.getInstance().getContext());
        if (encryptMode == 2 || currentMode() == 2) {
            MaoDunSecUtils.init();
        }
    }

    public static void initMaoDunIfNeeded() {
        if (encryptMode == 2 || currentMode() == 2) {
            MaoDunSecUtils.init();
        }
    }
}
