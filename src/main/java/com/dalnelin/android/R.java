package com.dalnelin.android;

public final class R {
  private R() {}

  public static final class anim {
    public static int bottom_anim = 0x7f01000c;

    public static int tob_anim = 0x7f010021;

    private anim() {}
  }

  public static final class array {
    public static int wlan_type = 0x7f030000;

    private array() {}
  }

  public static final class color {
    public static int background = 0x7f06001d;

    public static int backgroundSecondary = 0x7f06001e;

    public static int black = 0x7f060023;

    public static int colorAccent = 0x7f060031;

    public static int colorPrimary = 0x7f060032;

    public static int colorPrimaryDark = 0x7f060033;

    public static int divider = 0x7f06005e;

    public static int error = 0x7f06005f;

    public static int inputBackground = 0x7f060066;

    public static int inputBorder = 0x7f060067;

    public static int primaryLight = 0x7f060243;

    public static int purple_200 = 0x7f06024c;

    public static int purple_500 = 0x7f06024d;

    public static int purple_700 = 0x7f06024e;

    public static int success = 0x7f060256;

    public static int surface = 0x7f060257;

    public static int teal_200 = 0x7f06025e;

    public static int teal_700 = 0x7f06025f;

    public static int textPrimary = 0x7f060263;

    public static int textSecondary = 0x7f060264;

    public static int textTertiary = 0x7f060265;

    public static int warning = 0x7f060268;

    public static int white = 0x7f060269;

    private color() {}
  }

  public static final class drawable {
    public static int bg_card = 0x7f080057;

    public static int bg_card_secondary = 0x7f080058;

    public static int bg_status_dot_connected = 0x7f080059;

    public static int bg_status_dot_disconnected = 0x7f08005a;

    public static int bill = 0x7f08005b;

    public static int btn_outlined = 0x7f080060;

    public static int btn_primary = 0x7f080061;

    public static int button_rectangle_pink = 0x7f080066;

    public static int ic_action_name = 0x7f08006c;

    public static int ic_arrow_down = 0x7f08006d;

    public static int ic_arrow_up = 0x7f08006e;

    public static int ic_baseline_close_24 = 0x7f08006f;

    public static int ic_baseline_miscellaneous_services_24 = 0x7f080070;

    public static int ic_baseline_token_24 = 0x7f080071;

    public static int ic_launcher_background = 0x7f080074;

    public static int ic_launcher_foreground = 0x7f080075;

    public static int icon_password = 0x7f08007d;

    public static int logo = 0x7f08007e;

    public static int logo_placeholder = 0x7f08007f;

    public static int port = 0x7f0800a9;

    public static int server = 0x7f0800aa;

    private drawable() {}
  }

  public static final class id {
    public static int appName = 0x7f090050;

    public static int bind_port = 0x7f09005d;

    public static int btn_login = 0x7f090064;

    public static int changeIp = 0x7f090072;

    public static int connect = 0x7f090084;

    public static int connectAccountButton = 0x7f090085;

    public static int connection = 0x7f090086;

    public static int connectionLabelTextView = 0x7f090087;

    public static int connectionTextView = 0x7f090088;

    public static int copyButton = 0x7f090090;

    public static int currentSpeed = 0x7f090093;

    public static int customServer = 0x7f090097;

    public static int deviceNameInput = 0x7f0900a5;

    public static int downloadTotal = 0x7f0900ae;

    public static int et_email = 0x7f0900c6;

    public static int et_host = 0x7f0900c7;

    public static int et_password = 0x7f0900c8;

    public static int et_port = 0x7f0900c9;

    public static int et_token = 0x7f0900ca;

    public static int host = 0x7f0900ee;

    public static int iv_user = 0x7f0900fc;

    public static int linear = 0x7f090106;

    public static int logo = 0x7f090109;

    public static int networkCard = 0x7f09014a;

    public static int networkConnections = 0x7f09014b;

    public static int progressBar = 0x7f09016b;

    public static int proxyDetailsCard = 0x7f09016e;

    public static int resetButton = 0x7f090172;

    public static int saveButton = 0x7f09017a;

    public static int slogan1 = 0x7f09019c;

    public static int statusCard = 0x7f0901b4;

    public static int statusDot = 0x7f0901b5;

    public static int statusText = 0x7f0901b6;

    public static int stop = 0x7f0901b7;

    public static int token = 0x7f0901e3;

    public static int toolbar = 0x7f0901e4;

    public static int trafficCard = 0x7f0901e8;

    public static int tv_register = 0x7f0901f1;

    public static int uploadTotal = 0x7f0901f6;

    public static int wbsiteLink = 0x7f090201;

    private id() {}
  }

  public static final class layout {
    public static int activity_custom_server = 0x7f0c001c;

    public static int activity_link_method = 0x7f0c001d;

    public static int activity_log = 0x7f0c001e;

    public static int activity_login = 0x7f0c001f;

    public static int activity_main = 0x7f0c0020;

    public static int activity_start_service = 0x7f0c0021;

    public static int log_layout = 0x7f0c0032;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_adaptive_fore = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int _4g_proxy_solutions = 0x7f0f0000;

    public static int account_link_description = 0x7f0f001c;

    public static int account_link_title = 0x7f0f001d;

    public static int account_login_browser_hint = 0x7f0f001e;

    public static int account_login_complete_message = 0x7f0f001f;

    public static int account_login_expired_message = 0x7f0f0020;

    public static int action_settings = 0x7f0f0021;

    public static int action_sign_in_short = 0x7f0f0022;

    public static int app_lb = 0x7f0f0024;

    public static int app_name = 0x7f0f0025;

    public static int assistant_required_message = 0x7f0f0027;

    public static int assistant_required_title = 0x7f0f0028;

    public static int assistant_settings_unavailable = 0x7f0f0029;

    public static int association_invalid_message = 0x7f0f002a;

    public static int binding_port = 0x7f0f002b;

    public static int browser_unavailable_message = 0x7f0f002e;

    public static int change_ip = 0x7f0f002f;

    public static int connect = 0x7f0f0035;

    public static int connect_account = 0x7f0f0036;

    public static int connected = 0x7f0f0037;

    public static int connection_active_count = 0x7f0f0038;

    public static int connection_waiting_assignment = 0x7f0f0039;

    public static int copy_proxy_to_clipboard = 0x7f0f003a;

    public static int custom_server = 0x7f0f003b;

    public static int default_android_device_name = 0x7f0f003c;

    public static int device_access_blocked_message = 0x7f0f003d;

    public static int device_name_label = 0x7f0f003e;

    public static int download_label = 0x7f0f003f;

    public static int enable_secure_settings_first = 0x7f0f0040;

    public static int enable_write_settings_first = 0x7f0f0041;

    public static int error_field_required = 0x7f0f0042;

    public static int error_invalid_email = 0x7f0f0044;

    public static int exit = 0x7f0f0045;

    public static int exit_confirm_message = 0x7f0f0046;

    public static int exit_confirm_title = 0x7f0f0047;

    public static int generic_connection_error = 0x7f0f004b;

    public static int generic_service_unavailable = 0x7f0f004c;

    public static int host = 0x7f0f004e;

    public static int ip_reset_requested_label = 0x7f0f0050;

    public static int ip_reset_requested_toast = 0x7f0f0051;

    public static int learn_about_mobile_proxies_on_proxidize_com = 0x7f0f0054;

    public static int link_method_subtitle = 0x7f0f0055;

    public static int link_method_title = 0x7f0f0056;

    public static int login_interrupted_message = 0x7f0f0057;

    public static int menu_gallery = 0x7f0f007b;

    public static int menu_home = 0x7f0f007c;

    public static int menu_slideshow = 0x7f0f007d;

    public static int nav_header_desc = 0x7f0f00a2;

    public static int nav_header_subtitle = 0x7f0f00a3;

    public static int nav_header_title = 0x7f0f00a4;

    public static int navigation_drawer_close = 0x7f0f00a5;

    public static int navigation_drawer_open = 0x7f0f00a6;

    public static int network_connections = 0x7f0f00a7;

    public static int network_connections_empty = 0x7f0f00a8;

    public static int network_internet_ok = 0x7f0f00a9;

    public static int network_no_internet = 0x7f0f00aa;

    public static int notification_active_count = 0x7f0f00ab;

    public static int notification_connecting = 0x7f0f00ac;

    public static int notification_ip_reset_failed = 0x7f0f00ad;

    public static int notification_ip_reset_requested = 0x7f0f00ae;

    public static int notification_ip_reset_success = 0x7f0f00af;

    public static int notification_server_unreachable = 0x7f0f00b0;

    public static int notification_waiting_assignment = 0x7f0f00b1;

    public static int open_settings = 0x7f0f00b2;

    public static int permission_rationale = 0x7f0f00b8;

    public static int proxy = 0x7f0f00b9;

    public static int reset = 0x7f0f00ba;

    public static int save = 0x7f0f00bb;

    public static int secure_settings_required_message = 0x7f0f00bd;

    public static int secure_settings_required_title = 0x7f0f00be;

    public static int session_expired_message = 0x7f0f00bf;

    public static int set_assistant_first = 0x7f0f00c0;

    public static int start_connecting = 0x7f0f00c1;

    public static int stop_action = 0x7f0f00c3;

    public static int title_activity_drawer = 0x7f0f00c4;

    public static int title_activity_navigtion_menu = 0x7f0f00c5;

    public static int token = 0x7f0f00c6;

    public static int upload_label = 0x7f0f00c7;

    public static int write_settings_required_message = 0x7f0f00c8;

    public static int write_settings_required_title = 0x7f0f00c9;

    public static int your_proxy_connection_details = 0x7f0f00ca;

    private string() {}
  }

  public static final class style {
    public static int ActionText = 0x7f100000;

    public static int AppTheme = 0x7f100009;

    public static int AppTheme_AppBarOverlay = 0x7f10000a;

    public static int AppTheme_NoAction = 0x7f10000b;

    public static int AppTheme_PopupOverlay = 0x7f10000c;

    public static int BlueBtn = 0x7f100112;

    public static int BlueBtnNoRoundCorner = 0x7f100113;

    public static int InputEditText = 0x7f100118;

    public static int ItemLayout = 0x7f100119;

    public static int Label = 0x7f10011a;

    public static int Theme_DalnelinAndroid = 0x7f100267;

    public static int TitleTextView = 0x7f1002cc;

    public static int WindowTitleBackground = 0x7f100429;

    public static int blackBtn = 0x7f10042a;

    public static int exit_dialog_style = 0x7f10042b;

    private style() {}
  }

  public static final class xml {
    public static int airplane_accessibility_service = 0x7f120000;

    public static int backup_rules = 0x7f120001;

    public static int data_extraction_rules = 0x7f120002;

    public static int voice_interaction_config = 0x7f120008;

    private xml() {}
  }
}
