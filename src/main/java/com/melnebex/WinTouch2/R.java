package com.melnebex.WinTouch2;

/** Flattened resource constants used inside the app package. */
public final class R {
    private R() {}

    /** Color resource IDs. */
    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099763;
    }

    /** Drawable resource IDs. */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230889;
        public static int ic_launcher_foreground = 2131230890;
        public static int splash = 2131230973;
    }

    /** Layout resource IDs. */
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    /** Mipmap resource IDs. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    /** String resource IDs. */
    public static final class string {
        private string() {}

        public static int app_name = 2131886108;
        public static int com_crashlytics_android_build_id = 2131886152;
        public static int custom_url_scheme = 2131886178;
        public static int default_web_client_id = 2131886179;
        public static int firebase_database_url = 2131886189;
        public static int gcm_defaultSenderId = 2131886190;
        public static int google_api_key = 2131886191;
        public static int google_app_id = 2131886192;
        public static int google_crash_reporting_api_key = 2131886193;
        public static int google_storage_bucket = 2131886194;
        public static int ionic_app_id = 2131886204;
        public static int ionic_channel_name = 2131886205;
        public static int ionic_max_versions = 2131886206;
        public static int ionic_min_background_duration = 2131886207;
        public static int ionic_update_api = 2131886208;
        public static int ionic_update_method = 2131886209;
        public static int package_name = 2131886339;
        public static int project_id = 2131886386;
        public static int title_activity_main = 2131886406;
    }

    /** Style resource IDs. */
    public static final class style {
        private style() {}

        public static int AppTheme = 2131951625;
        public static int AppTheme_NoActionBar = 2131951626;
        public static int AppTheme_NoActionBarLaunch = 2131951627;
    }

    /** XML resource IDs. */
    public static final class xml {
        private xml() {}

        public static int config = 2132082688;
        public static int file_paths = 2132082689;
    }
}
