/*
 * Reads device facts once, in a static initializer, into public static fields. Brand and
 * manufacturer flags come from Build, and the other values come from system properties read by
 * reflection on android.os.SystemProperties. Later fields depend on earlier ones: the brand flags
 * choose which properties supply MARKET_NAME and OS_DISPLAY_VERSION, and ROM_VERSION must be
 * assigned before getRomVersionNumber parses it. Property reads never throw. Strings fall back to
 * "unknown" and booleans to false.
 */
package device.props;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import app.errlog.AppLogger;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemPropertyUtil {

    public static final boolean IS_VIVO;
    public static final boolean IS_GOOGLE;

    public static final boolean IS_HONOR_OR_HUAWEI;
    public static final boolean IS_XIAOMI;
    public static final boolean IS_OPPO;
    public static final boolean IS_SAMSUNG;

    public static final boolean HAS_FT_INPUT_MONITOR;
    public static final boolean IS_SAMSUNG_SOLUTION;
    public static final boolean SUPPORTS_PC_SHARE;
    public static final boolean IS_SUPPORTED;
    public static final int U_DISK_MODE;
    public static final boolean EASYSHARE_LOG_ENABLED;
    public static final boolean EASYSHARE_FILE_LOG_ENABLED;
    public static final String CUSTOMIZE_BBK;
    public static final String BBK_BUILD_VERSION;
    public static final boolean SD_CARD_SUPPORT;
    public static final String HARDWARE;
    public static final String DOUBLE_INSTANCE;
    public static final float ROM_VERSION_NUMBER;
    public static final String ROM_VERSION;

    public static boolean IS_PAD;
    public static String PHONE_PROPERTIES_CLASS_NAME = "com.vivo.easyshare.gson.PhoneProperties";

    public static String MODEL;
    public static String MARKET_NAME;
    public static String OVERSEAS_FLAG;
    public static String OS_DISPLAY_VERSION;

    static {
        // Matching here is on MANUFACTURER, while the other brand flags below compare BRAND,
        // ignoring case in each check.
        IS_VIVO = android.os.Build.MANUFACTURER.compareToIgnoreCase("bbk") == 0
                || android.os.Build.MANUFACTURER.compareToIgnoreCase("vivo") == 0;

        IS_GOOGLE = android.os.Build.BRAND.compareToIgnoreCase("google") == 0;

        IS_HONOR_OR_HUAWEI = android.os.Build.BRAND.compareToIgnoreCase("honor") == 0
                || android.os.Build.BRAND.compareToIgnoreCase("huawei") == 0;

        IS_XIAOMI = android.os.Build.BRAND.compareToIgnoreCase("xiaomi") == 0;

        IS_OPPO = android.os.Build.BRAND.compareToIgnoreCase("oppo") == 0;

        IS_SAMSUNG = android.os.Build.BRAND.compareToIgnoreCase("samsung") == 0;

        if (!IS_VIVO) {
            HAS_FT_INPUT_MONITOR = false;
        } else {
            boolean valid;
            try {
                // Only whether the class loads matters. Any Throwable, including linkage errors,
                // counts as absent.
                Class.forName("vivo.util.FtInputMonitorUtil");
                valid = true;
            } catch (Throwable e) {
                valid = false;
            }
            HAS_FT_INPUT_MONITOR = valid;
        }

        IS_SAMSUNG_SOLUTION = IS_VIVO && "SAMSUNG".equalsIgnoreCase(getStringProperty("ro.vivo.product.solution"));

        SUPPORTS_PC_SHARE = "1".equals(getStringProperty("persist.vivo.support.pcshare"));

        IS_SUPPORTED = true;
        // Non-IS_VIVO devices keep mode 1. IS_VIVO devices get 1 only when external storage is
        // emulated, and 0 when it is not or when the check throws.
        int mode = 1;
        if (IS_VIVO) {
            try {
                mode = Environment.isExternalStorageEmulated() ? 1 : 0;
            } catch (Exception e) {
                AppLogger.debugThrowable("SystemProperties", "get U_DISK_MODE error", e);
                mode = 0;
            }
        }
        U_DISK_MODE = mode;

        EASYSHARE_LOG_ENABLED = getBooleanProperty("log.tag.easyshare");
        EASYSHARE_FILE_LOG_ENABLED = getBooleanProperty("log.tag.easyshare.file_save");

        MODEL = getStringProperty("ro.product.model.bbk");
        // The second property is used only when the first is empty or "unknown". MODEL can still
        // end up "unknown" if both are unset.
        if (TextUtils.isEmpty(MODEL) || TextUtils.equals("unknown", MODEL)) {
            MODEL = getStringProperty("ro.vivo.product.model");
        }

        IS_PAD = isPad();

        CUSTOMIZE_BBK = getStringProperty("ro.product.customize.bbk");
        BBK_BUILD_VERSION = getStringProperty("ro.build.version.bbk");

        // On SDK levels above Q the reflected OS version is tried first. A null, empty or
        // "unknown" result falls back to the ro.vivo.rom.version property.
        String romVersion = "unknown";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            romVersion = FtBuildReflector.getOsVersion();
        }
        if (TextUtils.isEmpty(romVersion) || "unknown".equals(romVersion)) {
            romVersion = getStringProperty("ro.vivo.rom.version");
        }
        ROM_VERSION = romVersion;

        // Must run after ROM_VERSION is assigned, because getRomVersionNumber reads that field.
        ROM_VERSION_NUMBER = getRomVersionNumber();

        String market = "unknown";

        if (IS_VIVO) {
            market = getStringProperty("ro.vivo.market.name");
            MARKET_NAME = market;
        } else if (IS_HONOR_OR_HUAWEI) {
            market = getStringProperty("ro.config.marketing_name");
            MARKET_NAME = market;
        } else if (IS_OPPO) {
            market = getStringProperty("ro.oppo.market.name");
            MARKET_NAME = market;
        }
        // Covers brands with no branch above, whose market stays "unknown", and branches whose
        // property was empty or unset. For example, a Samsung device gets Build.MODEL.
        if ("unknown".equals(market) || TextUtils.isEmpty(market)) {
            MARKET_NAME = android.os.Build.MODEL;
        }

        // For brands outside the listed ones, OS_DISPLAY_VERSION uses the same property as IS_VIVO
        // devices, so it is usually "unknown" there.
        if (!IS_VIVO) {
            if (IS_HONOR_OR_HUAWEI) {
                OS_DISPLAY_VERSION = getStringProperty("ro.build.version.emui");
            } else if (IS_XIAOMI) {
                OS_DISPLAY_VERSION = "MIUI " + getStringProperty("ro.miui.ui.version.name") + " " + getStringProperty("ro.build.version.incremental");
            } else if (IS_OPPO) {
                OS_DISPLAY_VERSION = "ColorOS " + getStringProperty("ro.build.version.opporom");
            } else if (IS_SAMSUNG) {
                OS_DISPLAY_VERSION = getStringProperty("ro.build.version.incremental");
            } else {
                OS_DISPLAY_VERSION = getStringProperty("ro.vivo.os.build.display.id");
            }

        } else {
            OS_DISPLAY_VERSION = getStringProperty("ro.vivo.os.build.display.id");
        }

        SD_CARD_SUPPORT = getBooleanProperty("persist.sys.sd_card_support");

        HARDWARE = android.os.Build.HARDWARE;

        DOUBLE_INSTANCE = getStringProperty("persist.vivo.doubleinstance");


        // Missing or "unknown" becomes "no" for IS_VIVO devices. Every other device gets an empty
        // string.
        if (IS_VIVO) {
            OVERSEAS_FLAG = getStringProperty("ro.vivo.product.overseas");
            if (TextUtils.isEmpty(OVERSEAS_FLAG) || TextUtils.equals("unknown", OVERSEAS_FLAG)){
                OVERSEAS_FLAG = "no";
            }
        } else {
            OVERSEAS_FLAG = "";
        }
    }

    public static boolean isPad() {
        String deviceType = "";
        try {
            Method method = Class.forName("android.util.FtDeviceInfo").getDeclaredMethod("getDeviceType");
            deviceType = (String) method.invoke(null);
        } catch (Exception e) {
            AppLogger.debugThrowable("SystemProperties", "getDeviceType exception", e);
        }
        // Only the exact lowercase string "tablet" counts. Any reflection failure leaves
        // deviceType empty, which gives false.
        boolean result = !TextUtils.isEmpty(deviceType) && "tablet".equals(deviceType);
        AppLogger.debug("hos", "getDeviceTypeIsPad:" + result);
        return result;
    }

    public static boolean getBooleanProperty(String key) {
        boolean result = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("getBoolean", String.class, boolean.class);
            // The class object is passed as the receiver of a static method, where it is ignored.
            // FALSE is the default returned for an unset key.
            Object obj = method.invoke(clazz, key, Boolean.FALSE);
            if (obj != null) {
                result = (Boolean) obj;
            }
        } catch (Exception e) {
            AppLogger.debugThrowable("SystemProperties", "getBoolean failed", e);
        }
        return result;
    }

    public static String getStringProperty(String key) {
        String result = "unknown";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            // "unknown" is passed as the default value, so an unset key and a failed reflective
            // call return the same string.
            Object obj = method.invoke(clazz, key, "unknown");
            if (obj != null && obj instanceof String) {
                result = (String) obj;
            }
        } catch (Exception e) {
            AppLogger.debugThrowable("SystemProperties", "getString failed", e);
        }
        return result;
    }

    public static float getRomVersionNumber() {
        // The character class allows any run of the letters r, o, m and _ before the number.
        // Because matches() requires the whole string to match, "rom_3.0" gives 3.0, while
        // "rom_13.5.1" or "unknown" gives 0.0.
        Pattern p = Pattern.compile("^[rom_]*(\\d{1,}\\.\\d{1})");//获取匹配的模式
        Matcher m = p.matcher(ROM_VERSION.toLowerCase());
        float strNum = 0.0f;
        if( m.matches()) {
            String strNumTemp = m.group(1);//获取匹配到内容
            AppLogger.debug("SystemProperties", "VERSION_ROM strNum " + strNumTemp);
            if (!TextUtils.isEmpty(strNumTemp)) {
                try {
                    strNum = Float.parseFloat(strNumTemp);
                } catch (Exception e) {
                    AppLogger.debugThrowable("SystemProperties", "parseDouble failed", e);
                }
            }
        }
        return strNum;
    }
}
