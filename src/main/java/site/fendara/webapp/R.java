package site.fendara.webapp;

public final class R {
    private R() {}

    public static final class string {
        public static int apk_download_complete = 0x7f0d001c;
        public static int apk_download_paused = 0x7f0d001d;
        public static int apk_download_started = 0x7f0d001e;
        public static int apk_download_tap_to_install = 0x7f0d001f;
        public static int apk_install_opening = 0x7f0d0020;
        public static int app_name = 0x7f0d0021;
        public static int download_failed = 0x7f0d0029;
        public static int download_in_progress = 0x7f0d002a;
        public static int download_manager_unavailable = 0x7f0d002b;
        public static int download_started = 0x7f0d002c;
        public static int file_chooser_unavailable = 0x7f0d002d;
        public static int install_failed = 0x7f0d002e;
        public static int install_permission_required = 0x7f0d002f;
        public static int page_reloaded = 0x7f0d0030;
        public static int permission_denied = 0x7f0d0031;
        public static int unsupported_link = 0x7f0d0034;

        private string() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005f;
        public static int ic_launcher_source = 0x7f070060;
        public static int ic_launcher_art = 0x7f07005e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class id {
        public static int webView = 0x7f0800b2;

        private id() {}
    }

    public static final class style {
        public static int Theme_FendaRa = 0x7f0e010a;

        private style() {}
    }
}
