package app.widgetconfig;

import app.common.VideoWidgetLog;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;

import com.vivo.videowidgetmix.data.AppBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Parses app entries from the unified config text and filters them by flags and package
 * signatures; every filter returns a new list in input order.
 */
public class WidgetConfigUtils {

    private static final String TAG = "UinfyConfigUtils";

    /**
     * Passes if any non-null signature's hex MD5 equals str, which must be lowercase with no
     * spaces; a null array fails.
     */
    private static boolean checkSignatures(Signature[] signatureArr, String str) {
        if (signatureArr == null) {
            VideoWidgetLog.logDebug(TAG, "checkSigns signs is NULL");
            return false;
        }
        for (Signature signature : signatureArr) {
            if (signature != null) {
                String md5Hex = md5Hex(signature.toByteArray());
                VideoWidgetLog.logDebug(TAG, "checkSigns signStr = " + md5Hex);
                if (str.equals(md5Hex)) {
                    VideoWidgetLog.logDebug(TAG, "App check widget M : pass");
                    return true;
                }
            }
        }
        return false;
    }

    private static String md5Hex(byte[] bArr) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(bArr);
            byte[] digest = messageDigest.digest();
            for (int i10 = 0; i10 < digest.length; i10++) {
                // Single-digit bytes are padded so each byte gives two chars, e.g. 0x0A becomes
                // "0a"; a 16-byte digest yields 32 chars.
                if (Integer.toHexString(digest[i10] & 255).length() == 1) {
                    stringBuffer.append("0");
                    stringBuffer.append(Integer.toHexString(digest[i10] & 255));
                } else {
                    stringBuffer.append(Integer.toHexString(digest[i10] & 255));
                }
            }
        } catch (NoSuchAlgorithmException e10) {
            VideoWidgetLog.logError(TAG, "encryptionM NoSuchAlgorithmException: e = " + e10.getMessage());
        } catch (Exception e11) {
            VideoWidgetLog.logError(TAG, "encryptionM Exception: e = " + e11.getMessage());
        }
        // On a digest failure this returns whatever was built, possibly nothing.
        return stringBuffer.toString();
    }

    public static ArrayList<AppBean> parseAppBeans(String str) {
        ArrayList<AppBean> arrayList = new ArrayList<>();
        // Text before the first "item" is a header and is skipped; input without "item" gives an
        // empty list.
        String[] split = str.split("item");
        for (int i10 = 1; i10 < split.length; i10++) {
            AppBean appBean = new AppBean();
            String appItem = split[i10];
            // j10 is passed to applyParsedValue as the field index, so it must follow
            // CONFIG_PARAM_NAMES order.
            for (int j10 = 0; j10 < ConfigConstants.CONFIG_PARAM_NAMES.length; j10++) {
                applyParsedValue(appBean, j10, extractAttribute(appItem, ConfigConstants.CONFIG_PARAM_NAMES[j10]));
            }
            arrayList.add(appBean);
        }
        return arrayList;
    }

    public static String readAssetString(Context context, String str) {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            // Lines are joined with no separator, so line breaks are lost; any failure returns "".
            inputStreamReader = new InputStreamReader(context.getResources().getAssets().open(str));
            bufferedReader = new BufferedReader(inputStreamReader);
            String str2 = "";
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                str2 = str2 + readLine;
            }
            VideoWidgetLog.logDebug(TAG, "getStringFromAssets strings = " + str2);
            return str2;
        } catch (Exception e) {
            VideoWidgetLog.logError(TAG, "getStringFromAssets Exception: e = " + e.getMessage());
            return "";
        } finally {
            // Each reader is closed in its own try so a failure closing one still lets the other
            // close.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e14) {
                    VideoWidgetLog.logError(TAG, "getStringFromAssets finally inputReader Exception: e = " + e14.getMessage());
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e15) {
                    VideoWidgetLog.logError(TAG, "getStringFromAssets finally bufReader Exception: e = " + e15.getMessage());
                }
            }
        }
    }

    public static ArrayList<AppBean> filterHandOverSupport(ArrayList<AppBean> arrayList) {
        ArrayList<AppBean> firstPassBeans = new ArrayList<>();
        for (AppBean firstPassBean : arrayList) {
            if (firstPassBean.isHandOverSupport()) {
                firstPassBeans.add(firstPassBean);
            }
        }
        return firstPassBeans;
    }

    public static ArrayList<AppBean> filterByPadMd5(Context context, ArrayList<AppBean> firstPassBeans, boolean isCheckInstall) {
        ArrayList<AppBean> padMd5PassBeans = new ArrayList<>();
        for (AppBean firstPassBean : firstPassBeans) {
            // Beans with isCheckMd5 false pass without a signature check.
            if (firstPassBean.isCheckMd5()) {
                String padPkgName = firstPassBean.getPadPkgName();
                // Spaces are stripped and case lowered to match the md5Hex output format.
                String padMd5 = firstPassBean.getPadMd5().replace(" ", "").toLowerCase();
                VideoWidgetLog.logDebug(TAG, "initUinfyConfig getMd5AppBeans: padMd5 = " + padMd5 + "; pkgName = " + padPkgName + "; isCheckInstall = " + isCheckInstall);
                if (isSignatureValid(context, padPkgName, padMd5, isCheckInstall)) {
                    padMd5PassBeans.add(firstPassBean);
                }
            } else {
                padMd5PassBeans.add(firstPassBean);
            }
        }
        return padMd5PassBeans;
    }

    public static ArrayList<AppBean> filterMystery(ArrayList<AppBean> arrayList) {
        ArrayList<AppBean> arrayList2 = new ArrayList<>();
        for (AppBean appBean : arrayList) {
            if (appBean.isMystery()) {
                arrayList2.add(appBean);
            }
        }
        return arrayList2;
    }

    public static ArrayList<AppBean> filterOnShelf(ArrayList<AppBean> arrayList) {
        ArrayList<AppBean> arrayList2 = new ArrayList<>();
        for (AppBean appBean : arrayList) {
            if (appBean.isOnShelf()) {
                arrayList2.add(appBean);
            }
        }
        return arrayList2;
    }

    public static ArrayList<AppBean> filterPathWaySupport(ArrayList<AppBean> arrayList) {
        ArrayList<AppBean> arrayList2 = new ArrayList<>();
        for (AppBean appBean : arrayList) {
            if (appBean.isPathWaySupport()) {
                arrayList2.add(appBean);
            }
        }
        return arrayList2;
    }

    public static ArrayList<AppBean> filterByPhoneMd5(Context context, ArrayList<AppBean> arrayList, boolean isCheckInstall) {
        ArrayList<AppBean> arrayList2 = new ArrayList<>();
        for (AppBean appBean : arrayList) {
            if (appBean.isCheckMd5()) {
                String appName = appBean.getAppName();
                // Same normalization as padMd5, to match the md5Hex output format.
                String padId = appBean.getPadId().replace(" ", "").toLowerCase();
                VideoWidgetLog.logDebug(TAG, "initUinfyConfig getPhoneMd5AppBeans: phoneMd5 = " + padId + "; phonePkgName = " + appName + "; isCheckInstall = " + isCheckInstall);
                if (isSignatureValid(context, appName, padId, isCheckInstall)) {
                    arrayList2.add(appBean);
                }
            } else {
                arrayList2.add(appBean);
            }
        }
        return arrayList2;
    }

    /**
     * Names carry a leading space and opening quote, so the value starts after them and runs to
     * the next quote: ` cpid="42"` yields "42". Only the first match is read; a missing name gives
     * "", a missing closing quote throws.
     */
    private static String extractAttribute(String str, String str2) {
        if (!str.contains(str2)) {
            return "";
        }
        int indexOf = str.indexOf(str2) + str2.length();
        return str.substring(indexOf, str.indexOf("\"", indexOf));
    }

    /**
     * @return 获取联合配置String
     */
    public static String fetchConfigString(Context context) {
        ContentProviderClient acquireUnstableContentProviderClient = null;
        Cursor cursor = null;
        String str = "";
        String[] strArr = {"NanoTheater", "1", "1.0", "third_app_list"};
        try {
            try {
                acquireUnstableContentProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(ConfigConstants.CONFIG_URI);
            } catch (Exception e10) {
                VideoWidgetLog.logDebug(TAG, "Failed to call unified configuration interface two");
                // Failure to acquire the client returns "" after finally runs.
                return str;
            }
            if (acquireUnstableContentProviderClient != null) {
                try {
                    cursor = acquireUnstableContentProviderClient.query(ConfigConstants.CONFIG_URI, null, null, strArr, null);
                    if (cursor != null) {
                        // moveToFirst runs before the count check; with zero rows it just returns
                        // false and the no-data branch logs.
                        cursor.moveToFirst();
                        if (cursor.getCount() <= 0) {
                            VideoWidgetLog.logDebug(TAG, "getUinfyConfigStrings cursor no data");
                        } else {
                            // Each row overwrites str, so only column 3 of the last row is
                            // returned.
                            while (!cursor.isAfterLast()) {
                                // Decoded with the platform default charset.
                                str = new String(cursor.getBlob(3));
                                cursor.moveToNext();
                            }
                        }
                    } else {
                        VideoWidgetLog.logDebug(TAG, "getUinfyConfigStrings cursor is null, lock failed, continue checking for update!");
                    }
                } catch (Exception e11) {
                    VideoWidgetLog.logDebug(TAG, "open database error!");
                }
            } else {
                VideoWidgetLog.logDebug(TAG, "Failed to call unified configuration interface one");
            }
        } catch (Throwable th2) {
            // Any other failure still returns the last value read.
        } finally {
            // The cursor is closed before the client it came from.
            if (cursor != null) {
                cursor.close();
            }
            if (acquireUnstableContentProviderClient != null) {
                acquireUnstableContentProviderClient.close();
            }
        }
        return str;
    }

    /**
     * Returns false for a null context, a null PackageManager, unmatched signatures or any other
     * exception.
     */
    private static boolean isSignatureValid(Context context, String pkgName, String str2, boolean isCheckInstall) {
        Signature[] signatureArr;
        if (context == null) {
            VideoWidgetLog.logDebug(TAG, "isMCheckPass context is NULL");
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                SigningInfo signingInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                if (signingInfo != null) {
                    // With several signers the current signers are checked; otherwise the whole
                    // certificate history, so an older key in a rotated lineage also matches.
                    signatureArr = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
                } else {
                    signatureArr = null;
                }
                return checkSignatures(signatureArr, str2);
            }
        } catch (PackageManager.NameNotFoundException e10) {
            // A package that is not installed passes when isCheckInstall is false and fails
            // otherwise.
            if (!isCheckInstall) {
                return true;
            }
            VideoWidgetLog.logError(TAG, "isMCheckPass NameNotFoundException: e = " + e10.getMessage());
        } catch (Exception e11) {
            VideoWidgetLog.logError(TAG, "isMCheckPass Exception: e = " + e11.getMessage());
        }
        VideoWidgetLog.logDebug(TAG, "App M check fail");
        return false;
    }

    public static boolean isConfigVersionOne(String str) {
        if (!str.contains("unifyconfigversion=\"")) {
            return false;
        }
        // 20 is the length of unifyconfigversion=", so indexOf lands on the value; only exactly
        // "1.0" returns true, and a missing closing quote throws.
        int indexOf = str.indexOf("unifyconfigversion=\"") + 20;
        return "1.0".equals(str.substring(indexOf, str.indexOf("\"", indexOf)));
    }

    private static void applyParsedValue(AppBean appBean, int i10, String str) {
        // Indices follow CONFIG_PARAM_NAMES order; any other index is ignored.
        if (i10 == 0) {
            appBean.setCpId(str);
        } else if (i10 == 1) {
            appBean.setAppName(str);
        } else if (i10 == 2) {
            appBean.setPadId(str);
        } else if (i10 == 3) {
            appBean.setPadPkgName(str);
        } else if (i10 == 4) {
            appBean.setPadMd5(str);
        } else if (i10 == 5) {
            appBean.setDrawableName(str);
        } else if (i10 == 6) {
            appBean.setCheckMd5(str);
        } else if (i10 == 7) {
            appBean.setHandOverSupport(str);
        } else if (i10 == 8) {
            appBean.setPathWaySupport(str);
        } else if (i10 == 9) {
            appBean.setOnShelf(str);
        } else if (i10 == 10) {
            appBean.setMystery(str);
        }
    }
}
