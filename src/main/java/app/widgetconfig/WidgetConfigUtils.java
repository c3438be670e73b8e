/*
 * Gets a config text from a content provider or an asset, checks its version marker, splits it
 * into AppBean records and narrows them with flag filters and package-signature checks.
 * fetchConfigString or readAssetString supplies the text, and isConfigVersionOne tests its version
 * attribute. parseAppBeans builds one bean per item through extractAttribute and applyParsedValue.
 * Each filter method returns a new list in input order and leaves its input alone.
 * filterByPhoneMd5 and filterByPadMd5 call isSignatureValid, which reads the installed package's
 * signatures, and checkSignatures compares their md5Hex digests. No state is shared between calls.
 */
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

public class WidgetConfigUtils {

    private static final String TAG = "UinfyConfigUtils";

    /**
     * Passes if any non-null signature's hex MD5 equals expectedMd5, which must be lowercase with
     * no spaces; a null array fails.
     */
    private static boolean checkSignatures(Signature[] signatureArr, String expectedMd5) {
        if (signatureArr == null) {
            VideoWidgetLog.logDebug(TAG, "checkSigns signs is NULL");
            return false;
        }
        for (Signature signature : signatureArr) {
            if (signature != null) {
                String md5Hex = md5Hex(signature.toByteArray());
                VideoWidgetLog.logDebug(TAG, "checkSigns signStr = " + md5Hex);
                if (expectedMd5.equals(md5Hex)) {
                    VideoWidgetLog.logDebug(TAG, "App check widget M : pass");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hashes the bytes with MD5 and renders each digest byte as two lowercase hex digits, giving
     * the form checkSignatures compares against.
     */
    private static String md5Hex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();
            for (int i = 0; i < digest.length; i++) {
                // Integer.toHexString drops leading zeros, so a byte of 0x0A yields "a" and is
                // padded to "0a"; without this the string would be shorter and never match.
                if (Integer.toHexString(digest[i] & 255).length() == 1) {
                    stringBuffer.append("0");
                    stringBuffer.append(Integer.toHexString(digest[i] & 255));
                } else {
                    stringBuffer.append(Integer.toHexString(digest[i] & 255));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // On failure the buffer holds only what was appended before the exception, normally
            // nothing, so an empty string is returned.
            VideoWidgetLog.logError(TAG, "encryptionM NoSuchAlgorithmException: e = " + e.getMessage());
        } catch (Exception e) {
            VideoWidgetLog.logError(TAG, "encryptionM Exception: e = " + e.getMessage());
        }
        return stringBuffer.toString();
    }

    /**
     * Builds one AppBean per "item" chunk; attributes absent from a chunk are set to the empty
     * string.
     */
    public static ArrayList<AppBean> parseAppBeans(String configText) {
        ArrayList<AppBean> appBeans = new ArrayList<>();
        // The text before the first "item" is skipped, so for <item cpid="7" .../> split[1] is '
        // cpid="7" .../>'.
        String[] split = configText.split("item");
        for (int i = 1; i < split.length; i++) {
            AppBean appBean = new AppBean();
            String appItem = split[i];
            // fieldIndex is passed to applyParsedValue, so it must follow CONFIG_PARAM_NAMES
            // order.
            for (int fieldIndex = 0; fieldIndex < ConfigConstants.CONFIG_PARAM_NAMES.length; fieldIndex++) {
                applyParsedValue(appBean, fieldIndex, extractAttribute(appItem, ConfigConstants.CONFIG_PARAM_NAMES[fieldIndex]));
            }
            appBeans.add(appBean);
        }
        return appBeans;
    }

    /**
     * Reads the whole asset as one string; any failure while opening or reading is logged and
     * yields the empty string.
     */
    public static String readAssetString(Context context, String assetName) {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStreamReader = new InputStreamReader(context.getResources().getAssets().open(assetName));
            bufferedReader = new BufferedReader(inputStreamReader);
            String content = "";
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Lines are joined with no separator, since readLine strips line endings.
                content = content + readLine;
            }
            VideoWidgetLog.logDebug(TAG, "getStringFromAssets strings = " + content);
            return content;
        } catch (Exception e) {
            VideoWidgetLog.logError(TAG, "getStringFromAssets Exception: e = " + e.getMessage());
            return "";
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    VideoWidgetLog.logError(TAG, "getStringFromAssets finally inputReader Exception: e = " + e.getMessage());
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    VideoWidgetLog.logError(TAG, "getStringFromAssets finally bufReader Exception: e = " + e.getMessage());
                }
            }
        }
    }

    /**
     * Keeps beans whose isHandOverSupport is true.
     */
    public static ArrayList<AppBean> filterHandOverSupport(ArrayList<AppBean> appBeans) {
        ArrayList<AppBean> firstPassBeans = new ArrayList<>();
        for (AppBean firstPassBean : appBeans) {
            if (firstPassBean.isHandOverSupport()) {
                firstPassBeans.add(firstPassBean);
            }
        }
        return firstPassBeans;
    }

    /**
     * Beans that require an MD5 check pass only if the package named by padPkgName is signed with
     * padMd5; beans without the check pass unchanged.
     */
    public static ArrayList<AppBean> filterByPadMd5(Context context, ArrayList<AppBean> firstPassBeans, boolean isCheckInstall) {
        ArrayList<AppBean> padMd5PassBeans = new ArrayList<>();
        for (AppBean firstPassBean : firstPassBeans) {
            if (firstPassBean.isCheckMd5()) {
                String padPkgName = firstPassBean.getPadPkgName();
                // Spaces are stripped and letters lowercased to match md5Hex output, so "AB CD"
                // becomes "abcd".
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

    /**
     * Keeps beans whose isMystery is true.
     */
    public static ArrayList<AppBean> filterMystery(ArrayList<AppBean> appBeans) {
        ArrayList<AppBean> mysteryBeans = new ArrayList<>();
        for (AppBean appBean : appBeans) {
            if (appBean.isMystery()) {
                mysteryBeans.add(appBean);
            }
        }
        return mysteryBeans;
    }

    /**
     * Keeps beans whose isOnShelf is true.
     */
    public static ArrayList<AppBean> filterOnShelf(ArrayList<AppBean> appBeans) {
        ArrayList<AppBean> onShelfBeans = new ArrayList<>();
        for (AppBean appBean : appBeans) {
            if (appBean.isOnShelf()) {
                onShelfBeans.add(appBean);
            }
        }
        return onShelfBeans;
    }

    /**
     * Keeps beans whose isPathWaySupport is true.
     */
    public static ArrayList<AppBean> filterPathWaySupport(ArrayList<AppBean> appBeans) {
        ArrayList<AppBean> pathWayBeans = new ArrayList<>();
        for (AppBean appBean : appBeans) {
            if (appBean.isPathWaySupport()) {
                pathWayBeans.add(appBean);
            }
        }
        return pathWayBeans;
    }

    /**
     * Same check as filterByPadMd5, but on the phone package: by applyParsedValue's mapping,
     * getAppName holds the phonePkgName attribute and getPadId the phoneMd5 attribute.
     */
    public static ArrayList<AppBean> filterByPhoneMd5(Context context, ArrayList<AppBean> appBeans, boolean isCheckInstall) {
        ArrayList<AppBean> phoneMd5PassBeans = new ArrayList<>();
        for (AppBean appBean : appBeans) {
            if (appBean.isCheckMd5()) {
                String phonePkgName = appBean.getAppName();
                String phoneMd5 = appBean.getPadId().replace(" ", "").toLowerCase();
                VideoWidgetLog.logDebug(TAG, "initUinfyConfig getPhoneMd5AppBeans: phoneMd5 = " + phoneMd5 + "; phonePkgName = " + phonePkgName + "; isCheckInstall = " + isCheckInstall);
                if (isSignatureValid(context, phonePkgName, phoneMd5, isCheckInstall)) {
                    phoneMd5PassBeans.add(appBean);
                }
            } else {
                phoneMd5PassBeans.add(appBean);
            }
        }
        return phoneMd5PassBeans;
    }

    /**
     * Returns the text between the end of the marker and the next double quote, or "" when the
     * marker is absent; a present marker needs a closing quote after it.
     */
    private static String extractAttribute(String item, String attributeName) {
        if (!item.contains(attributeName)) {
            return "";
        }
        int indexOf = item.indexOf(attributeName) + attributeName.length();
        return item.substring(indexOf, item.indexOf("\"", indexOf));
    }

    /**
     * @return 获取联合配置String
     */
    public static String fetchConfigString(Context context) {
        // Queries the provider and returns column 3 of the result as a string, or "" when the
        // client, the cursor or the query fails.
        ContentProviderClient client = null;
        Cursor cursor = null;
        String configString = "";
        // Passed as selection arguments with a null selection, so the provider alone decides how
        // they are used.
        String[] selectionArgs = {"NanoTheater", "1", "1.0", "third_app_list"};
        try {
            try {
                // An unstable client lets the caller survive the provider's process dying; failure
                // to acquire returns "" at once, and finally still runs.
                client = context.getContentResolver().acquireUnstableContentProviderClient(ConfigConstants.CONFIG_URI);
            } catch (Exception e) {
                VideoWidgetLog.logDebug(TAG, "Failed to call unified configuration interface two");
                return configString;
            }
            if (client != null) {
                try {
                    cursor = client.query(ConfigConstants.CONFIG_URI, null, null, selectionArgs, null);
                    if (cursor != null) {
                        // Positions the cursor before the count check so the loop below starts on
                        // the first row.
                        cursor.moveToFirst();
                        if (cursor.getCount() <= 0) {
                            VideoWidgetLog.logDebug(TAG, "getUinfyConfigStrings cursor no data");
                        } else {
                            // Each row overwrites configString, so only column 3 of the last row is
                            // returned.
                            while (!cursor.isAfterLast()) {
                                // The blob is decoded with the platform default charset.
                                configString = new String(cursor.getBlob(3));
                                cursor.moveToNext();
                            }
                        }
                    } else {
                        VideoWidgetLog.logDebug(TAG, "getUinfyConfigStrings cursor is null, lock failed, continue checking for update!");
                    }
                } catch (Exception e) {
                    VideoWidgetLog.logDebug(TAG, "open database error!");
                }
            } else {
                VideoWidgetLog.logDebug(TAG, "Failed to call unified configuration interface one");
            }
        } catch (Throwable t) {
            // Any other failure still returns the last value read.
        } finally {
            // Runs on every path, including the early return, so both the cursor and the client
            // are released.
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                client.close();
            }
        }
        return configString;
    }

    /**
     * Returns true when the package's signatures match expectedMd5, false for a null context, a
     * null PackageManager, a missing signing info or any other exception.
     */
    private static boolean isSignatureValid(Context context, String pkgName, String expectedMd5, boolean isCheckInstall) {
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
                    // With several signers every current APK signer is checked; with one, the
                    // signing certificate history is checked, so a rotated-out certificate can
                    // still match.
                    signatureArr = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
                } else {
                    signatureArr = null;
                }
                return checkSignatures(signatureArr, expectedMd5);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed passes when isCheckInstall is false and fails when
            // it is true.
            if (!isCheckInstall) {
                return true;
            }
            VideoWidgetLog.logError(TAG, "isMCheckPass NameNotFoundException: e = " + e.getMessage());
        } catch (Exception e) {
            VideoWidgetLog.logError(TAG, "isMCheckPass Exception: e = " + e.getMessage());
        }
        VideoWidgetLog.logDebug(TAG, "App M check fail");
        return false;
    }

    /**
     * True only when the unifyconfigversion attribute's value is exactly "1.0"; an absent
     * attribute gives false.
     */
    public static boolean isConfigVersionOne(String configText) {
        if (!configText.contains("unifyconfigversion=\"")) {
            return false;
        }
        // 20 is the length of the marker unifyconfigversion=", so indexOf lands on the first
        // character of the value.
        int indexOf = configText.indexOf("unifyconfigversion=\"") + 20;
        return "1.0".equals(configText.substring(indexOf, configText.indexOf("\"", indexOf)));
    }

    /**
     * Maps a CONFIG_PARAM_NAMES index to its setter: 0 cpid, 1 phonePkgName into appName, 2
     * phoneMd5 into padId, 3 padPkgName, 4 padMd5, 5 drawableName, then the flags 6 to 10; other
     * indices are ignored.
     */
    private static void applyParsedValue(AppBean appBean, int fieldIndex, String value) {
        if (fieldIndex == 0) {
            appBean.setCpId(value);
        } else if (fieldIndex == 1) {
            appBean.setAppName(value);
        } else if (fieldIndex == 2) {
            appBean.setPadId(value);
        } else if (fieldIndex == 3) {
            appBean.setPadPkgName(value);
        } else if (fieldIndex == 4) {
            appBean.setPadMd5(value);
        } else if (fieldIndex == 5) {
            appBean.setDrawableName(value);
        } else if (fieldIndex == 6) {
            appBean.setCheckMd5(value);
        } else if (fieldIndex == 7) {
            appBean.setHandOverSupport(value);
        } else if (fieldIndex == 8) {
            appBean.setPathWaySupport(value);
        } else if (fieldIndex == 9) {
            appBean.setOnShelf(value);
        } else if (fieldIndex == 10) {
            appBean.setMystery(value);
        }
    }
}
