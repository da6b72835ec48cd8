package com.quadafen.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class plurals {
        public static int history_misses = 0x7f090000;
        public static int history_task_count = 0x7f090001;
        public static int history_trend_subtitle = 0x7f090002;
        public static int modules_my_games = 0x7f090003;
        public static int result_attempts = 0x7f090004;
        public static int time_pressure_seconds_remaining = 0x7f090005;

        private plurals() {}
    }

    public static final class string {
        public static int action_back = 0x7f0a0000;
        public static int action_cancel = 0x7f0a0001;
        public static int action_close = 0x7f0a0002;
        public static int action_confirm = 0x7f0a0003;
        public static int action_delete = 0x7f0a0004;
        public static int action_games_store = 0x7f0a0005;
        public static int action_import = 0x7f0a0006;
        public static int action_play_setup = 0x7f0a0007;
        public static int action_progress = 0x7f0a0008;
        public static int action_settings = 0x7f0a0009;
        public static int action_stop = 0x7f0a000a;
        public static int app_name = 0x7f0a000c;
        public static int backup_confirm_body = 0x7f0a000e;
        public static int backup_confirm_title = 0x7f0a000f;
        public static int backup_contents = 0x7f0a0010;
        public static int backup_export = 0x7f0a0011;
        public static int backup_export_failure = 0x7f0a0012;
        public static int backup_export_success = 0x7f0a0013;
        public static int backup_import = 0x7f0a0014;
        public static int backup_import_behavior = 0x7f0a0015;
        public static int backup_import_failure = 0x7f0a0016;
        public static int backup_invalid = 0x7f0a0017;
        public static int backup_privacy = 0x7f0a0018;
        public static int backup_summary = 0x7f0a0019;
        public static int backup_title = 0x7f0a001a;
        public static int history_accuracy = 0x7f0a0027;
        public static int history_accuracy_chart = 0x7f0a0028;
        public static int history_all_rounds = 0x7f0a0029;
        public static int history_by_operation = 0x7f0a002a;
        public static int history_clear_body = 0x7f0a002b;
        public static int history_clear_title = 0x7f0a002c;
        public static int history_empty_body = 0x7f0a002d;
        public static int history_empty_title = 0x7f0a002e;
        public static int history_guide_80 = 0x7f0a002f;
        public static int history_hardest = 0x7f0a0030;
        public static int history_hardest_subtitle = 0x7f0a0031;
        public static int history_lower_faster = 0x7f0a0032;
        public static int history_metric_first_try = 0x7f0a0033;
        public static int history_metric_per_task = 0x7f0a0034;
        public static int history_metric_rounds = 0x7f0a0035;
        public static int history_metric_tasks = 0x7f0a0036;
        public static int history_missed = 0x7f0a0037;
        public static int history_older_newer = 0x7f0a0038;
        public static int history_operation_subtitle = 0x7f0a0039;
        public static int history_round_timing = 0x7f0a003a;
        public static int history_speed_chart = 0x7f0a003b;
        public static int history_tallest_bar = 0x7f0a003c;
        public static int history_thinking = 0x7f0a003d;
        public static int history_trend_title = 0x7f0a003e;
        public static int language_device_default = 0x7f0a0041;
        public static int language_english = 0x7f0a0042;
        public static int language_label = 0x7f0a0043;
        public static int language_name_de = 0x7f0a0044;
        public static int language_name_en = 0x7f0a0045;
        public static int language_name_es = 0x7f0a0046;
        public static int language_name_fr = 0x7f0a0047;
        public static int language_name_it = 0x7f0a0048;
        public static int language_name_pl = 0x7f0a0049;
        public static int language_name_ru = 0x7f0a004a;
        public static int language_name_sr = 0x7f0a004b;
        public static int language_name_zh_hans = 0x7f0a004c;
        public static int language_serbian = 0x7f0a004d;
        public static int module_host_arcade_explanation = 0x7f0a0087;
        public static int module_host_arcade_title = 0x7f0a0088;
        public static int module_host_content = 0x7f0a0089;
        public static int module_host_continue_setup = 0x7f0a008a;
        public static int module_host_error_title = 0x7f0a008b;
        public static int module_host_exercise_language = 0x7f0a008c;
        public static int module_host_exercise_language_hint = 0x7f0a008d;
        public static int module_host_finished = 0x7f0a008e;
        public static int module_host_first_try_duration = 0x7f0a008f;
        public static int module_host_gardens_completed = 0x7f0a0090;
        public static int module_host_invalid_result = 0x7f0a0091;
        public static int module_host_keep_playing = 0x7f0a0092;
        public static int module_host_quit = 0x7f0a0093;
        public static int module_host_quit_body = 0x7f0a0094;
        public static int module_host_quit_title = 0x7f0a0095;
        public static int module_host_save_failed = 0x7f0a0096;
        public static int module_host_shell = 0x7f0a0097;
        public static int module_host_tags = 0x7f0a0098;
        public static int modules_arcade_cleanup = 0x7f0a0099;
        public static int modules_arcade_coverage = 0x7f0a009a;
        public static int modules_arcade_last_round = 0x7f0a009b;
        public static int modules_arcade_motor_misses = 0x7f0a009c;
        public static int modules_arcade_score = 0x7f0a009d;
        public static int modules_built_in = 0x7f0a009e;
        public static int modules_checking_signatures = 0x7f0a009f;
        public static int modules_downloaded = 0x7f0a00a0;
        public static int modules_file_open_failure = 0x7f0a00a1;
        public static int modules_game_area = 0x7f0a00a2;
        public static int modules_import_failure = 0x7f0a00a3;
        public static int modules_import_files = 0x7f0a00a4;
        public static int modules_import_limit = 0x7f0a00a5;
        public static int modules_installed_version = 0x7f0a00a6;
        public static int modules_offline = 0x7f0a00a7;
        public static int modules_ready = 0x7f0a00a8;
        public static int modules_select_profile_play = 0x7f0a00a9;
        public static int modules_select_profile_start = 0x7f0a00aa;
        public static int modules_store_download = 0x7f0a00ab;
        public static int modules_title = 0x7f0a00ac;
        public static int operation_add = 0x7f0a00af;
        public static int operation_divide = 0x7f0a00b0;
        public static int operation_dividend_max = 0x7f0a00b1;
        public static int operation_divisor_max = 0x7f0a00b2;
        public static int operation_largest_number = 0x7f0a00b3;
        public static int operation_max_x = 0x7f0a00b4;
        public static int operation_max_y = 0x7f0a00b5;
        public static int operation_multiply = 0x7f0a00b6;
        public static int operation_roman = 0x7f0a00b7;
        public static int operation_subtract = 0x7f0a00b8;
        public static int profiles_backup = 0x7f0a00b9;
        public static int profiles_choose_avatar = 0x7f0a00ba;
        public static int profiles_delete_body = 0x7f0a00bb;
        public static int profiles_delete_player = 0x7f0a00bc;
        public static int profiles_delete_title = 0x7f0a00bd;
        public static int profiles_edit_description = 0x7f0a00be;
        public static int profiles_edit_player = 0x7f0a00bf;
        public static int profiles_name = 0x7f0a00c0;
        public static int profiles_new_player = 0x7f0a00c1;
        public static int profiles_privacy = 0x7f0a00c2;
        public static int profiles_save = 0x7f0a00c3;
        public static int profiles_title = 0x7f0a00c4;
        public static int quiz_backspace = 0x7f0a00c5;
        public static int quiz_continue = 0x7f0a00c6;
        public static int quiz_correct = 0x7f0a00c7;
        public static int quiz_quit = 0x7f0a00c8;
        public static int quiz_quit_body = 0x7f0a00c9;
        public static int quiz_quit_title = 0x7f0a00ca;
        public static int quiz_task_progress = 0x7f0a00cb;
        public static int quiz_try_again = 0x7f0a00cc;
        public static int result_again = 0x7f0a00cf;
        public static int result_first_try_percent = 0x7f0a00d0;
        public static int result_for_practice = 0x7f0a00d1;
        public static int result_headline_good = 0x7f0a00d2;
        public static int result_headline_great = 0x7f0a00d3;
        public static int result_headline_practice = 0x7f0a00d4;
        public static int result_per_task = 0x7f0a00d5;
        public static int result_subline_good = 0x7f0a00d6;
        public static int result_subline_great = 0x7f0a00d7;
        public static int result_subline_practice = 0x7f0a00d8;
        public static int result_time_expired = 0x7f0a00d9;
        public static int result_total = 0x7f0a00da;
        public static int roman_direction = 0x7f0a00db;
        public static int roman_direction_help = 0x7f0a00dc;
        public static int roman_hint_read = 0x7f0a00dd;
        public static int roman_hint_write = 0x7f0a00de;
        public static int roman_mixed = 0x7f0a00df;
        public static int roman_read = 0x7f0a00e0;
        public static int roman_write = 0x7f0a00e1;
        public static int service_error_backup_export = 0x7f0a00e3;
        public static int service_error_backup_import = 0x7f0a00e4;
        public static int service_error_backup_invalid = 0x7f0a00e5;
        public static int service_error_backup_too_large = 0x7f0a00e6;
        public static int service_error_backup_unsupported = 0x7f0a00e7;
        public static int service_error_module_invalid = 0x7f0a00e8;
        public static int service_error_module_signature = 0x7f0a00e9;
        public static int service_error_module_storage = 0x7f0a00ea;
        public static int service_error_module_too_large = 0x7f0a00eb;
        public static int service_error_store_download = 0x7f0a00ec;
        public static int service_error_store_download_invalid = 0x7f0a00ed;
        public static int service_error_store_timeout = 0x7f0a00ee;
        public static int service_error_store_unavailable = 0x7f0a00ef;
        public static int service_error_store_update_required = 0x7f0a00f0;
        public static int service_error_with_detail = 0x7f0a00f1;
        public static int setup_change_profile = 0x7f0a00f2;
        public static int setup_enable_operation = 0x7f0a00f3;
        public static int setup_max_sum = 0x7f0a00f4;
        public static int setup_no_limit = 0x7f0a00f5;
        public static int setup_seconds = 0x7f0a00f6;
        public static int setup_start = 0x7f0a00f7;
        public static int setup_subtitle = 0x7f0a00f8;
        public static int setup_task_count = 0x7f0a00f9;
        public static int setup_time_race = 0x7f0a00fa;
        public static int setup_total = 0x7f0a00fb;
        public static int setup_visual_help = 0x7f0a00fc;
        public static int setup_visual_help_detail = 0x7f0a00fd;
        public static int store_all_games = 0x7f0a0103;
        public static int store_all_subjects = 0x7f0a0104;
        public static int store_all_types = 0x7f0a0105;
        public static int store_available_version = 0x7f0a0106;
        public static int store_cached = 0x7f0a0107;
        public static int store_catalog_current = 0x7f0a0108;
        public static int store_catalog_unavailable = 0x7f0a0109;
        public static int store_connected = 0x7f0a010a;
        public static int store_connection = 0x7f0a010b;
        public static int store_connection_auto = 0x7f0a010c;
        public static int store_connection_lan = 0x7f0a010d;
        public static int store_connection_tailscale = 0x7f0a010e;
        public static int store_content_geography = 0x7f0a010f;
        public static int store_content_math = 0x7f0a0110;
        public static int store_content_to_play = 0x7f0a0111;
        public static int store_download = 0x7f0a0112;
        public static int store_download_confirm = 0x7f0a0113;
        public static int store_download_failed = 0x7f0a0114;
        public static int store_download_install = 0x7f0a0115;
        public static int store_download_stopped = 0x7f0a0116;
        public static int store_empty = 0x7f0a0117;
        public static int store_filters_connection = 0x7f0a0118;
        public static int store_finishing_current = 0x7f0a0119;
        public static int store_game_type = 0x7f0a011a;
        public static int store_genre_action = 0x7f0a011b;
        public static int store_genre_aim = 0x7f0a011c;
        public static int store_genre_delivery = 0x7f0a011d;
        public static int store_genre_maze = 0x7f0a011e;
        public static int store_genre_memory = 0x7f0a011f;
        public static int store_genre_platform = 0x7f0a0120;
        public static int store_genre_puzzle = 0x7f0a0121;
        public static int store_genre_race = 0x7f0a0122;
        public static int store_hide_filters = 0x7f0a0123;
        public static int store_home_network = 0x7f0a0124;
        public static int store_installed = 0x7f0a0125;
        public static int store_last_check = 0x7f0a0126;
        public static int store_loading = 0x7f0a0127;
        public static int store_new_games = 0x7f0a0128;
        public static int store_previous_preserved = 0x7f0a0129;
        public static int store_privacy = 0x7f0a012a;
        public static int store_public = 0x7f0a012b;
        public static int store_ready = 0x7f0a012c;
        public static int store_refresh = 0x7f0a012d;
        public static int store_search = 0x7f0a012e;
        public static int store_shown = 0x7f0a012f;
        public static int store_state_current = 0x7f0a0130;
        public static int store_state_incompatible = 0x7f0a0131;
        public static int store_state_new = 0x7f0a0132;
        public static int store_state_newer = 0x7f0a0133;
        public static int store_state_update = 0x7f0a0134;
        public static int store_stop_after_current = 0x7f0a0135;
        public static int store_subject = 0x7f0a0136;
        public static int store_tailscale = 0x7f0a0137;
        public static int store_thumbnail_description = 0x7f0a0138;
        public static int store_title = 0x7f0a0139;
        public static int store_update = 0x7f0a013a;
        public static int store_update_all = 0x7f0a013b;
        public static int store_update_selected_title = 0x7f0a013c;
        public static int store_updates = 0x7f0a013d;
        public static int store_verified_subjects = 0x7f0a013e;
        public static int store_view = 0x7f0a013f;
        public static int store_whats_new = 0x7f0a0140;
        public static int time_pressure_expired = 0x7f0a0144;
        public static int time_pressure_solved = 0x7f0a0145;

        private string() {}
    }

    public static final class style {
        public static int Theme_Quadafen = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;

        private xml() {}
    }
}
