package app.dalnodor.android;

public final class R {
    private R() {}

    public static final class color {
        public static int frame_launcher_background = 2131034201;

        private color() {}
    }

    public static final class drawable {
        public static int cinema_disc = 2131165334;
        public static int cinema_reel = 2131165335;
        public static int cinema_vhs = 2131165336;
        public static int frame_bell = 2131165437;
        public static int frame_bookmark = 2131165438;
        public static int frame_check = 2131165439;
        public static int frame_chevron_down = 2131165440;
        public static int frame_chevron_left = 2131165441;
        public static int frame_chevron_right = 2131165442;
        public static int frame_credit_card = 2131165443;
        public static int frame_database = 2131165444;
        public static int frame_favorite = 2131165445;
        public static int frame_headphone_off = 2131165446;
        public static int frame_headphones = 2131165447;
        public static int frame_history = 2131165448;
        public static int frame_image = 2131165449;
        public static int frame_key_round = 2131165450;
        public static int frame_languages = 2131165451;
        public static int frame_launcher_mark = 2131165452;
        public static int frame_life_buoy = 2131165453;
        public static int frame_link = 2131165454;
        public static int frame_log_out = 2131165455;
        public static int frame_mark = 2131165456;
        public static int frame_message_circle = 2131165457;
        public static int frame_messages_square = 2131165458;
        public static int frame_mic = 2131165459;
        public static int frame_mic_off = 2131165460;
        public static int frame_palette = 2131165461;
        public static int frame_pencil = 2131165462;
        public static int frame_popcorn = 2131165463;
        public static int frame_scan_line = 2131165464;
        public static int frame_send = 2131165465;
        public static int frame_shield_check = 2131165466;
        public static int frame_user_round = 2131165467;
        public static int frame_users = 2131165468;
        public static int library_billing = 2131165660;
        public static int library_bookmark = 2131165661;
        public static int library_cast = 2131165662;
        public static int library_chat = 2131165663;
        public static int library_download = 2131165664;
        public static int library_edit = 2131165665;
        public static int library_heart = 2131165666;
        public static int library_heart_filled = 2131165667;
        public static int library_home = 2131165668;
        public static int library_live = 2131165669;
        public static int library_movie = 2131165670;
        public static int library_party = 2131165671;
        public static int library_play = 2131165672;
        public static int library_profile = 2131165673;
        public static int library_search = 2131165674;
        public static int library_series = 2131165675;
        public static int library_settings = 2131165676;
        public static int library_share = 2131165677;
        public static int library_shield = 2131165678;
        public static int mobile_frame_logo = 2131165755;
        public static int tv_banner = 2131165841;

        private drawable() {}
    }

    public static final class id {
        public static int frame_android_updates = 2131296440;
        public static int tv_palette_role = 2131296614;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class raw {
        public static int frame_opening = 2131689472;
        public static int popcorn_crunch = 2131689473;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131755035;

        private string() {}
    }

    public static final class style {
        public static int FrameTelevisionTheme = 2131820741;
        public static int FrameTheme = 2131820742;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131951616;
        public static int update_paths = 2131951617;

        private xml() {}
    }
}
