package com.lormenix.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int dialog_update = 0x7f0b002f;
    }

    public static final class id {
        private id() {}
        public static int swipeRefreshLayout = 0x7f0801e0;
        public static int webview = 0x7f08022a;
        public static int noInternetLayout = 0x7f080159;
        public static int retryButton = 0x7f080198;
        public static int splashOverlay = 0x7f0801c9;
        public static int rootContainer = 0x7f08019e;
        public static int ivSplashLogo = 0x7f0800fe;
        public static int fullscreenContainer = 0x7f0800da;

        public static int tvUpdateTitle = 0x7f080217;
        public static int tvUpdateVersion = 0x7f080218;
        public static int tvUpdateMessage = 0x7f080215;
        public static int pbUpdateDownload = 0x7f080189;
        public static int tvUpdateStatus = 0x7f080216;
        public static int btnUpdateLater = 0x7f080070;
        public static int btnUpdateNow = 0x7f080071;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_logo = 0x7f070135;
    }

    public static final class color {
        private color() {}
        public static int mama_pink = 0x7f0502dd;
        public static int mama_pink_dark = 0x7f0502de;
        public static int white = 0x7f0503d2;
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f05006f;
    }

    public static final class style {
        private style() {}
        public static int Theme_LormeNix = 0x7f110352;
        public static int Base_Theme_LormeNix = 0x7f11007f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130002;
        public static int data_extraction_rules = 0x7f130001;
        public static int backup_rules = 0x7f130000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
    }
}
