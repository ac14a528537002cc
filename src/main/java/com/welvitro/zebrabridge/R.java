package com.welvitro.zebrabridge;

public final class R {
    private R() {}

    public static final class color {
        public static int blue_primary = 0x7f050021;
        public static int ic_launcher_background = 0x7f050041;
        public static int white = 0x7f050066;

        private color() {}
    }

    public static final class id {
        public static int appBundleUrl = 0x7f080048;
        public static int appCurrentVersion = 0x7f080049;
        public static int appLastBundle = 0x7f08004a;
        public static int appNativeVersion = 0x7f08004b;
        public static int appPinnedStatus = 0x7f08004c;
        public static int appVersionUrl = 0x7f08004d;
        public static int webView = 0x7f080107;
        public static int saveButton = 0x7f0800b2;
        public static int showHiddenSwitch = 0x7f0800c5;
        public static int devUrlInput = 0x7f080065;
        public static int urlPreview = 0x7f0800ff;
        public static int versionInstallInput = 0x7f080101;
        public static int installVersionButton = 0x7f08008a;
        public static int standortSwitch = 0x7f0800d0;
        public static int downloadBasisButton = 0x7f080069;
        public static int downloadSumupButton = 0x7f08006c;
        public static int downloadAdyenButton = 0x7f080068;
        public static int geraeteStatus = 0x7f08007f;
        public static int geraeteScanButton = 0x7f08007d;
        public static int geraeteErgebnisse = 0x7f08007b;
        public static int geraeteProgress = 0x7f08007c;
        public static int geraeteSegment = 0x7f08007e;
        public static int toolbar = 0x7f0800f5;
        public static int mandantInput = 0x7f080098;
        public static int downloadProgressText = 0x7f08006b;
        public static int downloadProgressBar = 0x7f08006a;
        public static int loadingOverlay = 0x7f080095;
        public static int loadingTitle = 0x7f080096;
        public static int loadingDetail = 0x7f080094;
        public static int loadingUrl = 0x7f080097;
        public static int unpinButton = 0x7f0800fd;
        public static int settingsPinInput = 0x7f0800c2;
        public static int analyseScanNow = 0x7f080044;
        public static int analyseRssiGraph = 0x7f080043;
        public static int analysePingRows = 0x7f080041;
        public static int analyseBand5 = 0x7f080040;
        public static int analyseScanStatus = 0x7f080045;
        public static int analyseWifiInfo = 0x7f080047;
        public static int analyseBand24 = 0x7f08003f;
        public static int analyseSpectrum = 0x7f080046;
        public static int analyseRoamingLog = 0x7f080042;
        public static int cameraBack = 0x7f080054;
        public static int cameraFront = 0x7f080055;
        public static int cameraRadioGroup = 0x7f080056;
        public static int langTextButton = 0x7f08008d;
        public static int langSection = 0x7f08008c;
        public static int langZplButton = 0x7f08008e;
        public static int printerList = 0x7f0800a6;
        public static int testPrintButton = 0x7f0800ec;
        public static int refreshPrintersButton = 0x7f0800aa;
        public static int relayButton = 0x7f0800ab;
        public static int relayStatus = 0x7f0800ac;
        public static int relayZielIp = 0x7f0800ad;
        public static int reloadAppButton = 0x7f0800ae;
        public static int tabBar = 0x7f0800d3;
        public static int tabBtnGeneral = 0x7f0800d6;
        public static int tabBtnApp = 0x7f0800d5;
        public static int tabBtnPrinter = 0x7f0800d7;
        public static int tabBtnZvt = 0x7f0800d8;
        public static int tabBtnAnalyse = 0x7f0800d4;
        public static int tabContentGeneral = 0x7f0800db;
        public static int tabContentApp = 0x7f0800da;
        public static int tabContentPrinter = 0x7f0800dc;
        public static int tabContentZvt = 0x7f0800dd;
        public static int tabContentAnalyse = 0x7f0800d9;
        public static int umgebungGroup = 0x7f0800f8;
        public static int umgebungLive = 0x7f0800f9;
        public static int umgebungTest = 0x7f0800fa;
        public static int zvtIpInput = 0x7f08010b;
        public static int zvtPortInput = 0x7f08010c;
        public static int zvtScanButton = 0x7f08010d;
        public static int zvtScanResults = 0x7f08010f;
        public static int zvtScanStatus = 0x7f080110;
        public static int zvtScanPortsInput = 0x7f08010e;
        public static int zvtTestHostButton = 0x7f080111;
        public static int zvtTestHostStatus = 0x7f080113;
        public static int zvtTestHostResults = 0x7f080112;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int analyse_band_24 = 0x7f0e001b;
        public static int analyse_band_5 = 0x7f0e001c;
        public static int analyse_geraete_hint = 0x7f0e001d;
        public static int analyse_geraete_scan = 0x7f0e001e;
        public static int analyse_geraete_stop = 0x7f0e001f;
        public static int analyse_location_off = 0x7f0e0020;
        public static int analyse_needs_location = 0x7f0e0021;
        public static int analyse_no_wifi = 0x7f0e0022;
        public static int analyse_ping_update = 0x7f0e0023;
        public static int analyse_ping_webapp = 0x7f0e0024;
        public static int analyse_ping_zvt = 0x7f0e0025;
        public static int analyse_relay_hint = 0x7f0e0026;
        public static int analyse_relay_ip_hint = 0x7f0e0027;
        public static int analyse_relay_start = 0x7f0e0028;
        public static int analyse_relay_stop = 0x7f0e0029;
        public static int analyse_roaming_empty = 0x7f0e002a;
        public static int analyse_scan_hint = 0x7f0e002b;
        public static int analyse_scan_now = 0x7f0e002c;
        public static int analyse_scan_result = 0x7f0e002d;
        public static int analyse_section_channels = 0x7f0e002e;
        public static int analyse_section_geraete = 0x7f0e002f;
        public static int analyse_section_ping = 0x7f0e0030;
        public static int analyse_section_relay = 0x7f0e0031;
        public static int analyse_section_roaming = 0x7f0e0032;
        public static int analyse_section_signal = 0x7f0e0033;
        public static int app_name = 0x7f0e0035;
        public static int bluetooth_off_enable = 0x7f0e0037;
        public static int bluetooth_off_later = 0x7f0e0038;
        public static int bluetooth_off_message = 0x7f0e0039;
        public static int bluetooth_off_title = 0x7f0e003a;
        public static int bluetooth_unavailable = 0x7f0e003b;
        public static int error_load_failed_message = 0x7f0e0056;
        public static int error_load_failed_retry = 0x7f0e0057;
        public static int error_load_failed_settings = 0x7f0e0058;
        public static int error_load_failed_title = 0x7f0e0059;
        public static int error_no_internet = 0x7f0e005a;
        public static int error_version_not_found = 0x7f0e005b;
        public static int loading_text = 0x7f0e0065;
        public static int settings_app_bundle_url = 0x7f0e0068;
        public static int settings_app_check_failed = 0x7f0e0069;
        public static int settings_app_current_version = 0x7f0e006a;
        public static int settings_app_hint = 0x7f0e006b;
        public static int settings_app_install_button = 0x7f0e006c;
        public static int settings_app_install_hint = 0x7f0e006d;
        public static int settings_app_install_invalid = 0x7f0e006e;
        public static int settings_app_install_label = 0x7f0e006f;
        public static int settings_app_last_bundle = 0x7f0e0070;
        public static int settings_app_no_version = 0x7f0e0071;
        public static int settings_app_pinned = 0x7f0e0072;
        public static int settings_app_reload = 0x7f0e0073;
        public static int settings_app_unpin_button = 0x7f0e0074;
        public static int settings_app_up_to_date = 0x7f0e0075;
        public static int settings_app_update_available = 0x7f0e0076;
        public static int settings_app_version_url = 0x7f0e0077;
        public static int settings_camera_back = 0x7f0e0078;
        public static int settings_camera_front = 0x7f0e0079;
        public static int settings_camera_hint = 0x7f0e007a;
        public static int settings_devurl_hint = 0x7f0e007b;
        public static int settings_devurl_invalid = 0x7f0e007c;
        public static int settings_devurl_label = 0x7f0e007d;
        public static int settings_gesture_hint = 0x7f0e007e;
        public static int settings_mandant_hint = 0x7f0e007f;
        public static int settings_mandant_label = 0x7f0e0080;
        public static int settings_mandant_required = 0x7f0e0081;
        public static int settings_pin_cancel = 0x7f0e0082;
        public static int settings_pin_description = 0x7f0e0083;
        public static int settings_pin_hint = 0x7f0e0084;
        public static int settings_pin_label = 0x7f0e0085;
        public static int settings_pin_title = 0x7f0e0086;
        public static int settings_pin_wrong = 0x7f0e0087;
        public static int settings_printer_empty = 0x7f0e0088;
        public static int settings_printer_hide = 0x7f0e0089;
        public static int settings_printer_hint = 0x7f0e008a;
        public static int settings_printer_lang_failed = 0x7f0e008b;
        public static int settings_printer_lang_hint = 0x7f0e008c;
        public static int settings_printer_lang_ok = 0x7f0e008d;
        public static int settings_printer_lang_text = 0x7f0e008e;
        public static int settings_printer_lang_zpl = 0x7f0e008f;
        public static int settings_printer_none = 0x7f0e0090;
        public static int settings_printer_refresh = 0x7f0e0091;
        public static int settings_printer_show_hidden = 0x7f0e0092;
        public static int settings_printer_test = 0x7f0e0093;
        public static int settings_printer_test_bt_off = 0x7f0e0094;
        public static int settings_printer_test_failed = 0x7f0e0095;
        public static int settings_printer_test_none = 0x7f0e0096;
        public static int settings_printer_test_ok = 0x7f0e0097;
        public static int settings_printer_test_running = 0x7f0e0098;
        public static int settings_printer_unhide = 0x7f0e0099;
        public static int settings_save = 0x7f0e009a;
        public static int settings_saved = 0x7f0e009b;
        public static int settings_section_app = 0x7f0e009c;
        public static int settings_section_camera = 0x7f0e009d;
        public static int settings_section_devurl = 0x7f0e009e;
        public static int settings_section_mandant = 0x7f0e009f;
        public static int settings_section_pin = 0x7f0e00a0;
        public static int settings_section_printer = 0x7f0e00a1;
        public static int settings_section_printer_lang = 0x7f0e00a2;
        public static int settings_section_umgebung = 0x7f0e00a3;
        public static int settings_section_zvt = 0x7f0e00a4;
        public static int settings_title = 0x7f0e00a5;
        public static int settings_umgebung_hint = 0x7f0e00a6;
        public static int settings_umgebung_live = 0x7f0e00a7;
        public static int settings_umgebung_test = 0x7f0e00a8;
        public static int settings_url_preview = 0x7f0e00a9;
        public static int settings_zvt_hint = 0x7f0e00aa;
        public static int settings_zvt_invalid = 0x7f0e00ab;
        public static int settings_zvt_ip_label = 0x7f0e00ac;
        public static int settings_zvt_port_label = 0x7f0e00ad;
        public static int settings_zvt_scan_button = 0x7f0e00ae;
        public static int settings_zvt_scan_button_cancel = 0x7f0e00af;
        public static int settings_zvt_scan_invalid_ports = 0x7f0e00b0;
        public static int settings_zvt_scan_label = 0x7f0e00b1;
        public static int settings_zvt_scan_no_results = 0x7f0e00b2;
        public static int settings_zvt_scan_no_wifi = 0x7f0e00b3;
        public static int settings_zvt_scan_progress = 0x7f0e00b4;
        public static int settings_zvt_scan_results = 0x7f0e00b5;
        public static int settings_zvt_scan_section_hint = 0x7f0e00b6;
        public static int settings_zvt_testhost_button = 0x7f0e00b7;
        public static int settings_zvt_testhost_found = 0x7f0e00b8;
        public static int settings_zvt_testhost_noip = 0x7f0e00b9;
        public static int settings_zvt_testhost_none = 0x7f0e00ba;
        public static int settings_zvt_testhost_running = 0x7f0e00bb;
        public static int tab_analyse = 0x7f0e00bd;
        public static int tab_app = 0x7f0e00be;
        public static int tab_general = 0x7f0e00bf;
        public static int tab_printer = 0x7f0e00c0;
        public static int tab_zvt = 0x7f0e00c1;

        private string() {}
    }

    public static final class style {
        public static int SettingsDescription = 0x7f0f00c3;
        public static int SettingsDivider = 0x7f0f00c4;
        public static int SettingsHint = 0x7f0f00c5;
        public static int SettingsSectionHeader = 0x7f0f00c6;
        public static int SettingsTab = 0x7f0f00c7;
        public static int Theme_ZebraBridge = 0x7f0f0119;
        public static int Theme_ZebraBridge_Splash = 0x7f0f011a;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        public static int network_security_config = 0x7f110001;

        private xml() {}
    }

}
