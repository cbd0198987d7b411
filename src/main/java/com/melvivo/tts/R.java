package com.melvivo.tts;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tts_icon = 2131165296;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131492892;
        public static int title_activity_main = 2131492903;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558405;
        public static int AppTheme_NoActionBar = 2131558406;
        public static int AppTheme_NoActionBarLaunch = 2131558407;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131689472;
        public static int data_extraction_rules = 2131689473;

        private xml() {}
    }
}
