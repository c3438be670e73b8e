/*
 * Holds one int resource identifier per attribute name; these same values, in this same order,
 * make up the R$styleable.VPageIndicator array, so any value changed here must match there.
 */
package com.torviria.widget.pageindicator;

public final class R$attr {
    /**
     * customLongClickBgColor equals VPageIndicator[0], the first entry of the styleable array.
     */
    public static final int customLongClickBgColor = 2130968695;
    public static final int customSelectedColor = 2130968697;
    public static final int customUnselectedColor = 2130968698;
    public static final int followRtl = 2130968809;
    public static final int indicatorAnimationDuration = 2130968838;
    public static final int indicatorAnimationType = 2130968839;
    public static final int indicatorCount = 2130968840;
    public static final int indicatorLongClickCorner = 2130968841;
    public static final int indicatorOrientation = 2130968842;
    public static final int indicatorPaddingStartEnd = 2130968843;
    public static final int indicatorPaddingTopBottom = 2130968844;
    public static final int indicatorRadius = 2130968845;
    public static final int indicatorScaleFactor = 2130968846;
    public static final int indicatorSelect = 2130968847;
    public static final int indicatorSelectedColorType = 2130968848;
    public static final int indicatorSpacing = 2130968849;
    public static final int indicatorStrokeWidth = 2130968850;
    public static final int indicatorViewPager = 2130968851;
    public static final int indicatorViewPager2 = 2130968852;
    public static final int themeSelectedIcon = 2130969037;
    public static final int themeUnselectedIcon = 2130969038;
    
    /**
     * Private, so other classes cannot create an instance of this holder of static constants.
     */
    private R$attr() {
    }
}
