/*
 * Holds four int identifiers for drawable resources, named as selected and unselected pairs; its
 * private constructor blocks instances.
 */
package com.torviria.widget.pageindicator;

public final class R$drawable {
    public static final int torviria_vpageindicator_black_indicator_selected = 2131230958;
    public static final int torviria_vpageindicator_black_indicator_unselected = 2131230959;
    public static final int torviria_vpageindicator_white_indicator_selected = 2131230960;
    public static final int torviria_vpageindicator_white_indicator_unselected = 2131230961;

    private R$drawable() {
    }
}
