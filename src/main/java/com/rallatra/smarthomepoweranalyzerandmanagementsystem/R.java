package com.rallatra.smarthomepoweranalyzerandmanagementsystem;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f06006c;
        public static int black = 0x7f060022;
        public static int white = 0x7f060313;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_rallatra_logo = 0x7f080079;
        public static int ic_launcher_background = 0x7f0800a8;
        public static int ic_launcher_foreground = 0x7f0800a9;
        public static int ic_notification = 0x7f0800b1;
        public static int ic_stat_rallatra = 0x7f0800b3;
        public static int icon_foreground = 0x7f0800b4;
    }

    public static final class id {
        private id() {}

        public static int btnAbout = 0x7f090064;
        public static int btnLogin = 0x7f090065;
        public static int btnOpenBrowser = 0x7f090066;
        public static int btnRegister = 0x7f090067;
        public static int btnRetry = 0x7f090068;
        public static int dashboardOfflinePreview = 0x7f090091;
        public static int errorBox = 0x7f0900bc;
        public static int errorText = 0x7f0900bd;
        public static int guide_buttons = 0x7f0900df;
        public static int guide_title = 0x7f0900e0;
        public static int offlineBanner = 0x7f090153;
        public static int overlay = 0x7f090166;
        public static int progress = 0x7f090177;
        public static int titleText = 0x7f0901e3;
        public static int webView = 0x7f090202;
    }

    public static final class layout {
        private layout() {}

        public static int activity_auth_webview = 0x7f0c001c;
        public static int activity_landing = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
        public static int error_loading_page = 0x7f110047;
        public static int error_loading_with_url = 0x7f110048;
        public static int gcm_defaultSenderId = 0x7f110059;
        public static int google_api_key = 0x7f11005d;
        public static int google_app_id = 0x7f11005e;
        public static int google_crash_reporting_api_key = 0x7f11005f;
        public static int google_storage_bucket = 0x7f110060;
        public static int no_browser_found = 0x7f1100c8;
        public static int open_in_browser = 0x7f1100c9;
        public static int project_id = 0x7f1100cf;
        public static int reason = 0x7f1100d0;
        public static int retry = 0x7f1100d1;
        public static int tried_route = 0x7f1100da;
        public static int welcome_signed_in = 0x7f1100e2;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_RallaTraAMS = 0x7f120078;
        public static int Theme_RallaTraAMS = 0x7f120275;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int network_security_config = 0x7f140003;
    }
}
