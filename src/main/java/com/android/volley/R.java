package com.android.volley;

public final class R {
    private R() {}

    public static final class color {
        public static final int photo_crop_dim_color = 0x7f0600df;
        public static final int photo_crop_highlight_color = 0x7f0600e0;
        public static final int solid_black = 0x7f060117;

        private color() {}
    }

    public static final class dimen {
        public static final int photo_crop_stroke_width = 0x7f0704b5;
        public static final int photo_crop_width = 0x7f0704b6;
        public static final int photo_preview_size = 0x7f0704b7;

        private dimen() {}
    }

    public static final class string {
        public static final int auth_failed = 0x7f130030;
        public static final int generic_error = 0x7f13008b;
        public static final int generic_server_down = 0x7f13008c;
        public static final int generic_server_timeout = 0x7f13008d;
        public static final int no_internet = 0x7f1300ee;
        public static final int no_network_connection = 0x7f1300f0;
        public static final int parsing_failed = 0x7f1300f4;

        private string() {}
    }
}
