package com.dordemex.gemini;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int dragFromEdge = 2130903420;
        private attr() {
        }
    }

    public static final class color {
        public static int bgBlack = 2131034145;
        public static int bgHeader = 2131034146;
        public static int colorAccent = 2131034166;
        public static int colorBlack = 2131034167;
        public static int colorPrimary = 2131034168;
        public static int colorPrimaryDark = 2131034169;
        public static int colorWhite = 2131034170;
        public static int ic_launcher_background = 2131034235;
        public static int pieChartBlue = 2131034709;
        public static int pieChartOrange = 2131034710;
        public static int pieChartRed = 2131034711;
        public static int statBlue = 2131034728;
        public static int statGreen = 2131034729;
        public static int statOrange = 2131034730;
        public static int successGreen = 2131034799;
        public static int textGray = 2131034809;
        public static int yellowButton = 2131034827;
        private color() {
        }
    }

    public static final class drawable {
        public static int account_ic = 2131165273;
        public static int button_border = 2131165284;
        public static int checked_circle = 2131165286;
        public static int custom_seekbar_blue = 2131165554;
        public static int custom_seekbar_green = 2131165555;
        public static int custom_seekbar_progress = 2131165556;
        public static int device_list_spacer = 2131165562;
        public static int grid_item_spacer = 2131165570;
        public static int ic_baseline_more_horiz_24 = 2131165572;
        public static int ic_battery = 2131165573;
        public static int ic_bluetooth = 2131165574;
        public static int ic_bluetooth_strength = 2131165575;
        public static int ic_check_thick = 2131165577;
        public static int ic_check_thin = 2131165578;
        public static int ic_launcher_background = 2131165588;
        public static int ic_launcher_foreground = 2131165589;
        public static int ic_logout = 2131165600;
        public static int ic_outline_more_horiz_24 = 2131165608;
        public static int ic_scan_device = 2131165611;
        public static int ic_sd_card = 2131165612;
        public static int ic_statistics = 2131165613;
        public static int ic_status = 2131165614;
        public static int ic_status_disable = 2131165615;
        public static int ic_update = 2131165617;
        public static int ic_user_manual = 2131165618;
        public static int ic_videos = 2131165619;
        public static int ic_videos_thumb = 2131165620;
        public static int ic_warranty = 2131165621;
        public static int ic_wifi = 2131165622;
        public static int ic_wifi_disable = 2131165623;
        public static int launch_background = 2131165624;
        public static int legend_blue = 2131165625;
        public static int legend_orange = 2131165626;
        public static int legend_red = 2131165627;
        public static int logo = 2131165628;
        public static int logo_rev = 2131165629;
        public static int onboard_five = 2131165672;
        public static int onboard_four = 2131165673;
        public static int onboard_one = 2131165674;
        public static int onboard_three = 2131165675;
        public static int onboard_two = 2131165676;
        public static int red_badge = 2131165680;
        public static int scan_wifi_with_image_2 = 2131165681;
        public static int seekbar_progress_parent = 2131165682;
        public static int text_bottom_border_selected = 2131165825;
        public static int textbox_border = 2131165826;
        public static int textbox_bottom_border = 2131165827;
        public static int unchecked_circle = 2131165830;
        public static int wifi = 2131165832;
        public static int wifi_fair = 2131165833;
        public static int wifi_good = 2131165834;
        public static int wifi_security = 2131165835;
        public static int wifi_strong = 2131165836;
        public static int wifi_weak = 2131165837;
        public static int yellow_border_box = 2131165838;
        private drawable() {
        }
    }

    public static final class id {
        public static int accountLoader = 2131230768;
        public static int accountLoaderBackground = 2131230769;
        public static int account_delete_request_button2 = 2131230770;
        public static int account_name_label = 2131230771;
        public static int account_name_text = 2131230772;
        public static int account_version_textView = 2131230775;
        public static int action_bar_title = 2131230786;
        public static int action_skip_wifi = 2131230798;
        public static int add_device_button = 2131230803;
        public static int add_device_name = 2131230804;
        public static int add_name_header_label = 2131230805;
        public static int badge = 2131230837;
        public static int batch_label = 2131230841;
        public static int batch_text = 2131230842;
        public static int battery_alignment_view = 2131230843;
        public static int battery_current_label = 2131230844;
        public static int battery_current_text = 2131230845;
        public static int battery_empty_label = 2131230846;
        public static int battery_empty_text = 2131230847;
        public static int battery_icon = 2131230848;
        public static int battery_label = 2131230849;
        public static int battery_level_label = 2131230850;
        public static int battery_level_text = 2131230851;
        public static int battery_voltage_label = 2131230852;
        public static int battery_voltage_text = 2131230853;
        public static int bluetooth_check_icon = 2131230859;
        public static int bluetooth_icon = 2131230860;
        public static int bluetooth_label = 2131230861;
        public static int bluetooth_text = 2131230862;
        public static int buy_button = 2131230884;
        public static int cardInputWidget = 2131230895;
        public static int cart_email_field = 2131230903;
        public static int confirm_password_field = 2131230939;
        public static int confirm_password_label = 2131230940;
        public static int confirm_password_wrapper = 2131230941;
        public static int connect_to_wifi_button = 2131230944;
        public static int container = 2131230947;
        public static int create_account_button = 2131230959;
        public static int create_account_form = 2131230960;
        public static int device_list_delete_view = 2131230991;
        public static int device_list_edit_view = 2131230992;
        public static int device_list_name = 2131230993;
        public static int device_list_recycler = 2131230994;
        public static int device_list_text_one = 2131230995;
        public static int device_list_text_two = 2131230996;
        public static int device_title_view = 2131230997;
        public static int disclaimer_label = 2131231005;
        public static int dual_number_text = 2131231019;
        public static int dual_wrapper = 2131231020;
        public static int edit_account_button = 2131231026;
        public static int edit_button = 2131231027;
        public static int eight_ten_life_label = 2131231029;
        public static int eight_ten_number_text = 2131231030;
        public static int eight_ten_text = 2131231031;
        public static int eightten_wrapper = 2131231032;
        public static int email_field = 2131231035;
        public static int email_label = 2131231036;
        public static int email_target_text = 2131231037;
        public static int email_wrapper = 2131231039;
        public static int etPasswordLayout = 2131231046;
        public static int first_name_field = 2131231072;
        public static int first_name_label = 2131231073;
        public static int first_name_wrapper = 2131231074;
        public static int five_continue_button = 2131231078;
        public static int five_text = 2131231079;
        public static int forgot_password_button = 2131231085;
        public static int forgot_password_email_field = 2131231086;
        public static int forgot_password_email_wrapper = 2131231087;
        public static int forgot_password_login = 2131231088;
        public static int four_continue_button = 2131231089;
        public static int four_text = 2131231090;
        public static int go_to_verify = 2131231099;
        public static int imageViewFlag = 2131231139;
        public static int install_button = 2131231144;
        public static int install_checkmark = 2131231145;
        public static int install_complete_button = 2131231146;
        public static int install_progress = 2131231147;
        public static int install_progress_text = 2131231148;
        public static int landing_create_account_button = 2131231160;
        public static int landing_login_button = 2131231161;
        public static int landing_logo = 2131231162;
        public static int laser_usage_label = 2131231163;
        public static int last_name_field = 2131231164;
        public static int last_name_label = 2131231165;
        public static int last_name_wrapper = 2131231166;
        public static int login_button = 2131231184;
        public static int login_email_field = 2131231185;
        public static int login_email_wrapper = 2131231186;
        public static int login_email_wrapper_rev = 2131231187;
        public static int login_email_wrapper_rev_five = 2131231188;
        public static int login_email_wrapper_rev_four = 2131231189;
        public static int login_email_wrapper_rev_six = 2131231190;
        public static int login_email_wrapper_rev_three = 2131231191;
        public static int login_email_wrapper_rev_two = 2131231192;
        public static int login_error_text = 2131231193;
        public static int login_fail_wrapper = 2131231194;
        public static int login_form = 2131231195;
        public static int login_password_field = 2131231196;
        public static int login_password_wrapper = 2131231197;
        public static int login_success_wrapper = 2131231198;
        public static int login_verification_code_field_five = 2131231199;
        public static int login_verification_code_field_one = 2131231200;
        public static int login_verification_code_field_one_four = 2131231201;
        public static int login_verification_code_field_six = 2131231202;
        public static int login_verification_code_field_three = 2131231203;
        public static int login_verification_code_field_two = 2131231204;
        public static int main = 2131231206;
        public static int main_menu_item_image = 2131231207;
        public static int main_menu_item_title = 2131231208;
        public static int main_menu_recycler = 2131231209;
        public static int manual_webview = 2131231211;
        public static int menu_list_button = 2131231237;
        public static int message = 2131231238;
        public static int name_text_view = 2131231278;
        public static int network_password_field = 2131231287;
        public static int new_code = 2131231291;
        public static int new_password_code_field = 2131231292;
        public static int new_password_field = 2131231293;
        public static int new_password_new_code = 2131231294;
        public static int new_password_submit_button = 2131231295;
        public static int new_password_wrapper = 2131231296;
        public static int nine_eighty_label = 2131231297;
        public static int nine_eighty_text = 2131231298;
        public static int nine_ten_number_text = 2131231299;
        public static int nine_ten_text = 2131231300;
        public static int nineeighty_wrapper = 2131231301;
        public static int one_continue_button = 2131231314;
        public static int one_image = 2131231315;
        public static int one_text = 2131231316;
        public static int password_field = 2131231326;
        public static int password_label = 2131231327;
        public static int password_wrapper = 2131231329;
        public static int phoneLayout = 2131231336;
        public static int phone_field = 2131231337;
        public static int phone_label = 2131231338;
        public static int phone_wrapper = 2131231339;
        public static int price_info = 2131231350;
        public static int price_label = 2131231351;
        public static int procedure_count_text_view = 2131231353;
        public static int procedure_slider_blue = 2131231354;
        public static int procedure_slider_green = 2131231355;
        public static int procedure_slider_orange = 2131231356;
        public static int progressBar = 2131231359;
        public static int progressBar_launch = 2131231360;
        public static int progressBar_main = 2131231361;
        public static int progressBar_web = 2131231362;
        public static int progress_text = 2131231366;
        public static int progress_text_main = 2131231367;
        public static int progress_wrapper = 2131231368;
        public static int progress_wrapper_launch = 2131231369;
        public static int purchase_header_label = 2131231371;
        public static int purchase_three_year_button = 2131231372;
        public static int purchase_two_year_button = 2131231373;
        public static int rescan_button = 2131231380;
        public static int reset_password_button = 2131231382;
        public static int retry_install_button = 2131231383;
        public static int save_button = 2131231394;
        public static int scan_complete_button = 2131231399;
        public static int scan_landing_button = 2131231400;
        public static int scan_text = 2131231401;
        public static int sd_check_icon = 2131231409;
        public static int sd_icon = 2131231410;
        public static int sd_label = 2131231411;
        public static int sd_text = 2131231412;
        public static int serial_number_label = 2131231435;
        public static int serial_number_text = 2131231436;
        public static int skip_connect = 2131231448;
        public static int skip_connect_to_wifi_button = 2131231449;
        public static int stats_header_text = 2131231480;
        public static int stats_pie_chart = 2131231481;
        public static int stats_recycler = 2131231482;
        public static int stats_time_textview = 2131231483;
        public static int stats_time_wrapper = 2131231484;
        public static int status_battery_wrapper = 2131231486;
        public static int status_battery_wrapper_divider = 2131231487;
        public static int status_bluetooth_wrapper = 2131231488;
        public static int status_bluetooth_wrapper_divider = 2131231489;
        public static int status_change_device_button = 2131231490;
        public static int status_laser_wrapper = 2131231491;
        public static int status_laser_wrapper_divider = 2131231492;
        public static int status_sd_wrapper = 2131231493;
        public static int status_title_wrapper = 2131231494;
        public static int status_title_wrapper_divider = 2131231495;
        public static int status_wifi_wrapper = 2131231496;
        public static int status_wifi_wrapper_divider = 2131231497;
        public static int terms_checkbox = 2131231528;
        public static int terms_checkbox_layout = 2131231529;
        public static int terms_checkbox_text = 2131231530;
        public static int terms_continue_button = 2131231531;
        public static int terms_scrollview = 2131231532;
        public static int terms_text = 2131231533;
        public static int textView2 = 2131231549;
        public static int three_continue_button = 2131231566;
        public static int three_text = 2131231567;
        public static int three_years_description = 2131231568;
        public static int three_years_label = 2131231569;
        public static int toolbar = 2131231586;
        public static int two_continue_button = 2131231604;
        public static int two_text = 2131231605;
        public static int two_years_description = 2131231606;
        public static int two_years_label = 2131231607;
        public static int uppper_spacer = 2131231612;
        public static int verify_button = 2131231614;
        public static int version_textView = 2131231615;
        public static int video_icon = 2131231617;
        public static int video_player = 2131231618;
        public static int video_recycler = 2131231619;
        public static int video_title = 2131231620;
        public static int warranty_date = 2131231631;
        public static int warranty_days = 2131231632;
        public static int warranty_header = 2131231633;
        public static int warranty_info = 2131231634;
        public static int warranty_label = 2131231635;
        public static int webView = 2131231636;
        public static int wifi_auth_image_view = 2131231649;
        public static int wifi_check_icon = 2131231650;
        public static int wifi_icon = 2131231651;
        public static int wifi_label = 2131231652;
        public static int wifi_name = 2131231653;
        public static int wifi_search_recycler = 2131231654;
        public static int wifi_signal_image_view = 2131231655;
        public static int wifi_text = 2131231656;
        public static int wifi_view = 2131231657;
        private id() {
        }
    }

    public static final class layout {
        public static int action_bar = 2131427356;
        public static int alert_enter_password = 2131427371;
        public static int fragment_add_device_to_account = 2131427410;
        public static int fragment_aws_connect = 2131427411;
        public static int fragment_cart = 2131427412;
        public static int fragment_create_account = 2131427413;
        public static int fragment_dashboard = 2131427414;
        public static int fragment_device_list = 2131427415;
        public static int fragment_edit_account = 2131427416;
        public static int fragment_forgot_password = 2131427417;
        public static int fragment_install_update = 2131427418;
        public static int fragment_login = 2131427419;
        public static int fragment_main_menu = 2131427420;
        public static int fragment_manual = 2131427421;
        public static int fragment_new_password = 2131427422;
        public static int fragment_onboard_five = 2131427423;
        public static int fragment_onboard_four = 2131427424;
        public static int fragment_onboard_one = 2131427425;
        public static int fragment_onboard_three = 2131427426;
        public static int fragment_onboard_two = 2131427427;
        public static int fragment_purchase_warranty = 2131427430;
        public static int fragment_scan = 2131427431;
        public static int fragment_scan_complete = 2131427432;
        public static int fragment_scan_landing = 2131427433;
        public static int fragment_statistics = 2131427434;
        public static int fragment_status = 2131427435;
        public static int fragment_terms_and_conditions = 2131427436;
        public static int fragment_valid_warranty = 2131427437;
        public static int fragment_verification = 2131427438;
        public static int fragment_video = 2131427439;
        public static int fragment_video_player = 2131427440;
        public static int fragment_warn_wifi_skip = 2131427441;
        public static int fragment_wifi_search = 2131427442;
        public static int fragment_wifible_search = 2131427443;
        public static int item_device_list = 2131427447;
        public static int item_main_menu = 2131427448;
        public static int item_stats_recycler = 2131427449;
        public static int item_videos = 2131427450;
        public static int item_wifi = 2131427451;
        public static int main_activity = 2131427455;
        public static int main_activity_inner = 2131427456;
        public static int main_fragment = 2131427457;
        public static int screen_landing = 2131427540;
        private layout() {
        }
    }

    public static final class menu {
        public static int device_edit_menu = 2131492865;
        public static int rescan_menu = 2131492868;
        public static int skip_menu = 2131492869;
        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755111;
        public static int hello_blank_fragment = 2131755215;
        public static int installing = 2131755229;
        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820553;
        public static int LaunchTheme = 2131820835;
        public static int SeekBarBlue = 2131820919;
        public static int SeekBarGreen = 2131820920;
        public static int SeekBarOrange = 2131820921;
        public static int TextInputLayoutAppearance = 2131821130;
        private style() {
        }
    }

    public static final class styleable {
        public static int SwipeRevealLayout_dragFromEdge = 0;
        public static int[] SwipeRevealLayout = {2130903420};
        private styleable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951617;
        private xml() {
        }
    }

}
