package com.melleren.app;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f010000;
        public static int launcher_background_emerald_day = 0x7f010006;
        public static int launcher_background_emerald_night = 0x7f010007;
        public static int launcher_background_navy_night = 0x7f010008;
        public static int launcher_background_night_violet = 0x7f010009;
        public static int launcher_background_desert_sand = 0x7f010005;
        public static int launcher_background_warm_amber = 0x7f01000e;
        public static int launcher_background_taif_rose = 0x7f01000d;
        public static int launcher_background_olive = 0x7f01000a;
        public static int launcher_background_clear_sky = 0x7f010002;
        public static int launcher_background_deep_sea = 0x7f010004;
        public static int launcher_background_dark_red = 0x7f010003;
        public static int launcher_background_calm_lavender = 0x7f010001;
        public static int launcher_background_pure_black = 0x7f01000b;
        public static int launcher_background_pure_white = 0x7f01000c;
        public static int splash_background = 0x7f01000f;

        private color() {}
    }

    public static final class drawable {
        public static int splash = 0x7f020000;
        public static int splash_art = 0x7f020001;
        public static int splash_logo = 0x7f020002;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f03001c;
        public static int ic_launcher_foreground = 0x7f030008;
        public static int ic_launcher_emerald_day = 0x7f030006;
        public static int ic_launcher_round_emerald_day = 0x7f030022;
        public static int ic_launcher_foreground_emerald_day = 0x7f03000e;
        public static int ic_launcher_emerald_night = 0x7f030007;
        public static int ic_launcher_round_emerald_night = 0x7f030023;
        public static int ic_launcher_foreground_emerald_night = 0x7f03000f;
        public static int ic_launcher_navy_night = 0x7f030017;
        public static int ic_launcher_round_navy_night = 0x7f030024;
        public static int ic_launcher_foreground_navy_night = 0x7f030010;
        public static int ic_launcher_night_violet = 0x7f030018;
        public static int ic_launcher_round_night_violet = 0x7f030025;
        public static int ic_launcher_foreground_night_violet = 0x7f030011;
        public static int ic_launcher_desert_sand = 0x7f030005;
        public static int ic_launcher_round_desert_sand = 0x7f030021;
        public static int ic_launcher_foreground_desert_sand = 0x7f03000d;
        public static int ic_launcher_warm_amber = 0x7f03002c;
        public static int ic_launcher_round_warm_amber = 0x7f03002a;
        public static int ic_launcher_foreground_warm_amber = 0x7f030016;
        public static int ic_launcher_taif_rose = 0x7f03002b;
        public static int ic_launcher_round_taif_rose = 0x7f030029;
        public static int ic_launcher_foreground_taif_rose = 0x7f030015;
        public static int ic_launcher_olive = 0x7f030019;
        public static int ic_launcher_round_olive = 0x7f030026;
        public static int ic_launcher_foreground_olive = 0x7f030012;
        public static int ic_launcher_clear_sky = 0x7f030002;
        public static int ic_launcher_round_clear_sky = 0x7f03001e;
        public static int ic_launcher_foreground_clear_sky = 0x7f03000a;
        public static int ic_launcher_deep_sea = 0x7f030004;
        public static int ic_launcher_round_deep_sea = 0x7f030020;
        public static int ic_launcher_foreground_deep_sea = 0x7f03000c;
        public static int ic_launcher_dark_red = 0x7f030003;
        public static int ic_launcher_round_dark_red = 0x7f03001f;
        public static int ic_launcher_foreground_dark_red = 0x7f03000b;
        public static int ic_launcher_calm_lavender = 0x7f030001;
        public static int ic_launcher_round_calm_lavender = 0x7f03001d;
        public static int ic_launcher_foreground_calm_lavender = 0x7f030009;
        public static int ic_launcher_pure_black = 0x7f03001a;
        public static int ic_launcher_round_pure_black = 0x7f030027;
        public static int ic_launcher_foreground_pure_black = 0x7f030013;
        public static int ic_launcher_pure_white = 0x7f03001b;
        public static int ic_launcher_round_pure_white = 0x7f030028;
        public static int ic_launcher_foreground_pure_white = 0x7f030014;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {}
    }

    public static final class style {
        public static int Theme_SawtAlQuran = 0x7f050000;
        public static int Theme_SawtAlQuran_Splash = 0x7f050001;

        private style() {}
    }
}
