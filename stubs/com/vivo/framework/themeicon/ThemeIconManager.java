package com.vivo.framework.themeicon;

/**
 * Stand-in for the icon-theme service of the maker's phones (part of the device's framework,
 * absent here). It answers the corner ("fillet") level the phone's theme gives icons and cards:
 * 0 to 3, from nearly square to most rounded; this stand-in's phone uses the middle level 2.
 */
public final class ThemeIconManager {
    private static final int DEFAULT_FILLET_LEVEL = 2;
    private static final ThemeIconManager INSTANCE = new ThemeIconManager();

    private ThemeIconManager() {
    }

    public static ThemeIconManager getInstance() {
        return INSTANCE;
    }

    public int getSystemFilletLevel() {
        return DEFAULT_FILLET_LEVEL;
    }
}
