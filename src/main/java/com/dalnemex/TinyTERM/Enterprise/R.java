package com.dalnemex.TinyTERM.Enterprise;

public final class R {
    public static final class anim {
        public static final int slide_from_bottom=0x7f040000;
        public static final int slide_from_left=0x7f040001;
        public static final int slide_from_right=0x7f040002;
        public static final int slide_from_top=0x7f040003;
        public static final int slide_to_bottom=0x7f040004;
        public static final int slide_to_left=0x7f040005;
        public static final int slide_to_right=0x7f040006;
        public static final int slide_to_top=0x7f040007;
    }
    public static final class array {
        public static final int configuration_lock_require_pass_options=0x7f0b0006;
        public static final int configuration_lock_require_pass_values=0x7f0b0007;
        public static final int ibm3270_emulation_types=0x7f0b0001;
        public static final int ibm5250_emulation_types=0x7f0b0002;
        public static final int ib_orientation_types=0x7f0b0005;
        public static final int orientation_type_entries=0x7f0b0003;
        public static final int orientation_type_values=0x7f0b0004;
        public static final int pref_example_list_titles=0x7f0b0008;
        public static final int pref_example_list_values=0x7f0b0009;
        public static final int pref_sync_frequency_titles=0x7f0b000a;
        public static final int pref_sync_frequency_values=0x7f0b000b;
        public static final int unix_emulation_types=0x7f0b0000;
    }
    public static final class attr {
        public static final int keyboardFile=0x7f010000;
        public static final int keyboardName=0x7f010001;
    }
    public static final class color {
        public static final int dark_gray=0x7f090003;
        public static final int dark_red=0x7f090006;
        public static final int gray=0x7f090001;
        public static final int light_blue=0x7f090004;
        public static final int light_gray=0x7f090002;
        public static final int light_red=0x7f090005;
        public static final int white=0x7f090000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0a0000;
        public static final int activity_vertical_margin=0x7f0a0001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int delete=0x7f020001;
        public static final int expand_button_selector=0x7f020002;
        public static final int forward=0x7f020003;
        public static final int gear=0x7f020004;
        public static final int gray_button_selector=0x7f020005;
        public static final int ic_action_about=0x7f020006;
        public static final int ic_action_expand=0x7f020007;
        public static final int ic_action_expand_bright=0x7f020008;
        public static final int ic_action_keyboard=0x7f020009;
        public static final int ic_action_new=0x7f02000a;
        public static final int ic_action_next_item=0x7f02000b;
        public static final int ic_action_next_item_bright=0x7f02000c;
        public static final int ic_action_prev_item=0x7f02000d;
        public static final int ic_action_prev_item_bright=0x7f02000e;
        public static final int ic_action_save=0x7f02000f;
        public static final int ic_action_up=0x7f020010;
        public static final int ic_default=0x7f020011;
        public static final int ic_launcher=0x7f020012;
        public static final int launcher_dev=0x7f020013;
        public static final int launcher_ent=0x7f020014;
        public static final int launcher_itx2=0x7f020015;
        public static final int launcher_pro=0x7f020016;
        public static final int next_button_selector=0x7f020017;
        public static final int prev_button_selector=0x7f020018;
        public static final int pulldown_arrow=0x7f020019;
        public static final int rect_text_edit=0x7f02001a;
        public static final int red_button_selector=0x7f02001b;
        public static final int stop=0x7f02001c;
        public static final int stop_bright=0x7f02001d;
        public static final int stop_button_selector=0x7f02001e;
        public static final int white_button_selector=0x7f02001f;
    }
    public static final class id {
        public static final int about_apk=0x7f0d0003;
        public static final int about_app_version=0x7f0d0004;
        public static final int about_application_name=0x7f0d0002;
        public static final int about_device_identifier=0x7f0d0005;
        public static final int about_feature_list=0x7f0d0006;
        public static final int about_icon=0x7f0d0001;
        public static final int about_table=0x7f0d0000;
        public static final int action_configuration_list=0x7f0d00a0;
        public static final int action_delete_config=0x7f0d0068;
        public static final int action_edit_configurations=0x7f0d009d;
        public static final int action_settings=0x7f0d009c;
        public static final int action_show_emulation=0x7f0d009e;
        public static final int auto_connect_label=0x7f0d001d;
        public static final int auto_connect_section=0x7f0d001c;
        public static final int auto_connect_switch=0x7f0d001e;
        public static final int auto_reconnect_label=0x7f0d0020;
        public static final int auto_reconnect_section=0x7f0d001f;
        public static final int auto_reconnect_switch=0x7f0d0021;
        public static final int brower_config_button=0x7f0d0044;
        public static final int bs_sends_del=0x7f0d0035;
        public static final int bs_sends_del_section=0x7f0d0034;
        public static final int bs_sends_del_switch=0x7f0d0036;
        public static final int button_delete_config=0x7f0d0069;
        public static final int button_stop_connection=0x7f0d006b;
        public static final int dalneMexKeyboard=0x7f0d0052;
        public static final int cenTELayoutView=0x7f0d004e;
        public static final int cenTEView1=0x7f0d0050;
        public static final int check_item_box=0x7f0d0067;
        public static final int check_item_desc=0x7f0d0066;
        public static final int close_on_disconnect=0x7f0d003a;
        public static final int close_on_disconnect_switch=0x7f0d003b;
        public static final int col_field=0x7f0d0049;
        public static final int color_palette=0x7f0d0007;
        public static final int config_action_connect=0x7f0d009a;
        public static final int config_action_disconnect=0x7f0d009b;
        public static final int config_section_config=0x7f0d0008;
        public static final int config_title=0x7f0d006a;
        public static final int configuration_name=0x7f0d000f;
        public static final int configuration_name_field=0x7f0d0009;
        public static final int configuration_url_field=0x7f0d000a;
        public static final int connection_hostname_field=0x7f0d0010;
        public static final int connection_password_field=0x7f0d0019;
        public static final int connection_port_field=0x7f0d0011;
        public static final int connection_prot_label=0x7f0d0012;
        public static final int connection_protocol=0x7f0d0013;
        public static final int connection_type_ssh=0x7f0d0015;
        public static final int connection_type_ssl_tls=0x7f0d0017;
        public static final int connection_type_starttls=0x7f0d0016;
        public static final int connection_type_telnet=0x7f0d0014;
        public static final int connection_username_field=0x7f0d0018;
        public static final int emulation_container=0x7f0d004f;
        public static final int emulation_host_utf8_support=0x7f0d002a;
        public static final int emulation_type=0x7f0d0025;
        public static final int emulation_type_spinner=0x7f0d0026;
        public static final int emulation_type_string=0x7f0d0027;
        public static final int emulation_underline_fields=0x7f0d0037;
        public static final int error_message=0x7f0d0059;
        public static final int fcol_field=0x7f0d004b;
        public static final int fixed_dimensions_section=0x7f0d003e;
        public static final int fixed_dimensions_switch=0x7f0d003f;
        public static final int flines_field=0x7f0d004a;
        public static final int fragment_configuration_list=0x7f0d0043;
        public static final int generate_key_button=0x7f0d0062;
        public static final int hide_action_bar=0x7f0d0033;
        public static final int hide_address_bar=0x7f0d000c;
        public static final int hide_page_controls_button=0x7f0d0056;
        public static final int hide_title_bar=0x7f0d000b;
        public static final int host_codepage=0x7f0d002d;
        public static final int host_codepage_spinner=0x7f0d002e;
        public static final int host_utf8_support=0x7f0d002b;
        public static final int host_utf8_support_switch=0x7f0d002c;
        public static final int ib_controls_hidden_stub=0x7f0d0055;
        public static final int ib_controls_visible_stub=0x7f0d0053;
        public static final int ib_page_controls=0x7f0d0072;
        public static final int ibm3270_color_settings=0x7f0d0075;
        public static final int ibm_3270_config_button=0x7f0d0046;
        public static final int ibm_5250_color_settings=0x7f0d0080;
        public static final int ibm_5250_config_button=0x7f0d0047;
        public static final int ignore_graphics_parity_section=0x7f0d003c;
        public static final int ignore_graphics_parity_switch=0x7f0d003d;
        public static final int kbd_init_show_switch=0x7f0d004c;
        public static final int key_alias=0x7f0d005c;
        public static final int key_generation_heading=0x7f0d005b;
        public static final int key_list_spinner=0x7f0d0064;
        public static final int key_management_heading=0x7f0d0063;
        public static final int key_pass_save_switch=0x7f0d005f;
        public static final int key_passphrase=0x7f0d0060;
        public static final int key_passphrase_again=0x7f0d0061;
        public static final int key_size_spinner=0x7f0d005e;
        public static final int key_type_spinner=0x7f0d005d;
        public static final int keyboard_layout=0x7f0d004d;
        public static final int keyboard_settings=0x7f0d009f;
        public static final int legalWebView=0x7f0d005a;
        public static final int lines_field=0x7f0d0048;
        public static final int list_import_options=0x7f0d0042;
        public static final int lvl_license_check_failed=0x7f0d0065;
        public static final int mult_codepage=0x7f0d0031;
        public static final int mult_codepage_spinner=0x7f0d0032;
        public static final int orientation_settings_cols=0x7f0d006d;
        public static final int orientation_settings_rows=0x7f0d006c;
        public static final int page_load_progress=0x7f0d0074;
        public static final int portrait_and_landscape_settings=0x7f0d0040;
        public static final int post_scan_string=0x7f0d0029;
        public static final int pre_scan_string=0x7f0d0028;
        public static final int prevent_disconnect_label=0x7f0d0023;
        public static final int prevent_disconnect_section=0x7f0d0022;
        public static final int prevent_disconnect_switch=0x7f0d0024;
        public static final int progress=0x7f0d0057;
        public static final int prompt_switch=0x7f0d0070;
        public static final int prompt_switch_container=0x7f0d006f;
        public static final int prompt_switch_label=0x7f0d0071;
        public static final int promt_input=0x7f0d006e;
        public static final int public_key_section=0x7f0d001a;
        public static final int public_key_spinner=0x7f0d001b;
        public static final int scan_sends_cr=0x7f0d000d;
        public static final int scroll=0x7f0d000e;
        public static final int section_import_settings=0x7f0d0041;
        public static final int show_config_list_button=0x7f0d0051;
        public static final int status_message=0x7f0d0058;
        public static final int tn3270_background_preview=0x7f0d0077;
        public static final int tn3270_color_setting_background=0x7f0d0076;
        public static final int tn3270_color_setting_protected=0x7f0d0078;
        public static final int tn3270_color_setting_protected_hilight=0x7f0d007a;
        public static final int tn3270_color_setting_unprotected=0x7f0d007c;
        public static final int tn3270_color_setting_unprotected_hilight=0x7f0d007e;
        public static final int tn3270_protected_hilight_preview=0x7f0d007b;
        public static final int tn3270_protected_preview=0x7f0d0079;
        public static final int tn3270_unprotected_hilight_preview=0x7f0d007f;
        public static final int tn3270_unprotected_preview=0x7f0d007d;
        public static final int tn5250_background_preivew=0x7f0d0082;
        public static final int tn5250_blue_preivew=0x7f0d0090;
        public static final int tn5250_color_setting_background=0x7f0d0081;
        public static final int tn5250_color_setting_blue=0x7f0d008f;
        public static final int tn5250_color_setting_green=0x7f0d0083;
        public static final int tn5250_color_setting_pink=0x7f0d0087;
        public static final int tn5250_color_setting_red=0x7f0d008b;
        public static final int tn5250_color_setting_turquoise=0x7f0d008d;
        public static final int tn5250_color_setting_white=0x7f0d0089;
        public static final int tn5250_color_setting_yellow=0x7f0d0085;
        public static final int tn5250_green_preivew=0x7f0d0084;
        public static final int tn5250_pink_preivew=0x7f0d0088;
        public static final int tn5250_red_preivew=0x7f0d008c;
        public static final int tn5250_turquoise_preivew=0x7f0d008e;
        public static final int tn5250_white_preivew=0x7f0d008a;
        public static final int tn5250_yellow_preivew=0x7f0d0086;
        public static final int underline_fields=0x7f0d0038;
        public static final int underline_fields_switch=0x7f0d0039;
        public static final int unix_background_preview=0x7f0d0093;
        public static final int unix_bold_preview=0x7f0d0099;
        public static final int unix_color_setting_background=0x7f0d0092;
        public static final int unix_color_setting_bold=0x7f0d0098;
        public static final int unix_color_setting_cursor=0x7f0d0096;
        public static final int unix_color_setting_foreground=0x7f0d0094;
        public static final int unix_color_settings=0x7f0d0091;
        public static final int unix_config_button=0x7f0d0045;
        public static final int unix_cursor_preview=0x7f0d0097;
        public static final int unix_foreground_preview=0x7f0d0095;
        public static final int url_label=0x7f0d0073;
        public static final int vt_nrcs=0x7f0d002f;
        public static final int vt_nrcs_spinner=0x7f0d0030;
        public static final int webViewPlaceholder=0x7f0d0054;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_color_picker=0x7f030001;
        public static final int activity_config_browser_detail=0x7f030002;
        public static final int activity_config_emulation_detail=0x7f030003;
        public static final int activity_configuration_export=0x7f030004;
        public static final int activity_configuration_list=0x7f030005;
        public static final int activity_configuration_type=0x7f030006;
        public static final int activity_developer_options=0x7f030007;
        public static final int activity_em_orientation_settings=0x7f030008;
        public static final int activity_emulation=0x7f030009;
        public static final int activity_industrial_browser=0x7f03000a;
        public static final int activity_lcs=0x7f03000b;
        public static final int activity_legal=0x7f03000c;
        public static final int activity_manage_keys=0x7f03000d;
        public static final int activity_tinyterm=0x7f03000e;
        public static final int checkbox_list_item=0x7f03000f;
        public static final int config_section_heading=0x7f030010;
        public static final int fragment_config_delete_action=0x7f030011;
        public static final int fragment_config_emulation_detail=0x7f030012;
        public static final int fragment_config_list_item=0x7f030013;
        public static final int fragment_orientation_settings=0x7f030014;
        public static final int fragment_prompt_dialog=0x7f030015;
        public static final int ib_page_controls=0x7f030016;
        public static final int ibm3270_color_settings=0x7f030017;
        public static final int ibm5250_color_settings=0x7f030018;
        public static final int simple_list_item=0x7f030019;
        public static final int unix_color_settings=0x7f03001a;
    }
    public static final class menu {
        public static final int configuration_browser_detail=0x7f0c0000;
        public static final int configuration_detail=0x7f0c0001;
        public static final int configuration_export=0x7f0c0002;
        public static final int configuration_list=0x7f0c0003;
        public static final int configuration_type=0x7f0c0004;
        public static final int emulation=0x7f0c0005;
    }
    public static final class raw {
        public static final int beep=0x7f060000;
        public static final int buzz=0x7f060001;
    }
    public static final class string {
        public static final int about=0x7f070023;
        public static final int about_apk=0x7f070087;
        public static final int about_device=0x7f070086;
        public static final int about_features=0x7f070088;
        public static final int about_icon=0x7f070089;
        public static final int about_license_key=0x7f070085;
        public static final int about_preference_summary=0x7f070083;
        public static final int about_version=0x7f070084;
        public static final int action_add_configuration=0x7f07000a;
        public static final int action_configuration_list=0x7f070009;
        public static final int action_settings=0x7f070049;
        public static final int action_show_emulation=0x7f07000b;
        public static final int add_new_connection=0x7f070057;
        public static final int app_name=0x7f070000;
        public static final int begin_export=0x7f07006c;
        public static final int browser=0x7f070053;
        public static final int clear_browser_cache=0x7f070054;
        public static final int clear_browser_cache_summary=0x7f070055;
        public static final int close_on_disconnect=0x7f070074;
        public static final int color_setting_background=0x7f070036;
        public static final int color_setting_blue=0x7f070043;
        public static final int color_setting_bold=0x7f070044;
        public static final int color_setting_cursor=0x7f070038;
        public static final int color_setting_foreground=0x7f070037;
        public static final int color_setting_green=0x7f07003d;
        public static final int color_setting_pink=0x7f07003f;
        public static final int color_setting_protected=0x7f070039;
        public static final int color_setting_protected_hilight=0x7f07003a;
        public static final int color_setting_red=0x7f070041;
        public static final int color_setting_turquoise=0x7f070042;
        public static final int color_setting_unprotected=0x7f07003b;
        public static final int color_setting_unprotected_hilight=0x7f07003c;
        public static final int color_setting_white=0x7f070040;
        public static final int color_setting_yellow=0x7f07003e;
        public static final int cols=0x7f070046;
        public static final int config=0x7f070014;
        public static final int config_action_connect=0x7f070011;
        public static final int config_action_disconnect=0x7f070012;
        public static final int config_section_color=0x7f07000f;
        public static final int config_section_config=0x7f07000c;
        public static final int config_section_connection=0x7f07000d;
        public static final int config_section_emulation=0x7f07000e;
        public static final int config_section_keyboard_layout=0x7f070010;
        public static final int configuration_lock=0x7f070059;
        public static final int configuration_lock_require_pass=0x7f07005b;
        public static final int configuration_lock_require_pass_default=0x7f07005d;
        public static final int configuration_lock_require_pass_summary=0x7f07005c;
        public static final int configuration_lock_summary=0x7f07005a;
        public static final int configuration_name=0x7f070015;
        public static final int configuration_type=0x7f07004a;
        public static final int configuration_type_IBM3270=0x7f07004d;
        public static final int configuration_type_IBM5250=0x7f07004e;
        public static final int configuration_type_browser=0x7f07004b;
        public static final int configuration_type_emulator=0x7f07004c;
        public static final int confirm_delete_all_keys=0x7f0700a4;
        public static final int confirm_delete_key=0x7f0700a3;
        public static final int connection_auto_connect=0x7f07001c;
        public static final int connection_auto_reconnect=0x7f07001d;
        public static final int connection_hostname=0x7f070017;
        public static final int connection_password=0x7f07001b;
        public static final int connection_port=0x7f070018;
        public static final int connection_prot=0x7f070019;
        public static final int connection_username=0x7f07001a;
        public static final int connection_prevent_disconnect=0x7f07001e;
        public static final int copy_public_key=0x7f07009b;
        public static final int crash_test=0x7f0700b4;
        public static final int debug_summary=0x7f0700a7;
        public static final int debug_title=0x7f0700a6;
        public static final int default_orientation_type=0x7f070032;
        public static final int delete=0x7f070048;
        public static final int delete_all_keys=0x7f07009d;
        public static final int delete_key=0x7f07009c;
        public static final int done=0x7f07007d;
        public static final int dsa_key_lt1024_bits=0x7f07009f;
        public static final int edit=0x7f070047;
        public static final int email_public_key=0x7f07009a;
        public static final int emulation_bs_sends_del=0x7f07002a;
        public static final int emulation_destructive_backspace=0x7f07002b;
        public static final int emulation_host_utf8_support=0x7f07002c;
        public static final int emulation_size=0x7f070033;
        public static final int emulation_size_keyboard_hidden=0x7f070082;
        public static final int emulation_size_keyboard_visible=0x7f070081;
        public static final int emulation_type=0x7f070025;
        public static final int emulation_type_string=0x7f070028;
        public static final int emulation_underline_fields=0x7f07002d;
        public static final int expiration_dialog_format_string=0x7f07007a;
        public static final int expiration_dialog_title=0x7f070079;
        public static final int export_configurations=0x7f07005e;
        public static final int export_configurations_summary=0x7f07005f;
        public static final int export_datawedge=0x7f070060;
        public static final int export_datawedge_message=0x7f070062;
        public static final int export_datawedge_result=0x7f070063;
        public static final int export_datawedge_summary=0x7f070061;
        public static final int export_failure=0x7f07006e;
        public static final int external_storage_error=0x7f070067;
        public static final int fixed_dimensions=0x7f0700b9;
        public static final int general=0x7f070058;
        public static final int generate_key=0x7f070097;
        public static final int global_options=0x7f070056;
        public static final int hide_action_bar=0x7f070065;
        public static final int hide_address_bar=0x7f070064;
        public static final int hide_title_bar=0x7f070052;
        public static final int host_code_page=0x7f07008a;
        public static final int ignore_graphics_parity=0x7f070076;
        public static final int import_configuration_failure=0x7f07006a;
        public static final int import_configuration_success=0x7f070069;
        public static final int import_options=0x7f07006d;
        public static final int industrial_browser=0x7f07004f;
        public static final int kbd_init_show=0x7f0700ba;
        public static final int key_alias=0x7f070091;
        public static final int key_already_exists=0x7f0700a2;
        public static final int key_generation=0x7f070090;
        public static final int key_management=0x7f070098;
        public static final int key_passphrase=0x7f070095;
        public static final int key_passphrase_again=0x7f070096;
        public static final int key_save_passphrase=0x7f070094;
        public static final int key_size=0x7f070093;
        public static final int key_type=0x7f070092;
        public static final int keyboard_settings=0x7f07007b;
        public static final int landscape_settings=0x7f070035;
        public static final int legal=0x7f0700b7;
        public static final int legal_summary=0x7f0700b8;
        public static final int license_check_connection_failed=0x7f070071;
        public static final int license_check_connection_leave=0x7f070073;
        public static final int license_check_connection_retry=0x7f070072;
        public static final int license_check_failed=0x7f070070;
        public static final int lu_name=0x7f070029;
        public static final int main_layout=0x7f070080;
        public static final int mult_codepage=0x7f07008c;
        public static final int native_crash_test=0x7f0700b5;
        public static final int name=0x7f070016;
        public static final int okay=0x7f070024;
        public static final int orientation_type=0x7f07002f;
        public static final int pick_export=0x7f07002e;
        public static final int portrait_settings=0x7f070034;
        public static final int post_scan_symbols=0x7f070027;
        public static final int pre_scan_symbols=0x7f070026;
        public static final int pref_default_display_name=0x7f0700c0;
        public static final int pref_description_social_recommendations=0x7f0700be;
        public static final int pref_header_data_sync=0x7f0700c2;
        public static final int pref_header_general=0x7f0700bc;
        public static final int pref_header_notifications=0x7f0700c5;
        public static final int pref_ringtone_silent=0x7f0700c8;
        public static final int pref_title_add_friends_to_messages=0x7f0700c1;
        public static final int pref_title_display_name=0x7f0700bf;
        public static final int pref_title_new_message_notifications=0x7f0700c6;
        public static final int pref_title_ringtone=0x7f0700c7;
        public static final int pref_title_social_recommendations=0x7f0700bd;
        public static final int pref_title_sync_frequency=0x7f0700c3;
        public static final int pref_title_system_sync_settings=0x7f0700c4;
        public static final int pref_title_vibrate=0x7f0700c9;
        public static final int prevent_disconnect_message=0x7f070075;
        public static final int product_expired=0x7f07006f;
        public static final int public_key=0x7f070099;
        public static final int reprovision_lcs_summary=0x7f070078;
        public static final int reprovision_lcs_title=0x7f070077;
        public static final int restricted_key=0x7f0700a5;
        public static final int route=0x7f0700a8;
        public static final int route_debugger=0x7f0700b1;
        public static final int route_file=0x7f0700b0;
        public static final int rows=0x7f070045;
        public static final int rsa_key_lt1024_bits=0x7f0700a1;
        public static final int rsa_key_lt768_bits=0x7f0700a0;
        public static final int scan_sends_cr=0x7f070066;
        public static final int screen_orientation=0x7f070030;
        public static final int screen_orientation_summary=0x7f070031;
        public static final int ssh=0x7f07001f;
        public static final int ssh_keys=0x7f07008d;
        public static final int ssh_keys_summary=0x7f07008e;
        public static final int ssl_tls=0x7f070022;
        public static final int starttls=0x7f070021;
        public static final int telnet=0x7f070020;
        public static final int text_emulator_goes_here=0x7f070013;
        public static final int title_activity_about=0x7f070008;
        public static final int title_activity_color_picker=0x7f070007;
        public static final int title_activity_configuration_browser_detail=0x7f070050;
        public static final int title_activity_configuration_detail=0x7f070002;
        public static final int title_activity_configuration_export=0x7f07006b;
        public static final int title_activity_configuration_import=0x7f070068;
        public static final int title_activity_configuration_list=0x7f070001;
        public static final int title_activity_configuration_type=0x7f070004;
        public static final int title_activity_debug=0x7f0700b2;
        public static final int title_activity_developer_options=0x7f0700b3;
        public static final int title_activity_global_settings=0x7f0700bb;
        public static final int title_activity_globals=0x7f070006;
        public static final int title_activity_industrial_browser=0x7f070003;
        public static final int title_activity_keyboard_settings=0x7f07007c;
        public static final int title_activity_landscape_settings=0x7f07007f;
        public static final int title_activity_legal=0x7f0700b6;
        public static final int title_activity_manage_keys=0x7f07008f;
        public static final int title_activity_orientation_configuration=0x7f070005;
        public static final int title_activity_portrait_settings=0x7f07007e;
        public static final int trace=0x7f0700a9;
        public static final int trace_communications=0x7f0700aa;
        public static final int trace_errors=0x7f0700ab;
        public static final int trace_fonts=0x7f0700ad;
        public static final int trace_graphics=0x7f0700af;
        public static final int trace_internal=0x7f0700ae;
        public static final int trace_kbd=0x7f0700ac;
        public static final int url=0x7f070051;
        public static final int vt_nrcs=0x7f07008b;
        public static final int warning=0x7f07009e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int debug=0x7f050000;
        public static final int preferences=0x7f050001;
    }
    public static final class styleable {
        /**  Attributes that can be used with a DalneMexKeyboard.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #DalneMexKeyboard_keyboardFile com.dalnemex.TinyTERM.Enterprise:keyboardFile}</code></td><td></td></tr>
           <tr><td><code>{@link #DalneMexKeyboard_keyboardName com.dalnemex.TinyTERM.Enterprise:keyboardName}</code></td><td></td></tr>
           </table>
           @see #DalneMexKeyboard_keyboardFile
           @see #DalneMexKeyboard_keyboardName
         */
        public static final int[] DalneMexKeyboard = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.dalnemex.TinyTERM.Enterprise.R.attr#keyboardFile}
          attribute's value can be found in the {@link #DalneMexKeyboard} array.
          @attr name com.dalnemex.TinyTERM.Enterprise:keyboardFile
        */
        public static final int DalneMexKeyboard_keyboardFile = 0;
        /**
          <p>This symbol is the offset where the {@link com.dalnemex.TinyTERM.Enterprise.R.attr#keyboardName}
          attribute's value can be found in the {@link #DalneMexKeyboard} array.
          @attr name com.dalnemex.TinyTERM.Enterprise:keyboardName
        */
        public static final int DalneMexKeyboard_keyboardName = 1;
    };
}
