package app.alrador.meteo;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034168;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int splash = 2131165296;
        public static int widget_badge_dry = 2131165300;
        public static int widget_badge_rain = 2131165301;
        public static int widget_badge_soon = 2131165302;
        public static int widget_bg = 2131165303;

        private drawable() {}
    }

    public static final class id {
        public static int btn_next = 2131230786;
        public static int btn_prev = 2131230787;
        public static int btn_refresh = 2131230788;
        public static int h0_emoji = 2131230818;
        public static int h0_prob = 2131230819;
        public static int h0_temp = 2131230820;
        public static int h0_time = 2131230821;
        public static int h1_emoji = 2131230822;
        public static int h1_prob = 2131230823;
        public static int h1_temp = 2131230824;
        public static int h1_time = 2131230825;
        public static int h2_emoji = 2131230826;
        public static int h2_prob = 2131230827;
        public static int h2_temp = 2131230828;
        public static int h2_time = 2131230829;
        public static int h3_emoji = 2131230830;
        public static int h3_prob = 2131230831;
        public static int h3_temp = 2131230832;
        public static int h3_time = 2131230833;
        public static int h4_emoji = 2131230834;
        public static int h4_prob = 2131230835;
        public static int h4_temp = 2131230836;
        public static int h4_time = 2131230837;
        public static int h5_emoji = 2131230838;
        public static int h5_prob = 2131230839;
        public static int h5_temp = 2131230840;
        public static int h5_time = 2131230841;
        public static int iv_radar = 2131230851;
        public static int tv_details = 2131230932;
        public static int tv_emoji = 2131230933;
        public static int tv_location = 2131230934;
        public static int tv_mini_emoji = 2131230935;
        public static int tv_mini_temp = 2131230936;
        public static int tv_page_range = 2131230937;
        public static int tv_radar_badge = 2131230938;
        public static int tv_radar_time = 2131230939;
        public static int tv_radar_title = 2131230940;
        public static int tv_rain_badge = 2131230941;
        public static int tv_rain_summary = 2131230942;
        public static int tv_temp = 2131230943;
        public static int widget_root = 2131230955;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_current = 2131427373;
        public static int widget_hourly = 2131427374;
        public static int widget_mini = 2131427375;
        public static int widget_radar = 2131427376;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;
        public static int widget_current_desc = 2131558442;
        public static int widget_current_name = 2131558443;
        public static int widget_hourly_desc = 2131558444;
        public static int widget_hourly_name = 2131558445;
        public static int widget_mini_desc = 2131558446;
        public static int widget_mini_name = 2131558447;
        public static int widget_radar_desc = 2131558448;
        public static int widget_radar_name = 2131558449;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int widget_current_info = 2131755010;
        public static int widget_hourly_info = 2131755011;
        public static int widget_mini_info = 2131755012;
        public static int widget_radar_info = 2131755013;

        private xml() {}
    }
}
