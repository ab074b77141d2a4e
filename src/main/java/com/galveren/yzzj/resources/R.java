package com.galveren.yzzj.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131099670;

        //loading
        public static final int qk_game_loadbg = 2131099691;
        public static final int qk_game_load01 = 2131099683;
        public static final int qk_game_load02 = 2131099684;
        public static final int qk_game_load03 = 2131099685;
        public static final int qk_game_load04 = 2131099686;
        public static final int qk_game_load05 = 2131099687;
        public static final int qk_game_load06 = 2131099688;
        public static final int qk_game_load07 = 2131099689;
        public static final int qk_game_load08 = 2131099690;
        public static final int qk_game_loading = 2131099692;

        private drawable() {
        }
    }

    public static final class layout{
        public static final int qk_game_view_loading = 2131296265;

        private layout()
        {}
    }

    public static final class id{
        public static final int qk_img_loading = 2131165250;

        private id(){

        }
    }

    public static final class string
    {
        public static final int app_name = 2131492864;

        public static final int default_web_client_id = 2131492884;
        public static final int gcm_defaultSenderId = 2131492889;
        public static final int google_api_key = 2131492890;
        public static final int google_app_id = 2131492891;
        public static final int google_crash_reporting_api_key = 2131492892;
        public static final int google_storage_bucket = 2131492893;
        public static final int project_id = 2131492894;

        private string() {
        }
    }

    public static final class style{
        public static final int AppBaseTheme = 2131558400;
        public static final int AppTheme = 2131558401;

        private style() {
        }
    }

}
