/*
 * Holds two int identifiers for string resources; the constructor is private.
 */
package com.torviria.widget.pageindicator;

public final class R$string {
    public static final int torviria_page_indicator_accessibility_click = 2131558508;
    public static final int torviria_page_indicator_accessibility_long_click = 2131558509;

    private R$string() {
    }
}
