package com.alvara.kingdesk;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int surface_bg = 0x7f020006;
        public static int button_primary_bg = 0x7f020000;
        public static int button_secondary_bg = 0x7f020001;
        public static int field_bg = 0x7f020004;
        public static int card_bg = 0x7f020002;
        public static int chip_bg = 0x7f020003;
        public static int overlay_button_bg = 0x7f020005;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
        private mipmap() {}
    }

    // Debian's aapt always gives type 0x01 to attr, so the colours sit at type 0x05 (public.xml).
    public static final class color {
        public static int bg = 0x7f050000;
        public static int primary = 0x7f050001;
        public static int primaryDark = 0x7f050002;
        public static int textPrimary = 0x7f050003;
        public static int textSecondary = 0x7f050004;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;
        private style() {}
    }
}
