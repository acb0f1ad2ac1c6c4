package com.telvator.mcgooglef2p;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131099713;
        public static int colorPrimary = 2131099714;
        public static int colorPrimaryDark = 2131099715;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_notification_small = 2131230925;
        public static int zendesk_landing_page = 2131230983;
    }

    public static final class id {
        private id() {
        }

        public static int modal_alert_container = 2131296643;
        public static int modal_overlay_container = 2131296644;
    }

    public static final class layout {
        private layout() {
        }

        public static int modal_alert_container = 2131492961;
        public static int modal_overlay_container = 2131492962;
        public static int zs_activity_request_list = 2131493047;
        public static int zs_activity_request_list_scene_empty = 2131493051;
        public static int zs_activity_view_article = 2131493053;
    }

    public static final class menu {
        private menu() {
        }

        public static int main_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
        public static int ic_notification_small = 2131623940;
        public static int playhaven = 2131623941;
        public static int playhaven_badge = 2131623942;
        public static int playhaven_overlay = 2131623943;
        public static int rounded_corners = 2131623944;
    }

    public static final class raw {
        private raw() {
        }

        public static int amazon_gc_prototype = 2131755008;
        public static int bfg_config = 2131755009;
        public static int bfg_override_settings = 2131755010;
        public static int bfgrating = 2131755011;
        public static int branding = 2131755012;
        public static int midnight_castle_c = 2131755020;
        public static int midnight_castle_gv = 2131755021;
    }

    public static final class string {
        private string() {
        }

        public static int app_id = 2131820575;
        public static int app_name = 2131820576;
        public static int appsflyer_dev_key = 2131820578;
        public static int aptentive_key = 2131820579;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820627;
        public static int default_web_client_id = 2131820677;
        public static int facebook_app_id = 2131820695;
        public static int firebase_database_url = 2131820698;
        public static int free_space_button = 2131820699;
        public static int free_space_message = 2131820700;
        public static int free_space_title = 2131820701;
        public static int gcm_defaultSenderId = 2131820702;
        public static int google_api_key = 2131820705;
        public static int google_app_id = 2131820706;
        public static int google_crash_reporting_api_key = 2131820707;
        public static int google_storage_bucket = 2131820708;
        public static int iron_source_ad_unit_key = 2131820717;
        public static int iron_source_app_id = 2131820718;
        public static int project_id = 2131820808;
        public static int welcome_to_our_help_center = 2131820870;
    }

    public static final class style {
        private style() {
        }

        public static int GCAlert = 2131886318;
        public static int GCOverlay = 2131886319;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rule = 2132017155;
        public static int network_security_config = 2132017158;
    }
}
