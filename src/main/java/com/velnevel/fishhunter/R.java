package com.velnevel.fishhunter;

public final class R {

    public static final class color {
        public static final int black = 2131034145;
        public static final int blue_500 = 2131034146;
        public static final int blue_700 = 2131034147;
        public static final int blue_900 = 2131034148;
        public static final int ic_launcher_background = 2131034188;
        public static final int white = 2131034232;
        public static final int yellow_500 = 2131034233;
        public static final int yellow_900 = 2131034234;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bathymetric_boat = 2131165264;
        public static final int bathymetric_map_continue_icon = 2131165265;
        public static final int bathymetric_map_stop_icon = 2131165266;
        public static final int bathymetric_me = 2131165267;
        public static final int cloud_weather_icon = 2131165276;
        public static final int computer_icon = 2131165298;
        public static final int directional_background = 2131165299;
        public static final int directional_expand_icon = 2131165300;
        public static final int directional_rotate_front_icon = 2131165301;
        public static final int directional_texture_atlas = 2131165302;
        public static final int drizzle_weather_icon = 2131165303;
        public static final int fish_image = 2131165304;
        public static final int fishhunter_3d = 2131165305;
        public static final int fishhunter_military = 2131165306;
        public static final int fishhunter_pro = 2131165307;
        public static final int fog_weather_icon = 2131165308;
        public static final int folder_open_icon = 2131165309;
        public static final int grassimage_03 = 2131165312;
        public static final int grassimage_06 = 2131165313;
        public static final int grassimage_10 = 2131165314;
        public static final int grassimage_11 = 2131165315;
        public static final int grassimage_12 = 2131165316;
        public static final int grassimage_15 = 2131165317;
        public static final int ic_launcher_background = 2131165325;
        public static final int ic_launcher_foreground = 2131165326;
        public static final int map_marker_session_point = 2131165328;
        public static final int message_icon = 2131165349;
        public static final int more_icon = 2131165350;
        public static final int no_species_image = 2131165351;
        public static final int rain_weather_icon = 2131165365;
        public static final int side_menu_pull_icon = 2131165366;
        public static final int snow_weather_icon = 2131165367;
        public static final int sonar_background = 2131165368;
        public static final int sonar_icon = 2131165369;
        public static final int sonar_view_3d_fishing = 2131165370;
        public static final int sonar_view_bathymetric = 2131165371;
        public static final int sonar_view_bottommapping = 2131165372;
        public static final int sonar_view_directionalview = 2131165373;
        public static final int sonar_view_fishing = 2131165374;
        public static final int sonar_view_icefishing = 2131165375;
        public static final int sunny_weather_icon = 2131165376;
        public static final int thunderstorm_weather_icon = 2131165378;
        public static final int top_menu_pull_icon = 2131165381;
        public static final int umbrella_outline_icon = 2131165382;
        public static final int underwater_background = 2131165383;
        public static final int weather_icon = 2131165384;
        public static final int weed01 = 2131165385;

        private drawable() {
        }
    }

    public static final class font {
        public static final int asap_bold = 2131230720;
        public static final int asap_italic = 2131230721;
        public static final int asap_medium = 2131230722;
        public static final int asap_regular = 2131230723;
        public static final int asap_semibold = 2131230724;

        private font() {
        }
    }

    public static final class id {
        public static final int btnInfowindowNavigate = 2131296331;
        public static final int compose_scan_panel_view = 2131296343;
        public static final int tvDepth = 2131296485;

        private id() {
        }
    }

    public static final class layout {
        public static final int mapbox_marker_view = 2131492899;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int drip = 2131623936;
        public static final int ping = 2131623938;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int background_location_permission_rationale_message = 2131689501;
        public static final int bathymetric_map_check_connection = 2131689502;
        public static final int bathymetric_map_connect_sonar = 2131689503;
        public static final int bathymetric_map_final_greeting = 2131689504;
        public static final int bathymetric_map_history_map_marker_cta_text = 2131689505;
        public static final int bathymetric_map_search_for_location = 2131689506;
        public static final int bathymetric_map_sonar_connected = 2131689507;
        public static final int bathymetric_map_valid_location = 2131689508;
        public static final int bottom_map_history_map_marker_cta_text = 2131689509;
        public static final int bottom_mapping_enter_distance_state_reeling_placeholder = 2131689510;
        public static final int bottom_mapping_enter_distance_state_reeling_title = 2131689511;
        public static final int bottom_mapping_enter_distance_state_trolling_placeholder = 2131689512;
        public static final int bottom_mapping_enter_distance_state_trolling_title = 2131689513;
        public static final int bottom_mapping_feet = 2131689514;
        public static final int bottom_mapping_history_distance_display = 2131689515;
        public static final int bottom_mapping_history_min_max_depth_display = 2131689516;
        public static final int bottom_mapping_instruction_state_content = 2131689517;
        public static final int bottom_mapping_instruction_state_title = 2131689518;
        public static final int bottom_mapping_km_per_hour = 2131689519;
        public static final int bottom_mapping_meters = 2131689520;
        public static final int bottom_mapping_miles_per_hour = 2131689521;
        public static final int bottom_mapping_reeling = 2131689522;
        public static final int bottom_mapping_trolling = 2131689523;
        public static final int bottom_mapping_trolling_add_gps_state_checkbox_label = 2131689524;
        public static final int bottom_mapping_trolling_add_gps_state_title = 2131689525;
        public static final int bottom_mapping_trolling_counter_state_reeling_title = 2131689526;
        public static final int bottom_mapping_trolling_counter_state_trolling_title = 2131689527;
        public static final int bottom_nav_message_title = 2131689528;
        public static final int bottom_nav_more_title = 2131689529;
        public static final int bottom_nav_sonar_title = 2131689530;
        public static final int bottom_nav_weather_title = 2131689531;
        public static final int button_cancel = 2131689532;
        public static final int button_dismiss = 2131689533;
        public static final int button_done = 2131689534;
        public static final int button_edit = 2131689535;
        public static final int button_go = 2131689536;
        public static final int button_next = 2131689537;
        public static final int button_no = 2131689538;
        public static final int button_ok = 2131689539;
        public static final int button_reboot_sonar = 2131689540;
        public static final int button_request = 2131689541;
        public static final int button_restart = 2131689542;
        public static final int button_setting = 2131689543;
        public static final int button_start = 2131689544;
        public static final int button_submit = 2131689545;
        public static final int button_yes = 2131689546;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131689556;
        public static final int communication_with_sonar_is_unstable = 2131689575;
        public static final int connection_initialization_failure = 2131689576;
        public static final int default_web_client_id = 2131689580;
        public static final int depth_feet = 2131689581;
        public static final int depth_meter = 2131689582;
        public static final int direction_east = 2131689583;
        public static final int direction_north = 2131689584;
        public static final int direction_south = 2131689585;
        public static final int direction_west = 2131689586;
        public static final int distance_km = 2131689587;
        public static final int distance_mile = 2131689588;
        public static final int feet_text = 2131689594;
        public static final int firebase_database_url = 2131689595;
        public static final int fish_species_detail_title = 2131689596;
        public static final int fish_species_title = 2131689597;
        public static final int fishhunter_faq_title = 2131689598;
        public static final int fishhunter_manual_title = 2131689599;
        public static final int fishhunter_shop_title = 2131689600;
        public static final int fishhunter_sonar_detail_title = 2131689601;
        public static final int fishhunter_type_3d = 2131689602;
        public static final int fishhunter_type_military = 2131689603;
        public static final int fishhunter_type_pro = 2131689604;
        public static final int fishhunter_type_unknown = 2131689605;
        public static final int gcm_defaultSenderId = 2131689606;
        public static final int generic_error_modal_message = 2131689607;
        public static final int generic_error_modal_title = 2131689608;
        public static final int google_api_key = 2131689609;
        public static final int google_app_id = 2131689610;
        public static final int google_crash_reporting_api_key = 2131689611;
        public static final int google_storage_bucket = 2131689612;
        public static final int help_screen_check_faq_tips = 2131689613;
        public static final int help_screen_choose_your_issue = 2131689614;
        public static final int help_screen_choose_your_model = 2131689615;
        public static final int help_screen_description_of_issue = 2131689616;
        public static final int help_screen_did_this_help = 2131689617;
        public static final int help_screen_how_can_help = 2131689618;
        public static final int help_screen_your_email = 2131689619;
        public static final int issue_type_connectivity = 2131689622;
        public static final int issue_type_hardware = 2131689623;
        public static final int issue_type_maps = 2131689624;
        public static final int issue_type_other = 2131689625;
        public static final int issue_type_sonar = 2131689626;
        public static final int issue_type_weather = 2131689627;
        public static final int location_permission_rationale_message = 2131689628;
        public static final int mapbox_access_token = 2131689629;
        public static final int mapping_history_button_new_map = 2131689644;
        public static final int mapping_history_button_show_on_map = 2131689645;
        public static final int menu_item_auto = 2131689646;
        public static final int menu_item_color = 2131689647;
        public static final int menu_item_color_map = 2131689648;
        public static final int menu_item_continue = 2131689649;
        public static final int menu_item_fish_sensitivity = 2131689650;
        public static final int menu_item_flasher_view = 2131689651;
        public static final int menu_item_front = 2131689652;
        public static final int menu_item_green = 2131689653;
        public static final int menu_item_grid = 2131689654;
        public static final int menu_item_left = 2131689655;
        public static final int menu_item_orange = 2131689656;
        public static final int menu_item_orientation = 2131689657;
        public static final int menu_item_power_slider = 2131689658;
        public static final int menu_item_range = 2131689659;
        public static final int menu_item_raw_data = 2131689660;
        public static final int menu_item_right = 2131689661;
        public static final int menu_item_scale = 2131689662;
        public static final int menu_item_shallow_water = 2131689663;
        public static final int menu_item_sound = 2131689664;
        public static final int menu_item_stop = 2131689665;
        public static final int menu_item_surface_filter = 2131689666;
        public static final int menu_item_tilt = 2131689667;
        public static final int menu_item_tilt_full = 2131689668;
        public static final int menu_item_tilt_med = 2131689669;
        public static final int menu_item_track = 2131689670;
        public static final int messages_notification_channel_id = 2131689671;
        public static final int meter_text = 2131689672;
        public static final int min_max_temperature_celsius = 2131689673;
        public static final int min_max_temperature_fahrenheit = 2131689674;
        public static final int model_type_3d = 2131689675;
        public static final int model_type_military = 2131689676;
        public static final int model_type_none = 2131689677;
        public static final int model_type_pro = 2131689678;
        public static final int optimizing_range_settings = 2131689683;
        public static final int pair_instruction_1 = 2131689684;
        public static final int pair_instruction_2 = 2131689685;
        public static final int pair_instruction_3 = 2131689686;
        public static final int pair_instruction_4 = 2131689687;
        public static final int pair_instruction_button_next = 2131689688;
        public static final int permission_denied_message = 2131689689;
        public static final int permission_denied_title = 2131689690;
        public static final int privacy_policy_title = 2131689691;
        public static final int project_id = 2131689692;
        public static final int settings_app_version = 2131689697;
        public static final int settings_item_documents = 2131689698;
        public static final int settings_item_get_help = 2131689699;
        public static final int settings_item_support = 2131689700;
        public static final int settings_item_units = 2131689701;
        public static final int settings_title = 2131689702;
        public static final int shallow_water_mode_toast_message = 2131689703;
        public static final int sonar_close_stream_content = 2131689704;
        public static final int sonar_close_stream_title = 2131689705;
        public static final int sonar_not_responding = 2131689706;
        public static final int sonar_silent_please_reboot = 2131689707;
        public static final int sonar_transducer_not_active = 2131689708;
        public static final int sonar_view_3d_fishing = 2131689709;
        public static final int sonar_view_bathymetric_map = 2131689710;
        public static final int sonar_view_bottom_mapping = 2131689711;
        public static final int sonar_view_directional_casting = 2131689712;
        public static final int sonar_view_fishing = 2131689713;
        public static final int sonar_view_ice_fishing = 2131689714;
        public static final int species_detail_bait_label = 2131689715;
        public static final int species_detail_habitat_label = 2131689716;
        public static final int species_detail_water_type_label = 2131689717;
        public static final int submit_help_disclaim_message = 2131689719;
        public static final int submit_help_email_subject = 2131689720;
        public static final int submit_help_error_message = 2131689721;
        public static final int submit_help_success_message = 2131689722;
        public static final int submit_help_success_title = 2131689723;
        public static final int temperature_celsius = 2131689726;
        public static final int temperature_fahrenheit = 2131689727;
        public static final int text_depth = 2131689729;
        public static final int text_distance = 2131689730;
        public static final int text_na = 2131689731;
        public static final int welcome_modal_checkbox_title = 2131689732;
        public static final int welcome_modal_message = 2131689733;
        public static final int welcome_modal_title = 2131689734;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_FishHunterSonar = 2131755288;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int network_security_config = 2131886083;

        private xml() {
        }
    }

    private R() {
    }
}
