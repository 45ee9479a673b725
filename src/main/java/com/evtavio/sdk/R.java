package com.evtavio.sdk;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int is_landscape = 2131034118;
        public static final int is_tablet = 2131034119;

        private bool() {
        }
    }

    public static final class color {
        public static final int evtavio_banner_border_color = 2131099714;
        public static final int evtavio_banner_color = 2131099715;
        public static final int evtavio_black = 2131099716;
        public static final int evtavio_blue = 2131099717;
        public static final int evtavio_button_border_color = 2131099718;
        public static final int evtavio_orange_color = 2131099719;
        public static final int evtavio_un_mute_prompt = 2131099720;
        public static final int evtavio_white = 2131099721;
        public static final int banner_background_color = 2131099726;
        public static final int colorAccent = 2131099767;
        public static final int colorPrimary = 2131099769;
        public static final int colorPrimaryDark = 2131099770;

        private color() {
        }
    }

    public static final class drawable {
        public static final int evtavio_blue_rounded_background = 2131230991;
        public static final int evtavio_button_border = 2131230992;
        public static final int evtavio_circular_progress_bar = 2131230993;
        public static final int evtavio_circular_shape = 2131230994;
        public static final int evtavio_ic_audio = 2131230995;
        public static final int evtavio_ic_skip = 2131230996;
        public static final int evtavio_ic_stop = 2131230997;
        public static final int fallback_banner_leaderboard = 2131231342;
        public static final int fallback_banner_rectangle = 2131231343;
        public static final int google_logo = 2131231345;
        public static final int ic_placeholer = 2131231572;
        public static final int info_icon = 2131231595;
        public static final int progress_counter_background = 2131231960;
        public static final int report_ad_info = 2131232003;
        public static final int rounded_background = 2131232005;

        private drawable() {
        }
    }

    public static final class id {
        public static final int video_view = 2131363270;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_player = 2131558433;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131755008;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int ad_rewarded = 2131951645;
        public static final int ad_skippable = 2131951646;
        public static final int android = 2131951705;
        public static final int app_name = 2131951713;
        public static final int default_session = 2131951871;
        public static final int logo = 2131951998;
        public static final int media_url_mp3 = 2131952087;
        public static final int media_url_mp4 = 2131952088;
        public static final int mobile = 2131952090;
        public static final int player_activity_name = 2131952231;
        public static final int prompt_volume_dialogue_message = 2131952234;
        public static final int sdk_version = 2131952250;
        public static final int tablet = 2131952260;

        private string() {
        }
    }

    public static final class style {
        public static final int EvtavioCircular = 2132017199;
        public static final int EvtavioStyleButtonPrompt = 2132017200;
        public static final int PlayerTheme = 2132017603;

        private style() {
        }
    }
}
