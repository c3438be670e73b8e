/*
 * Groups the R$attr constants into two ordered arrays, one per layout name, and pairs each array
 * with index constants that give a position in it. Each index constant must equal its attribute's
 * position in the array, so reordering either side breaks lookups by index.
 */
package com.vivo.springkit;

public final class R$styleable {
    public static final int NestedScrollLayout_disallowintercept_enable = 0;
    public static final int NestedScrollLayout_touch_enable = 1;
    /**
     * Index 0 selects disallowintercept_enable and index 1 selects touch_enable, matching the two
     * constants above.
     */
    public static final int[] NestedScrollLayout = {R$attr.disallowintercept_enable, R$attr.touch_enable};
    public static final int NestedScrollRefreshLoadMoreLayout_rl_disallow_intercept_enable = 0;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_load_more_enabled = 1;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_load_more_footer_index = 2;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_load_more_footer_max_offset = 3;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_nested_scrolling_enable = 4;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_refresh_enabled = 5;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_refresh_header_index = 6;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_refresh_header_max_offset = 7;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_swipe_target_index = 8;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_touch_enable = 9;
    /**
     * Ten entries listed in the same order as indexes 0 through 9 above; for example, index 4
     * selects rl_nested_scrolling_enable.
     */
    public static final int[] NestedScrollRefreshLoadMoreLayout = {R$attr.rl_disallow_intercept_enable, R$attr.rl_load_more_enabled, R$attr.rl_load_more_footer_index, R$attr.rl_load_more_footer_max_offset, R$attr.rl_nested_scrolling_enable, R$attr.rl_refresh_enabled, R$attr.rl_refresh_header_index, R$attr.rl_refresh_header_max_offset, R$attr.rl_swipe_target_index, R$attr.rl_touch_enable};

    /**
     * Private constructor stops instantiation of this constant holder.
     */
    private R$styleable() {
    }
}
