package com.telvator.bfglib;

public final class R {
    private R() {}

    public static final class anim {
        public static int toast_slide_down = 2130772002;
        public static int toast_slide_up = 2130772003;

        private anim() {}
    }

    public static final class array {
        public static int androidcolors = 2130903040;

        private array() {}
    }

    public static final class color {
        public static int aqua = 2131099677;
        public static int authflow_toast_name_color = 2131099678;
        public static int authflow_toast_welcome_color = 2131099679;
        public static int bfgblue = 2131099691;
        public static int black = 2131099692;
        public static int blue = 2131099693;
        public static int cornflower_blue = 2131099744;
        public static int darkblue = 2131099745;
        public static int darkgrey = 2131099746;
        public static int darkred = 2131099747;
        public static int fuchsia = 2131099794;
        public static int gray = 2131099795;
        public static int green = 2131099796;
        public static int havelock_blue = 2131099797;
        public static int help_center_button_bottom_gradient = 2131099798;
        public static int help_center_button_top_gradient = 2131099799;
        public static int help_center_icon_tint = 2131099800;
        public static int help_center_link_color = 2131099801;
        public static int help_center_title_color = 2131099802;
        public static int hyperlink_blue = 2131099805;
        public static int lightblue = 2131099806;
        public static int lightgrey = 2131099807;
        public static int lime = 2131099808;
        public static int maroon = 2131099809;
        public static int mediumblue = 2131099844;
        public static int navy = 2131099896;
        public static int olive = 2131099900;
        public static int purple = 2131099910;
        public static int rave_pw_placeholder_text = 2131099912;
        public static int rave_pw_text = 2131099913;
        public static int red = 2131099914;
        public static int royal_blue = 2131099917;
        public static int selected_year_label = 2131099922;
        public static int silver = 2131099923;
        public static int teal = 2131099930;
        public static int transparent = 2131099935;
        public static int tundora = 2131099936;
        public static int unselected_year_label = 2131099937;
        public static int white = 2131099938;
        public static int yellow = 2131099939;

        private color() {}
    }

    public static final class dimen {
        public static int authflow_toast_welcome_text_size = 2131165267;
        public static int help_center_button_text_size = 2131165359;
        public static int help_center_hyperlink_text_size = 2131165360;
        public static int help_center_landing_title_text_size = 2131165361;
        public static int large_text = 2131165372;
        public static int margin_checkbox = 2131165373;
        public static int medium_text = 2131165409;
        public static int padding_checkbox = 2131165620;
        public static int small_text = 2131165628;
        public static int year_picker_title_padding_left = 2131165649;
        public static int year_picker_title_padding_top = 2131165650;

        private dimen() {}
    }

    public static final class drawable {
        public static int androidsplash_black_down = 2131230809;
        public static int androidsplash_black_up = 2131230810;
        public static int androidsplash_down = 2131230811;
        public static int androidsplash_silver_down = 2131230812;
        public static int androidsplash_silver_up = 2131230813;
        public static int androidsplash_up = 2131230814;
        public static int bfg_gradient_wave_background_portrait = 2131230831;
        public static int bfg_logo = 2131230832;
        public static int checkbox_checked = 2131230841;
        public static int checkbox_survey = 2131230842;
        public static int checkbox_unchecked = 2131230843;
        public static int close_button = 2131230844;
        public static int frame = 2131230892;
        public static int gdpr_background = 2131230893;
        public static int gdpr_button_background = 2131230894;
        public static int gdpr_check = 2131230895;
        public static int gdpr_checkbox = 2131230896;
        public static int gdpr_checkbox_frame = 2131230897;
        public static int gdpr_checkbox_selected = 2131230898;
        public static int gdpr_checkbox_unselected = 2131230899;
        public static int gdpr_decline_button_bg = 2131230900;
        public static int help_center_button_background = 2131230903;
        public static int ic_add_black_24dp = 2131230904;
        public static int ic_arrow_back_black_24dp = 2131230905;
        public static int ic_arrow_back_white_18dp = 2131230906;
        public static int ic_arrow_drop_down_black_24dp = 2131230908;
        public static int ic_attach_file_black_24dp = 2131230909;
        public static int ic_close_black_48dp = 2131230917;
        public static int ic_help_black_72dp = 2131230918;
        public static int ic_send_black_24dp = 2131230926;
        public static int rounded_background = 2131230971;
        public static int rounded_background_edit_text = 2131230972;
        public static int universal_avatar_container = 2131230977;
        public static int universal_avatar_default = 2131230978;
        public static int universal_bg_toast = 2131230979;
        public static int web_button_back = 2131230980;
        public static int web_button_back_down = 2131230981;
        public static int year_selector_scrollbar = 2131230982;

        private drawable() {}
    }

    public static final class id {
        public static int af_welcome_avatar = 2131296342;
        public static int af_welcome_avatar_background = 2131296343;
        public static int af_welcome_exclamation = 2131296344;
        public static int af_welcome_rl = 2131296345;
        public static int af_welcome_user_name = 2131296346;
        public static int af_welcome_welcome_label = 2131296347;
        public static int appbar_request_list = 2131296357;
        public static int appbar_view_article = 2131296358;
        public static int article_voting_container = 2131296363;
        public static int articlesButton = 2131296364;
        public static int attachments_button = 2131296367;
        public static int attachments_container = 2131296368;
        public static int back_button = 2131296377;
        public static int background_image = 2131296378;
        public static int big_icon = 2131296391;
        public static int birth_year_field = 2131296392;
        public static int closeButton = 2131296426;
        public static int contactButton = 2131296442;
        public static int contact_us_button = 2131296443;
        public static int content_text = 2131296447;
        public static int content_title = 2131296448;
        public static int css_attribute = 2131296453;
        public static int description_field = 2131296464;
        public static int email_field = 2131296494;
        public static int field_entry = 2131296504;
        public static int field_label = 2131296505;
        public static int filename = 2131296507;
        public static int gdpr_accept_button = 2131296525;
        public static int gdpr_age_verification_container = 2131296526;
        public static int gdpr_checkbox_container = 2131296527;
        public static int gdpr_content = 2131296528;
        public static int gdpr_decline_button = 2131296529;
        public static int gdpr_dialog_number = 2131296530;
        public static int gdpr_fragment_container = 2131296531;
        public static int gdpr_inner_layout = 2131296532;
        public static int gdpr_instructions = 2131296533;
        public static int gdpr_message = 2131296534;
        public static int gdpr_minimal_age_verification_text = 2131296535;
        public static int gdpr_outer_layout = 2131296536;
        public static int gdpr_progress = 2131296537;
        public static int gdpr_progress_message = 2131296538;
        public static int gdpr_scroll_view = 2131296539;
        public static int gdpr_title = 2131296540;
        public static int gdpr_year_button = 2131296541;
        public static int header_icon_holder = 2131296550;
        public static int help_center_toolbar_container = 2131296553;
        public static int icon_container = 2131296562;
        public static int iv_header_icon = 2131296584;
        public static int legal_coppa_message = 2131296592;
        public static int myTicketsButton = 2131296676;
        public static int name_field = 2131296677;
        public static int notification_container = 2131296689;
        public static int notification_main = 2131296690;
        public static int progressBar1 = 2131296719;
        public static int remove_button = 2131296727;
        public static int request_list_compat_shadow = 2131296761;
        public static int request_list_coordinator_layout = 2131296762;
        public static int request_list_create_new_ticket_fab = 2131296763;
        public static int request_list_description_empty = 2131296764;
        public static int request_list_empty_start_conversation = 2131296765;
        public static int request_list_progressBar = 2131296772;
        public static int request_list_scene_root = 2131296774;
        public static int request_list_swipe_refresh_layout_empty = 2131296777;
        public static int request_list_toolbar = 2131296778;
        public static int request_list_zendesk_logo_empty = 2131296781;
        public static int scene_fragment_content = 2131296814;
        public static int scene_title = 2131296815;
        public static int send_button = 2131296839;
        public static int snackbar_overlay = 2131296849;
        public static int subject_field = 2131296877;
        public static int timestamp = 2131296919;
        public static int view_article_attachment_coordinator = 2131296943;
        public static int view_article_attachment_list = 2131296944;
        public static int view_article_compat_shadow = 2131296945;
        public static int view_article_content_webview = 2131296946;
        public static int view_article_frame = 2131296947;
        public static int view_article_progress = 2131296948;
        public static int view_article_toolbar = 2131296949;
        public static int year_label = 2131296964;

        private id() {}
    }

    public static final class integer {
        public static int large_text_size = 2131361806;
        public static int medium_text_size = 2131361814;
        public static int small_text_size = 2131361828;

        private integer() {}
    }

    public static final class layout {
        public static int bfg_toast = 2131492901;
        public static int bfg_transparent_progress_bar = 2131492902;
        public static int bfg_year_picker_item = 2131492903;
        public static int centered_progress_layout = 2131492906;
        public static int gdpr_checkbox = 2131492929;
        public static int gdpr_dialog = 2131492930;
        public static int gdpr_error_dialog = 2131492931;
        public static int gdpr_host = 2131492932;
        public static int inc_contact_us_attachment = 2131492936;
        public static int inc_contact_us_compact_row = 2131492937;
        public static int inc_contact_us_toolbar = 2131492938;
        public static int layout_notification_collapsed = 2131492939;
        public static int layout_notification_expanded = 2131492940;
        public static int web_loading = 2131493042;
        public static int zendesk_contact_us_layout = 2131493043;
        public static int zendesk_landing_layout = 2131493044;
        public static int zs_activity_request_list_override = 2131493049;
        public static int zs_activity_request_list_scene_empty_override = 2131493052;
        public static int zs_activity_view_article_override = 2131493054;

        private layout() {}
    }

    public static final class raw {
        public static int git_hash = 2131755017;
        public static int sample_policies = 2131755022;

        private raw() {}
    }

    public static final class string {
        public static int BFGCONST_AMAZON_SUPPORT_ID = 2131820544;
        public static int BFGCONST_GOOGLE_SUPPORT_ID = 2131820545;
        public static int attachment_permissions_required = 2131820583;
        public static int authflow_toast_welcome = 2131820584;
        public static int back = 2131820585;
        public static int back_button = 2131820586;
        public static int bigfish = 2131820606;
        public static int cancel = 2131820616;
        public static int cancel_text = 2131820617;
        public static int change_username = 2131820619;
        public static int clear_tokens = 2131820625;
        public static int close_button_description = 2131820626;
        public static int connect = 2131820669;
        public static int contact_us = 2131820671;
        public static int coppa_failure_dialogue = 2131820672;
        public static int country_domain_suffix_codes = 2131820674;
        public static int custom_notification_background_image = 2131820675;
        public static int default_notification_channel_title = 2131820676;
        public static int description_label = 2131820678;
        public static int download = 2131820679;
        public static int download_bfg_app_strategy_guide_message = 2131820680;
        public static int downloading_new_skin_for_application = 2131820681;
        public static int email_consent_dialogue = 2131820682;
        public static int email_label = 2131820683;
        public static int empty_field_error_dialogue = 2131820684;
        public static int error_header = 2131820685;
        public static int facebook_app_id = 2131820695;
        public static int facebook_client_token = 2131820696;
        public static int generic_error_dialogue = 2131820703;
        public static int google = 2131820704;
        public static int help_articles = 2131820709;
        public static int invalid_email_warning = 2131820716;
        public static int landing_page_header_description = 2131820720;
        public static int load_request_error_dialogue = 2131820721;
        public static int loading = 2131820722;
        public static int loading_message = 2131820723;
        public static int log_out = 2131820724;
        public static int mandatory_field_indicator = 2131820725;
        public static int medium_text = 2131820746;
        public static int my_tickets = 2131820783;
        public static int name_label = 2131820784;
        public static int network_error_message = 2131820786;
        public static int network_error_title = 2131820787;
        public static int newsletter_emailaddress = 2131820788;
        public static int newsletter_emailtext = 2131820789;
        public static int newsletter_emailtitle = 2131820790;
        public static int no_connection = 2131820791;
        public static int no_connection_store_amazon = 2131820792;
        public static int no_connection_store_google = 2131820793;
        public static int no_connection_title = 2131820794;
        public static int notification_icon = 2131820796;
        public static int ok = 2131820797;
        public static int pick_birth_year_title = 2131820803;
        public static int policies_placeholder = 2131820804;
        public static int policy_index_placeholder = 2131820805;
        public static int policy_number_template = 2131820806;
        public static int send_button = 2131820844;
        public static int sending_feedback = 2131820845;
        public static int service_error_message = 2131820846;
        public static int service_error_title = 2131820847;
        public static int small_text = 2131820848;
        public static int status = 2131820849;
        public static int subject_label = 2131820851;
        public static int twitter = 2131820862;
        public static int uploading_attachments = 2131820863;
        public static int welcome_to_our_help_center = 2131820870;
        public static int zendesk_custom_field_submission_error = 2131820871;
        public static int zendesk_generic_submission_error = 2131820872;

        private string() {}
    }

    public static final class style {
        public static int BFG_Material_DarkActionBar_Fullscreen = 2131886088;
        public static int Gdpr_Light_CompoundButton_CheckBox = 2131886320;
        public static int Gdpr_Light_DarkActionBar_Fullscreen = 2131886321;
        public static int TranslucentDialog = 2131886656;
        public static int WelcomeToastAlertDialogAnimation = 2131886657;
        public static int ccsTranslucentDialog = 2131886924;
        public static int tooltip_bubble_text = 2131886933;
        public static int year_selector_scrollbar_style = 2131886934;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132017158;

        private xml() {}
    }
}
