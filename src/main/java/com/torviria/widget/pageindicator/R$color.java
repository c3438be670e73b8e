/*
 * Holds five int identifiers for color resources as static constants, read only through the static
 * fields.
 */
package com.torviria.widget.pageindicator;

public final class R$color {
    public static final int torviria_indicatorSelectedColor_black_rom13_0 = 2131099779;
    public static final int torviria_indicatorSelectedColor_white_rom13_0 = 2131099780;
    public static final int torviria_indicatorUnselectedColor_black_rom13_0 = 2131099781;
    public static final int torviria_indicatorUnselectedColor_white_rom13_0 = 2131099782;
    public static final int torviria_vpageindicator_BackgroundColor_rom14_0 = 2131099815;
    
    /**
     * Private, so no other class can create an instance of this constant holder.
     */
    private R$color() {
    }
}
