package utils;

import android.content.Context;

import java.util.Locale;

public final class ResourceHelper {
    private ResourceHelper() {
    }

    /**
     * An id made by aapt carries its package in the top byte, so 0 and other plain numbers fail.
     */
    public static boolean isValidResId(int resId) {
        return (resId >>> 24) != 0;
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getFormattedString(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    public static boolean getBoolean(Context context, int resId) {
        return context.getResources().getBoolean(resId);
    }

    public static int getInteger(Context context, int resId) {
        return context.getResources().getInteger(resId);
    }

    public static int getDimensionPixelSize(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    /**
     * 0 (transparent) for an id that names no resource.
     */
    public static int getColor(Context context, int resId) {
        return isValidResId(resId) ? context.getColor(resId) : 0;
    }

    /**
     * Ideographic titles are cut at the end; other scripts keep both ends and lose the middle.
     */
    public static boolean useEndEllipsize(Context context) {
        String language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return Locale.CHINESE.getLanguage().equals(language) || Locale.JAPANESE.getLanguage().equals(language)
                || Locale.KOREAN.getLanguage().equals(language);
    }
}
