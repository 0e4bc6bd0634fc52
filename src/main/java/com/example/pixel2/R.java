package com.example.pixel2;

public final class R {
    private R() {}

    public static final class color {
        public static final int splash_background = 2131100294;
        public static final int your_background_color = 2131100306;

        private color() {}
    }

    public static final class drawable {
        public static final int error = 2131230820;
        public static final int error1 = 2131230821;
        public static final int error2 = 2131230822;
        public static final int icon = 2131230911;
        public static final int splash_background = 2131231003;

        private drawable() {}
    }

    public static final class id {
        public static final int activate_fragment = 2131427407;
        public static final int error_container = 2131427571;
        public static final int error_image_view = 2131427573;
        public static final int error_text_view = 2131427574;
        public static final int exo_title = 2131427623;
        public static final int main_browse_fragment = 2131427762;
        public static final int playerview = 2131427882;
        public static final int radio_container = 2131427890;
        public static final int radio_image_view = 2131427891;
        public static final int top_right_text_view = 2131428019;
        public static final int vodPlayerView = 2131428049;
        public static final int webView = 2131428050;

        private id() {}
    }

    public static final class layout {
        public static final int activity_activate = 2131623964;
        public static final int activity_main = 2131623965;
        public static final int activity_start = 2131623966;
        public static final int activity_vod = 2131623967;
        public static final int fragment_activate = 2131623995;
        public static final int fragment_player = 2131623996;
        public static final int fragment_vod = 2131623997;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131886108;
        public static final int hello_blank_fragment = 2131886174;
        public static final int web_ui_url = 2131886175;

        private string() {}
    }

    public static final class style {
        public static final int SplashTheme = 2131952021;
        public static final int Theme_PIXEL2 = 2131952294;

        private style() {}
    }

    public static final class xml {
        public static final int network_security_config = 2132148224;

        private xml() {}
    }
}
