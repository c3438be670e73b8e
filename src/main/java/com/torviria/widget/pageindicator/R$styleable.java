/*
 * Pairs an array of attribute identifiers with index constants that give each attribute's position
 * in it. The array holds the same values as R$attr in the same order, so each index constant picks
 * out the identifier of the like-named R$attr field.
 */
package com.torviria.widget.pageindicator;

public final class R$styleable {
    /**
     * Assigned in the static block below, which runs once when the class is first initialized.
     */
    public static final int[] VPageIndicator;
    /**
     * Index constants run from 0 to 20 with no gaps, one per array slot; for example
     * VPageIndicator_indicatorCount = 6 selects VPageIndicator[6], which is 2130968840, the value
     * of R$attr.indicatorCount.
     */
    public static final int VPageIndicator_customLongClickBgColor = 0;
    public static final int VPageIndicator_customSelectedColor = 1;
    public static final int VPageIndicator_customUnselectedColor = 2;
    public static final int VPageIndicator_followRtl = 3;
    public static final int VPageIndicator_indicatorAnimationDuration = 4;
    public static final int VPageIndicator_indicatorAnimationType = 5;
    public static final int VPageIndicator_indicatorCount = 6;
    public static final int VPageIndicator_indicatorLongClickCorner = 7;
    public static final int VPageIndicator_indicatorOrientation = 8;
    public static final int VPageIndicator_indicatorPaddingStartEnd = 9;
    public static final int VPageIndicator_indicatorPaddingTopBottom = 10;
    public static final int VPageIndicator_indicatorRadius = 11;
    public static final int VPageIndicator_indicatorScaleFactor = 12;
    public static final int VPageIndicator_indicatorSelect = 13;
    public static final int VPageIndicator_indicatorSelectedColorType = 14;
    public static final int VPageIndicator_indicatorSpacing = 15;
    public static final int VPageIndicator_indicatorStrokeWidth = 16;
    public static final int VPageIndicator_indicatorViewPager = 17;
    public static final int VPageIndicator_indicatorViewPager2 = 18;
    public static final int VPageIndicator_themeSelectedIcon = 19;
    public static final int VPageIndicator_themeUnselectedIcon = 20;

    private R$styleable() {
    }

    static {
        VPageIndicator = new int[]{2130968695, 2130968697, 2130968698, 2130968809, 2130968838, 2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130969037, 2130969038};
    }
}
