/*
 * Holds one static integer constant per named attribute; R$styleable copies these values into
 * ordered arrays, so a value changed here changes the matching array element there.
 */
package com.vivo.springkit;

public final class R$attr {
    public static final int disallowintercept_enable = 2130968768;
    public static final int rl_disallow_intercept_enable = 2130968950;
    public static final int rl_load_more_enabled = 2130968951;
    public static final int rl_load_more_footer_index = 2130968952;
    public static final int rl_load_more_footer_max_offset = 2130968953;
    public static final int rl_nested_scrolling_enable = 2130968954;
    public static final int rl_refresh_enabled = 2130968955;
    public static final int rl_refresh_header_index = 2130968956;
    public static final int rl_refresh_header_max_offset = 2130968957;
    public static final int rl_swipe_target_index = 2130968958;
    public static final int rl_touch_enable = 2130968959;
    public static final int touch_enable = 2130969064;

    /**
     * Private constructor stops instantiation, leaving only the static fields for use.
     */
    private R$attr() {}
}
