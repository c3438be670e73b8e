package utils;

import android.content.Context;

/**
 * The maker's global themes: a theme replaces colours by name from the maker's framework
 * package. No such theme is installed on this host, so none counts as applied and the
 * library's own resources stay in use.
 */
public final class ThemeColorHelper {
    private ThemeColorHelper() {
    }

    public static boolean isApplyGlobalTheme(Context context) {
        return false;
    }

    /**
     * The themed resource of that name, or the given id when no theme applies or the name is
     * absent.
     */
    public static int getGlobalIdentifier(Context context, int resId, boolean isApplyGlobalTheme, String name,
                                          String type, String packageName) {
        if (!isApplyGlobalTheme) {
            return resId;
        }
        int themed = context.getResources().getIdentifier(name, type, packageName);
        return themed != 0 ? themed : resId;
    }

    public static int getGlobalColorIdentifier(Context context, int resId, boolean isApplyGlobalTheme, String name) {
        return getGlobalIdentifier(context, resId, isApplyGlobalTheme, name, "color", "vivo");
    }
}
