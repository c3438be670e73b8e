package com.torviria.widget.tipspopupwindow;

public final class R {
    private R() {}
    public static final class color{
        private color() {}
        public static final int torviria_vtipspopupwindow_background_color_dark_rom13_5 = 2131099820;

        public static final int torviria_vtipspopupwindow_background_color_rom13_5 =
                2131099821;

        public static final int torviria_vtipspopupwindow_help_background_color_rom14_0 =
                2131099822;

        public static final int torviria_vtipspopupwindow_help_btn_color_rom14_0 = 2131099823;

        public static final int torviria_vtipspopupwindow_help_close_color_rom14_0 =
                2131099824;

        public static final int torviria_vtipspopupwindow_help_stroke_color_rom_14_0 =
                2131099825;

        public static final int torviria_vtipspopupwindow_help_text_color_rom14_0 = 2131099826;

        public static final int torviria_vtipspopupwindow_text_color_rom13_5 = 2131099827;

        public static final int torviria_vtipspopupwindow_tool_background_color_rom14_0 =
                2131099828;

        public static final int torviria_vtipspopupwindow_tool_close_color_rom14_0 = 2131099829;

        public static final int torviria_vtipspopupwindow_tool_shadow_color_rom_14_0 =
                2131099830;

        public static final int torviria_vtipspopupwindow_tool_text_color_rom14_0 = 2131099831;
    }

    public static final class dimen{
        private dimen() {}
        public static final int torviria_vtipspopupwindow_arrow_height_rom13_5 = 2131165517;

        public static final int torviria_vtipspopupwindow_arrow_width_rom13_5 = 2131165518;

        public static final int torviria_vtipspopupwindow_elevation_rom14_0 = 2131165519;

        public static final int torviria_vtipspopupwindow_image_height_rom14_0 = 2131165520;

        public static final int torviria_vtipspopupwindow_image_width_rom14_0 = 2131165521;

        public static final int torviria_vtipspopupwindow_text_size_rom13_5 = 2131165522;
    }

    public static final class drawable{
        private drawable() {}

        public static final int torviria_vtipspopupwindow_exit_rom13_5 = 2131230969;
        public static final int torviria_vtipspopupwindow_help_exit_rom14_0 = 2131230970;
        public static final int torviria_vtipspopupwindow_tool_exit_rom14_0 = 2131230971;
    }

    public static final class id{
        private id() {}

        public static final int button_layout = 2131296354;

        public static final int content_tip = 2131296373;

        public static final int iv_vimg = 2131296439;

        public static final int main_button = 2131296456;

        public static final int secondary_button = 2131296546;

        public static final int tips_content = 2131296595;
        public static final int tips_img = 2131296596;
        public static final int tips_root = 2131296597;
        public static final int tips_text = 2131296598;

        public static final int tv_vtip = 2131296611;
    }

    public static final class layout{
        private layout() {}

        public static final int torviria_tipspopupwindow_button_text_rom13_5 = 2131492930;

        public static final int torviria_tipspopupwindow_content_text_rom13_5 = 2131492931;

        public static final int torviria_tipspopupwindow_help_text_button_rom14_0 = 2131492932;

        public static final int torviria_tipspopupwindow_help_text_image_rom14_0 = 2131492933;

        public static final int torviria_tipspopupwindow_layout_rom13_5 = 2131492934;

        public static final int torviria_tipspopupwindow_text_rom14_0 = 2131492935;
    }

    public static final class string{
        private string() {}

        public static final int torviria_vtipspopupwindow_dismiss_action_rom14_0 = 2131558510;
    }
}
