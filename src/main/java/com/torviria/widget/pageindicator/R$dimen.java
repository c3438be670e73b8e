/*
 * Holds seven int identifiers for dimension resources as static constants, one per field.
 */
package com.torviria.widget.pageindicator;

public final class R$dimen {
    public static final int torviria_indicator_corner_rom14_0 = 2131165510;
    public static final int torviria_indicator_height_rom13_0 = 2131165511;
    public static final int torviria_indicator_padding_start_end_rom14_0 = 2131165512;
    public static final int torviria_indicator_padding_top_bottom_rom14_0 = 2131165513;
    public static final int torviria_indicator_radius_rom13_0 = 2131165514;
    public static final int torviria_indicator_spacing_rom13_0 = 2131165515;
    public static final int torviria_indicator_stroke_width_rom13_0 = 2131165516;

    /**
     * The private constructor keeps this a holder of constants that other classes cannot
     * instantiate.
     */
    private R$dimen() {
    }
}
