package com.handmark.pulltorefresh.library;

public final class R {
	public static final class string {
		public static int pull_to_refresh_pull_label = 0x7f090000;

		public static int pull_to_refresh_refreshing_label = 0x7f090002;

		public static int pull_to_refresh_release_label = 0x7f090001;

		public static int pull_to_refresh_from_bottom_pull_label = 0x7f090003;

		public static int pull_to_refresh_from_bottom_release_label = 0x7f090004;

		public static int pull_to_refresh_from_bottom_refreshing_label = 0x7f090005;

		public static int about_dialog_cancel_button = 0x7f09007f;

		public static int about_dialog_text = 0x7f09007e;

		public static int accuracy = 0x7f09005b;

		public static int add = 0x7f090014;

		public static int add_contact = 0x7f090044;

		public static int add_contact_error = 0x7f09004d;

		public static int allowed_sender_ids = 0x7f090006;

		public static int already_downloading = 0x7f09007d;

		public static int app_crash_message = 0x7f090013;

		public static int app_key = 0x7f09000e;

		public static int app_name = 0x7f09000f;

		public static int btn_send = 0x7f090028;

		public static int call = 0x7f090018;

		public static int cancel = 0x7f09001a;

		public static int cancel_send = 0x7f090054;

		public static int code = 0x7f09002c;

		public static int confirm_contact_delete = 0x7f090049;

		public static int confirm_open_mark_external = 0x7f090061;

		public static int connect_fb_url = 0x7f09000c;

		public static int connect_gp_url = 0x7f09000d;

		public static int connect_vk_url = 0x7f09000b;

		public static int contact = 0x7f09001e;

		public static int contact_already_sleep = 0x7f090055;

		public static int contact_empty_history_text = 0x7f0900c6;

		public static int contact_empty_history_title = 0x7f0900c5;

		public static int contact_invite_button = 0x7f0900cd;

		public static int contact_invite_first_text = 0x7f0900c9;

		public static int contact_invite_remind_button = 0x7f0900ce;

		public static int contact_invite_second_text = 0x7f0900ca;

		public static int contact_invite_send_error = 0x7f0900d2;

		public static int contact_invite_sent_time = 0x7f0900cb;

		public static int contact_invite_sms_text1 = 0x7f0900cf;

		public static int contact_invite_sms_text2 = 0x7f0900d0;

		public static int contact_invite_sms_text3 = 0x7f0900d1;

		public static int contact_invite_text2 = 0x7f0900cc;

		public static int contact_invite_title = 0x7f0900c8;

		public static int contact_send_anyway = 0x7f090057;

		public static int contact_statusbar_no_connection = 0x7f0900c4;

		public static int contact_statusbar_updated = 0x7f0900c3;

		public static int contact_still_sleep = 0x7f090056;

		public static int contact_wait_response = 0x7f0900c7;

		public static int contacts_adding = 0x7f0900b4;

		public static int contacts_adding_missing_number = 0x7f0900bb;

		public static int contacts_cannot_delete_last = 0x7f0900b3;

		public static int contacts_deleted = 0x7f0900b6;

		public static int contacts_deleting = 0x7f0900b2;

		public static int contacts_invite_button = 0x7f0900bc;

		public static int contacts_invite_text = 0x7f0900b9;

		public static int contacts_invite_text2 = 0x7f0900ba;

		public static int contacts_loading = 0x7f0900b1;

		public static int contacts_renamed = 0x7f0900b5;

		public static int contacts_separator_active = 0x7f0900b7;

		public static int contacts_separator_invited = 0x7f0900b8;

		public static int current_position = 0x7f09005a;

		public static int delete = 0x7f090016;

		public static int download = 0x7f090078;

		public static int download_error = 0x7f09007c;

		public static int download_started = 0x7f090079;

		public static int edit_user = 0x7f0900e1;

		public static int enter_code_confirm_cancel = 0x7f0900a9;

		public static int enter_code_error_attempt = 0x7f0900af;

		public static int enter_code_error_expired = 0x7f0900ad;

		public static int enter_code_error_io = 0x7f0900ae;

		public static int enter_code_error_wrong_code = 0x7f0900ac;

		public static int enter_code_fail = 0x7f0900b0;

		public static int enter_code_footer_change_number = 0x7f0900ab;

		public static int enter_code_footer_text = 0x7f0900aa;

		public static int enter_code_input_label = 0x7f0900a6;

		public static int enter_code_sms_received = 0x7f0900a7;

		public static int enter_code_success = 0x7f0900a8;

		public static int enter_code_text = 0x7f0900a4;

		public static int enter_code_title = 0x7f0900a3;

		public static int enter_code_waiting_sms = 0x7f0900a5;

		public static int enter_phone_and_ok = 0x7f09009a;

		public static int enter_phone_confirm_number = 0x7f09009c;

		public static int enter_phone_edit = 0x7f09009b;

		public static int enter_phone_empty_code = 0x7f090098;

		public static int enter_phone_error_already_sent = 0x7f0900a1;

		public static int enter_phone_error_connection = 0x7f09009f;

		public static int enter_phone_error_invalid_number = 0x7f0900a0;

		public static int enter_phone_error_no_internet = 0x7f09009e;

		public static int enter_phone_error_unknown = 0x7f0900a2;

		public static int enter_phone_feedback_link = 0x7f090096;

		public static int enter_phone_feedback_title = 0x7f090097;

		public static int enter_phone_footer_text1 = 0x7f090094;

		public static int enter_phone_footer_text2 = 0x7f090095;

		public static int enter_phone_input_hint = 0x7f090093;

		public static int enter_phone_input_label = 0x7f090092;

		public static int enter_phone_send_request = 0x7f09009d;

		public static int enter_phone_text1 = 0x7f090090;

		public static int enter_phone_text2 = 0x7f090091;

		public static int enter_phone_title = 0x7f09008f;

		public static int enter_phone_wrong_number = 0x7f090099;

		public static int error = 0x7f090012;

		public static int error_auth = 0x7f090026;

		public static int error_contact_activity_loading = 0x7f09004f;

		public static int error_contact_deleting = 0x7f090048;

		public static int error_contact_location_sending = 0x7f090050;

		public static int error_contact_renaming = 0x7f090047;

		public static int error_contact_sending = 0x7f090046;

		public static int error_contacts_loading = 0x7f090045;

		public static int error_dispatching_reg = 0x7f090034;

		public static int error_dispatching_reg_apply = 0x7f090038;

		public static int error_dispatching_reg_apply_unknown = 0x7f090039;

		public static int error_dispatching_reg_code_already_sent = 0x7f090036;

		public static int error_dispatching_reg_unknown = 0x7f090035;

		public static int error_io = 0x7f090025;

		public static int error_mark_deleting = 0x7f090060;

		public static int error_mark_saving = 0x7f090067;

		public static int error_marks_loading = 0x7f09005f;

		public static int error_message = 0x7f090024;

		public static int error_near_places_loading = 0x7f090059;

		public static int error_no_internet = 0x7f090027;

		public static int error_sending_reg = 0x7f090033;

		public static int error_sending_reg_apply = 0x7f090037;

		public static int error_wrong_number = 0x7f09003a;

		public static int feedback_uri = 0x7f090008;

		public static int gcm_id = 0x7f090007;

		public static int google_maps_api_key = 0x7f09000a;

		public static int hello_world = 0x7f0900e2;

		public static int hint_phone = 0x7f0900df;

		public static int i_am_here = 0x7f09001d;

		public static int invite_button = 0x7f090084;

		public static int invite_button_repeat = 0x7f090085;

		public static int invite_dialog_contacts = 0x7f0900be;

		public static int invite_dialog_from_contacts = 0x7f0900bd;

		public static int invite_dialog_via = 0x7f0900bf;

		public static int invite_goto_robot = 0x7f090086;

		public static int invite_message_subject = 0x7f0900c0;

		public static int invite_message_text_private = 0x7f0900c1;

		public static int invite_message_text_public = 0x7f0900c2;

		public static int invite_or = 0x7f090087;

		public static int invite_send_error = 0x7f090088;

		public static int invite_tip = 0x7f090082;

		public static int invite_tip_wait = 0x7f090083;

		public static int invite_title = 0x7f090080;

		public static int invite_title_wait = 0x7f090081;

		public static int km = 0x7f090020;

		public static int lbl_enter_phone = 0x7f09002b;

		public static int lbl_enter_sms_code = 0x7f09002d;

		public static int lbl_error = 0x7f090032;

		public static int lbl_finishing_reg = 0x7f090031;

		public static int lbl_info = 0x7f09002f;

		public static int lbl_logo = 0x7f09002e;

		public static int lbl_waiting_for_sms = 0x7f090030;

		public static int loading_more_activity = 0x7f090052;

		public static int m = 0x7f09001f;

		public static int mark = 0x7f090062;

		public static int mark_list = 0x7f090066;

		public static int mark_map = 0x7f090064;

		public static int mark_route = 0x7f090065;

		public static int menu_item_about = 0x7f09004e;

		public static int menu_item_add_contact = 0x7f09004a;

		public static int menu_item_edit_user = 0x7f09004c;

		public static int menu_item_marks = 0x7f09004b;

		public static int menu_preferences = 0x7f09006b;

		public static int menu_settings = 0x7f0900e3;

		public static int no_connection = 0x7f09007a;

		public static int no_sd_card = 0x7f09007b;

		public static int notification_message = 0x7f090069;

		public static int notification_ticker = 0x7f090068;

		public static int notification_where = 0x7f09006a;

		public static int now_online = 0x7f09005d;

		public static int pref_clear = 0x7f09006c;

		public static int pref_clear_reg_data = 0x7f09006d;

		public static int pref_enter_phone_num = 0x7f09006f;

		public static int pref_phone_reg = 0x7f09006e;

		public static int receiving_data = 0x7f090011;

		public static int reg_confirm_edit = 0x7f09002a;

		public static int reg_confirm_number = 0x7f090029;

		public static int rename = 0x7f090015;

		public static int save = 0x7f090017;

		public static int save_mark = 0x7f090063;

		public static int select_position = 0x7f09005c;

		public static int sendSMS = 0x7f090019;

		public static int send_confirm = 0x7f090058;

		public static int sending = 0x7f090053;

		public static int sending_data = 0x7f090010;

		public static int server_communication_error = 0x7f090021;

		public static int sms_invite_1 = 0x7f090089;

		public static int sms_invite_2 = 0x7f09008a;

		public static int terms_url = 0x7f090009;

		public static int time_1_min_ago = 0x7f090072;

		public static int time_just_now = 0x7f090074;

		public static int time_min_ago = 0x7f090071;

		public static int time_sec_ago = 0x7f090070;

		public static int time_yesterday = 0x7f090073;

		public static int timeout_contact_location_sending = 0x7f090051;

		public static int title_activity_main = 0x7f0900e4;

		public static int title_contacts = 0x7f090043;

		public static int title_marks = 0x7f09005e;

		public static int turn_location_on = 0x7f090023;

		public static int turn_on = 0x7f090022;

		public static int update_cancel = 0x7f090077;

		public static int update_found = 0x7f090075;

		public static int update_now = 0x7f090076;

		public static int user_info_continue = 0x7f09003f;

		public static int user_info_hint_name = 0x7f09003c;

		public static int user_info_hint_photo = 0x7f09003d;

		public static int user_info_missing_name = 0x7f090041;

		public static int user_info_saved = 0x7f090042;

		public static int user_info_select_label = 0x7f09003e;

		public static int user_info_select_photo = 0x7f090040;

		public static int user_info_skip = 0x7f0900e0;

		public static int user_info_title = 0x7f09003b;

		public static int welcome_next = 0x7f09008d;

		public static int welcome_terms = 0x7f09008e;

		public static int welcome_text = 0x7f09008c;

		public static int welcome_title = 0x7f09008b;

		public static int where_are_you = 0x7f09001b;

		public static int where_are_you_label = 0x7f09001c;

		public static int wizard1_footer_text = 0x7f0900d6;

		public static int wizard1_title = 0x7f0900d3;

		public static int wizard1_top_text = 0x7f0900d4;

		public static int wizard1_top_text_bold = 0x7f0900d5;

		public static int wizard2_econom = 0x7f0900da;

		public static int wizard2_econom_text = 0x7f0900db;

		public static int wizard2_privacy = 0x7f0900d8;

		public static int wizard2_privacy_text = 0x7f0900d9;

		public static int wizard2_title = 0x7f0900d7;

		public static int wizard3_bots = 0x7f0900de;

		public static int wizard3_title = 0x7f0900dc;

		public static int wizard3_top_text = 0x7f0900dd;
	}

	public static final class style {
		public static int ActionBarHomeItem = 0x7f0b000d;

		public static int ActionBarItem = 0x7f0b000c;

		public static int ActionBarItemBase = 0x7f0b0009;

		public static int ActionBarTitle = 0x7f0b000b;

		public static int ActionBarTitleBase = 0x7f0b000a;

		public static int ActiveTimeStyle = 0x7f0b0028;

		public static int AppTheme = 0x7f0b0007;

		public static int AppThemeWithoutLocation = 0x7f0b0008;

		public static int ContactAddressStyle = 0x7f0b001f;

		public static int ContactHistoryAddressStyle = 0x7f0b0020;

		public static int ContactLabelStyle = 0x7f0b0023;

		public static int ContactListContactTextStyle = 0x7f0b0018;

		public static int ContactListHeaderTextStyle = 0x7f0b0017;

		public static int ContactListUnreadContactTextStyle = 0x7f0b0019;

		public static int ContactNameStyle = 0x7f0b001c;

		public static int ContactWhereAreYouStyle = 0x7f0b0022;

		public static int HeaderButtonStyle = 0x7f0b001d;

		public static int HeaderDisabledButtonStyle = 0x7f0b001e;

		public static int HeaderPlainTextStyle = 0x7f0b0015;

		public static int HeaderTextStyle = 0x7f0b0016;

		public static int InviteButtonStyle = 0x7f0b0024;

		public static int InviteLinkStyle = 0x7f0b0027;

		public static int InviteTextStyle = 0x7f0b0025;

		public static int InviteTitleStyle = 0x7f0b0026;

		public static int LocationBar = 0x7f0b000e;

		public static int LogoLabelStyle = 0x7f0b0012;

		public static int LogoTextStyle = 0x7f0b0011;

		public static int MarkAddressTextStyle = 0x7f0b0030;

		public static int MarkNameTextStyle = 0x7f0b002f;

		public static int NoTitleBarTheme = 0x7f0b000f;

		public static int NotificationText = 0x7f0b001a;

		public static int NotificationTitle = 0x7f0b001b;

		public static int NowOnlineTextStyle = 0x7f0b002e;

		public static int PlaceAddressStyle = 0x7f0b002b;

		public static int PlaceNameStyle = 0x7f0b002a;

		public static int RegistrationErrorLabelStyle = 0x7f0b0014;

		public static int RegistrationLabelStyle = 0x7f0b0013;

		public static int SaveUserInfo = 0x7f0b002c;

		public static int SendDialogButtonStyle = 0x7f0b0029;

		public static int SpeechBubbleAddressStyle = 0x7f0b0021;

		public static int SplashScreenTheme = 0x7f0b0010;

		public static int UserInfoPhotoHint = 0x7f0b002d;

		public static int bold = 0x7f0b0000;

		public static int enter_code_progressbar = 0x7f0b0004;

		public static int enter_phone_label_style = 0x7f0b0003;

		public static int enter_phone_text_style = 0x7f0b0002;

		public static int header_style = 0x7f0b0006;

		public static int header_text_style = 0x7f0b0005;

		public static int welcome_text_style = 0x7f0b0001;
	}

	public static final class raw {
		public static int country_codes = 0x7f060000;
	}

	public static final class menu {
		public static int contact = 0x7f0d0000;

		public static int contact_list = 0x7f0d0001;

		public static int contact_list_context = 0x7f0d0002;

		public static int mark_list = 0x7f0d0003;
	}

	public static final class layout {
		public static int _pull_to_refresh_header_horizontal = 0x7f030000;

		public static int _pull_to_refresh_header_vertical = 0x7f030001;

		public static int pull_to_refresh_header_vertical = 0x7f03002c;

		public static int about = 0x7f030002;

		public static int actionbar = 0x7f030003;

		public static int activity_list_item = 0x7f030004;

		public static int balloon_overlay = 0x7f030005;

		public static int contact = 0x7f030006;

		public static int contact_edit = 0x7f030007;

		public static int contact_empty_history = 0x7f030008;

		public static int contact_list = 0x7f030009;

		public static int contact_list_item = 0x7f03000a;

		public static int contact_list_separator = 0x7f03000b;

		public static int contact_list_shadow = 0x7f03000c;

		public static int contact_scroll_view = 0x7f03000d;

		public static int contact_test = 0x7f03000e;

		public static int enter_code = 0x7f03000f;

		public static int enter_phone = 0x7f030010;

		public static int enter_phone_texts = 0x7f030011;

		public static int invite = 0x7f030012;

		public static int invite_dialog = 0x7f030013;

		public static int invite_dialog_row = 0x7f030014;

		public static int logo = 0x7f030015;

		public static int mark = 0x7f030016;

		public static int mark_edit = 0x7f030017;

		public static int mark_list = 0x7f030018;

		public static int mark_list_item = 0x7f030019;

		public static int notification = 0x7f03001a;

		public static int places_list_first_item = 0x7f03001b;

		public static int places_list_item = 0x7f03001c;

		public static int pull_to_refresh_header_horizontal = 0x7f03001d;

		public static int registration = 0x7f03001e;

		public static int send_location = 0x7f03001f;

		public static int send_panel = 0x7f030020;

		public static int start = 0x7f030021;

		public static int statusbar = 0x7f030022;

		public static int test_billing = 0x7f030023;

		public static int user_location = 0x7f030024;

		public static int user_settings = 0x7f030025;

		public static int web_view = 0x7f030026;

		public static int welcome = 0x7f030027;

		public static int wizard = 0x7f030028;

		public static int wizard_1 = 0x7f030029;

		public static int wizard_2 = 0x7f03002a;

		public static int wizard_3 = 0x7f03002b;
	}

	public static final class id {
		public static int both = 0x7f070005;

		public static int disabled = 0x7f070002;

		public static int pullDownFromTop = 0x7f070007;

		public static int pullFromEnd = 0x7f070004;

		public static int pullFromStart = 0x7f070003;

		public static int pullUpFromBottom = 0x7f070008;

		public static int rotate = 0x7f070009;

		public static int manualOnly = 0x7f070006;

		public static int flip = 0x7f07000a;

		public static int pull_to_refresh_image = 0x7f070016;

		public static int pull_to_refresh_progress = 0x7f070017;

		public static int pull_to_refresh_text = 0x7f070018;

		public static int pull_to_refresh_sub_text = 0x7f070019;

		public static int actionbar_root = 0x7f070014;

		public static int actionbar = 0x7f070011;

		public static int actionbar_title = 0x7f070012;

		public static int locationBar = 0x7f070013;

		public static int scrollview = 0x7f07000d;

		public static int gridview = 0x7f07000b;

		public static int webview = 0x7f07000c;

		public static int pull_refresh_scrollview = 0x7f070030;

		public static int emptyView = 0x7f070032;

		public static int scroller = 0x7f070033;

		public static int listView = 0x7f070034;

		public static int invite = 0x7f070053;

		public static int waitResponse = 0x7f070051;

		public static int inviteButton = 0x7f070035;

		public static int sendSms = 0x7f0700ab;

		public static int add_contact = 0x7f0700ae;

		public static int delete = 0x7f0700ad;

		public static int rename = 0x7f0700ac;

		public static int edit_user = 0x7f0700b0;

		public static int marks = 0x7f0700af;

		public static int call = 0x7f0700aa;

		public static int about = 0x7f0700b1;

		public static int closeButton = 0x7f07001b;

		public static int webView = 0x7f07001c;

		public static int appIcon = 0x7f070068;

		public static int messageLabel = 0x7f07006a;

		public static int backButton = 0x7f07006b;

		public static int mapView = 0x7f07006c;

		public static int markName = 0x7f07006d;

		public static int markAddress = 0x7f07006e;

		public static int saveMarkButton = 0x7f07006f;

		public static int markMapButton = 0x7f070070;

		public static int markRouteButton = 0x7f070071;

		public static int markListButton = 0x7f070072;

		public static int markListView = 0x7f070074;

		public static int header = 0x7f070073;

		public static int layout = 0x7f070076;

		public static int image = 0x7f070077;

		public static int title = 0x7f070078;

		public static int description = 0x7f070075;

		public static int text = 0x7f070079;

		public static int vertical_line = 0x7f07007a;

		public static int logo = 0x7f07007e;

		public static int distance = 0x7f07007d;

		public static int addMarkButton = 0x7f070087;

		public static int ballIcon = 0x7f07007b;

		public static int accuracy_ok = 0x7f07007c;

		public static int sendProgressBar = 0x7f07008c;

		public static int sendingLabel = 0x7f07008b;

		public static int cancelSendButton = 0x7f07008d;

		public static int statusbarText = 0x7f07008e;

		public static int statusbarOkIco = 0x7f07008f;

		public static int statusbarProgress = 0x7f070090;

		public static int screen_wait = 0x7f070091;

		public static int screen_main = 0x7f070092;

		public static int free_or_premium = 0x7f070093;

		public static int gas_gauge = 0x7f070094;

		public static int upgrade_button = 0x7f070095;

		public static int infinite_gas_button = 0x7f070096;

		public static int nowOnline = 0x7f070097;

		public static int nowOnlineBody = 0x7f070098;

		public static int onlineContactIcon = 0x7f070099;

		public static int mapControls = 0x7f07009a;

		public static int plusButton = 0x7f07009b;

		public static int minusButton = 0x7f07009c;

		public static int iAmButton = 0x7f07009d;

		public static int photoContainer = 0x7f07009f;

		public static int photoBack = 0x7f0700a0;

		public static int progress = 0x7f07009e;

		public static int photoHintLabel = 0x7f0700a1;

		public static int nameField = 0x7f0700a2;

		public static int selectLabel = 0x7f0700a3;

		public static int vkButton = 0x7f0700a4;

		public static int fbButton = 0x7f0700a5;

		public static int gpButton = 0x7f0700a6;

		public static int pager = 0x7f0700a8;

		public static int goWizard2 = 0x7f0700a9;

		public static int save = 0x7f0700a7;

		public static int contact_delete = 0x7f0700b3;

		public static int contact_rename = 0x7f0700b2;

		public static int contact_cancel = 0x7f0700b4;

		public static int mark_delete = 0x7f0700b5;

		public static int mark_cancel = 0x7f0700b6;

		public static int root = 0x7f07001a;

		public static int sendButton = 0x7f070084;

		public static int errorLabel = 0x7f070086;

		public static int bottomLabel = 0x7f070085;

		public static int checkinHand = 0x7f070089;

		public static int placesRootView = 0x7f070088;

		public static int codeLayout = 0x7f070082;

		public static int topSmsLabel = 0x7f070081;

		public static int phoneField = 0x7f070080;

		public static int phoneFieldLabel = 0x7f07007f;

		public static int codeField = 0x7f070083;

		public static int enterCodeLayout = 0x7f070059;

		public static int topText = 0x7f070058;

		public static int scroll = 0x7f070057;

		public static int codeEdit = 0x7f07005a;

		public static int progressLabel = 0x7f07005b;

		public static int progressBar = 0x7f07005c;

		public static int okButton = 0x7f07005e;

		public static int phoneNumber = 0x7f07005d;

		public static int countryName = 0x7f07005f;

		public static int feedbackLink = 0x7f070060;

		public static int hand = 0x7f070062;

		public static int inviteText = 0x7f070061;

		public static int inviteRemindButton = 0x7f070063;

		public static int inviteText2 = 0x7f070064;

		public static int sentTime = 0x7f070065;

		public static int requestButton = 0x7f07002b;

		public static int requestButtonText = 0x7f07002c;

		public static int unviewed = 0x7f07002f;

		public static int checkinButton = 0x7f070028;

		public static int checkinButtonText = 0x7f070029;

		public static int fl_inner = 0x7f070015;

		public static int sep = 0x7f070023;

		public static int icon = 0x7f07001e;

		public static int time = 0x7f070022;

		public static int photo = 0x7f070021;

		public static int name = 0x7f070020;

		public static int contactRootView = 0x7f070054;

		public static int btnSep1 = 0x7f07002a;

		public static int contactsButton = 0x7f07002e;

		public static int btnSep2 = 0x7f07002d;

		public static int dottedLine = 0x7f07004d;

		public static int activeTime = 0x7f07004b;

		public static int speechBubbleActiveTime = 0x7f07004f;

		public static int directionIcon = 0x7f07001f;

		public static int comment = 0x7f07004a;

		public static int address = 0x7f070049;

		public static int whereAreYou = 0x7f07004e;

		public static int imHere = 0x7f070050;

		public static int jaggedLineBottom = 0x7f070055;

		public static int upCorner = 0x7f070056;

		public static int contactPhoto = 0x7f070046;

		public static int upperPanel = 0x7f070043;

		public static int topPanelBack = 0x7f070044;

		public static int topPanel = 0x7f070045;

		public static int contactName = 0x7f070031;

		public static int upperSpeechBubble = 0x7f070048;

		public static int lowerSpeechBubble = 0x7f07004c;

		public static int balloon_main_layout = 0x7f070024;

		public static int balloon_item_title = 0x7f070025;

		public static int balloon_item_snippet = 0x7f070026;

		public static int balloon_disclosure = 0x7f070027;

		public static int balloon_close = 0x7f070001;

		public static int balloon_inner_layout = 0x7f070000;

		public static int iconContainer = 0x7f070037;

		public static int iconBorder = 0x7f070038;

		public static int unreadIcon = 0x7f070039;

		public static int serviceIco = 0x7f07003a;

		public static int topSep = 0x7f070036;

		public static int bottomSep = 0x7f07003b;

		public static int separator = 0x7f07003c;

		public static int shadow1 = 0x7f07003d;

		public static int shadow2 = 0x7f07003e;

		public static int shadow3 = 0x7f07003f;

		public static int shadow4 = 0x7f070040;

		public static int shadow5 = 0x7f070041;

		public static int shadow6 = 0x7f070042;

		public static int addContact = 0x7f070066;

		public static int appLabel = 0x7f070069;

		public static int bevel = 0x7f07000f;

		public static int jaggedLine = 0x7f070052;

		public static int label = 0x7f07001d;

		public static int list = 0x7f070067;

		public static int miter = 0x7f07000e;

		public static int round = 0x7f070010;

		public static int sendPanel = 0x7f07008a;

		public static int speechBubbleCornerIcon = 0x7f070047;
	}

	public static final class integer {
		public static int activity_animation_duration = 0x7f0c0000;
	}

	public static final class anim {
		public static int enter_code_scale = 0x7f040000;

		public static int hold = 0x7f040001;

		public static int in_from_bottom = 0x7f040002;

		public static int in_from_left = 0x7f040003;

		public static int in_from_right = 0x7f040004;

		public static int in_from_top = 0x7f040005;

		public static int out_to_bottom = 0x7f040006;

		public static int out_to_left = 0x7f040007;

		public static int out_to_right = 0x7f040008;

		public static int out_to_tom = 0x7f040009;

		public static int out_to_top = 0x7f04000a;

		public static int slide_in_from_bottom = 0x7f04000b;

		public static int slide_in_from_top = 0x7f04000c;

		public static int slide_out_to_bottom = 0x7f04000d;

		public static int slide_out_to_top = 0x7f04000e;
	}

	public static final class xml {
		public static int settings = 0x7f050000;
	}

	public static final class drawable {
		public static int contact_list_userpic_border = 0x7f020023;

		public static int unread_counter = 0x7f020079;

		public static int contact_list_selector = 0x7f020022;

		public static int pin_down = 0x7f02005d;

		public static int ya_empty = 0x7f020085;

		public static int my_location = 0x7f020056;

		public static int marker = 0x7f020053;

		public static int map_iam_button_selector = 0x7f02004f;

		public static int ok = 0x7f02005b;

		public static int nouserpic = 0x7f02005a;

		public static int check_in_button_disabled = 0x7f020018;

		public static int where_are_you_button_disabled = 0x7f020080;

		public static int check_in_button = 0x7f020017;

		public static int where_are_you_button = 0x7f02007f;

		public static int send_dialog_background = 0x7f020073;

		public static int header_background = 0x7f020032;

		public static int arrow = 0x7f02000c;

		public static int map_minus_button_selector = 0x7f020050;

		public static int activity_item_selector = 0x7f020006;

		public static int contact_details_background = 0x7f020021;

		public static int dotted_line = 0x7f020028;

		public static int contacts_button = 0x7f020024;

		public static int jagged_rotated_line = 0x7f02004c;

		public static int android_black = 0x7f02000b;

		public static int drive = 0x7f020029;

		public static int clock = 0x7f02001a;

		public static int indicator_bg_bottom = 0x7f020042;

		public static int jagged = 0x7f020049;

		public static int buy_gas = 0x7f020016;

		public static int header_separator = 0x7f020036;

		public static int invite_hand = 0x7f020046;

		public static int battery = 0x7f020014;

		public static int upgrade_app = 0x7f02007b;

		public static int accuracy_ok = 0x7f020000;

		public static int contact_background = 0x7f020020;

		public static int jagged_line = 0x7f02004a;

		public static int kel = 0x7f02004d;

		public static int battery_ico = 0x7f020015;

		public static int wizard3_image = 0x7f020082;

		public static int activity_item_selector_pressed = 0x7f020007;

		public static int header_button_selector_item_pressed = 0x7f020035;

		public static int indicator_bg_top = 0x7f020043;

		public static int jagged_rotated = 0x7f02004b;

		public static int wizard1_image = 0x7f020081;

		public static int privacy_ico = 0x7f020063;

		public static int free = 0x7f02002b;

		public static int premium = 0x7f020062;

		public static int gas0 = 0x7f02002c;

		public static int gas1 = 0x7f02002d;

		public static int gas2 = 0x7f02002e;

		public static int gas3 = 0x7f02002f;

		public static int gas4 = 0x7f020030;

		public static int gas_inf = 0x7f020031;

		public static int infinite_gas = 0x7f020044;

		public static int actionbar_item = 0x7f020001;

		public static int ic_home = 0x7f020038;

		public static int ic_home_back = 0x7f020039;

		public static int ic_action_search = 0x7f020037;

		public static int back = 0x7f02000d;

		public static int indicator_arrow = 0x7f020041;

		public static int photo = 0x7f02005c;

		public static int android = 0x7f02000a;

		public static int active_ico = 0x7f020005;

		public static int iphone_black = 0x7f020048;

		public static int ic_maps_indicator_current_position_anim2 = 0x7f02003e;

		public static int notification_icon = 0x7f020059;

		public static int header_button_selector = 0x7f020033;

		public static int map_plus_button_selector = 0x7f020052;

		public static int title = 0x7f020077;

		public static int minus_reg = 0x7f020055;

		public static int contact_address_background = 0x7f02001f;

		public static int close = 0x7f02001b;

		public static int ic_launcher = 0x7f02003a;

		public static int iphone = 0x7f020047;

		public static int vika = 0x7f02007c;

		public static int ic_maps_indicator_current_position_anim3 = 0x7f02003f;

		public static int progress_bar_send_registration = 0x7f020064;

		public static int progress_bar_send_request = 0x7f020065;

		public static int ic_maps_indicator_current_position_anim1 = 0x7f02003d;

		public static int unread_contact = 0x7f020078;

		public static int plus_reg = 0x7f020060;

		public static int select_photo = 0x7f020072;

		public static int balloon_overlay_bg_selector = 0x7f020010;

		public static int progressbar_ind2 = 0x7f02006a;

		public static int progressbar_ind1 = 0x7f020067;

		public static int pin_reg = 0x7f02005e;

		public static int progressbar_ind4 = 0x7f02006c;

		public static int progressbar_ind3 = 0x7f02006b;

		public static int progressbar_ind6 = 0x7f02006e;

		public static int progressbar_ind5 = 0x7f02006d;

		public static int progressbar_ind8 = 0x7f020070;

		public static int progressbar_ind7 = 0x7f02006f;

		public static int progressbar_ind9 = 0x7f020071;

		public static int wait = 0x7f02007e;

		public static int balloon_disclosure = 0x7f02000f;

		public static int contacts_ico = 0x7f020025;

		public static int connect_fb = 0x7f02001c;

		public static int connect_vk = 0x7f02001e;

		public static int ya_8_northwest_down = 0x7f020083;

		public static int ya_8_northwest_reg = 0x7f020084;

		public static int send_dialog_cancel_button = 0x7f020074;

		public static int checkin_hand = 0x7f020019;

		public static int add_mark = 0x7f020009;

		public static int balloon_overlay_unfocused = 0x7f020013;

		public static int next_button = 0x7f020057;

		public static int connect_gp = 0x7f02001d;

		public static int balloon_overlay_close = 0x7f020011;

		public static int progressbar_ind11 = 0x7f020069;

		public static int progressbar_ind10 = 0x7f020068;

		public static int actionbar_item_focused = 0x7f020002;

		public static int actionbar_item_pressed = 0x7f020003;

		public static int actionbar_shadow = 0x7f020004;

		public static int add_contact = 0x7f020008;

		public static int back_first_screen = 0x7f02000e;

		public static int balloon_overlay_focused = 0x7f020012;

		public static int default_ptr_flip = 0x7f020026;

		public static int default_ptr_rotate = 0x7f020027;

		public static int empty_history_ico = 0x7f02002a;

		public static int header_button_selector_item = 0x7f020034;

		public static int ic_maps_indicator_current_position = 0x7f02003b;

		public static int ic_maps_indicator_current_position_anim = 0x7f02003c;

		public static int im_here_button = 0x7f020040;

		public static int invite_box = 0x7f020045;

		public static int logo = 0x7f02004e;

		public static int map_pin_button_selector = 0x7f020051;

		public static int minus_down = 0x7f020054;

		public static int next_button_gray = 0x7f020058;

		public static int plus_down = 0x7f02005f;

		public static int pm_service_ico = 0x7f020061;

		public static int progress_indeterminate = 0x7f020066;

		public static int start_button = 0x7f020075;

		public static int statusbar_ok = 0x7f020076;

		public static int up_speechbubble = 0x7f02007a;

		public static int vk_service_ico = 0x7f02007d;
	}

	public static final class dimen {
		public static int indicator_right_padding = 0x7f080000;

		public static int indicator_corner_radius = 0x7f080001;

		public static int indicator_internal_padding = 0x7f080002;

		public static int actionbar_location_height = 0x7f080005;

		public static int actionbar_title_height = 0x7f080006;

		public static int actionbar_height = 0x7f080007;

		public static int actionbar_button_width = 0x7f080008;

		public static int actionbar_home_button_width = 0x7f080009;

		public static int active_time_font_size = 0x7f08000a;

		public static int header_height = 0x7f08000b;

		public static int header_button_padding = 0x7f08000c;

		public static int header_contacts_button_padding_left = 0x7f08000d;

		public static int header_font_size = 0x7f08000e;

		public static int list_padding_left = 0x7f08000f;

		public static int list_padding_right = 0x7f080010;

		public static int list_padding_items = 0x7f080011;

		public static int swipe_min_distance = 0x7f080012;

		public static int swipe_max_off_path = 0x7f080013;

		public static int major_text_size = 0x7f080014;

		public static int logo_label_size = 0x7f080015;

		public static int registration_label_size = 0x7f080016;

		public static int registration_label_error_font_size = 0x7f080017;

		public static int registration_margin_horizontal = 0x7f080018;

		public static int registration_margin_vertical = 0x7f080019;

		public static int registration_margin_bottom = 0x7f08001a;

		public static int registration_button_height = 0x7f08001b;

		public static int registration_code_width = 0x7f08001c;

		public static int registration_code_height = 0x7f08001d;

		public static int registration_code_text_size = 0x7f08001e;

		public static int user_info_main_padding = 0x7f08001f;

		public static int user_info_name_field_horizontal_padding = 0x7f080020;

		public static int user_info_minor_padding = 0x7f080021;

		public static int user_info_photo_size = 0x7f080022;

		public static int user_info_photo_back_shift = 0x7f080023;

		public static int user_info_photo_hint_shift = 0x7f080024;

		public static int user_info_skip_font_size = 0x7f080025;

		public static int user_info_photo_hint_font_size = 0x7f080026;

		public static int contact_list_icon_width = 0x7f080027;

		public static int contact_list_icon_height = 0x7f080028;

		public static int contact_list_padding = 0x7f080029;

		public static int contact_list_left_padding = 0x7f08002a;

		public static int contact_list_header_font_size = 0x7f08002b;

		public static int contact_list_unread_icon_padding = 0x7f08002c;

		public static int contact_list_add_item_bottom_margin = 0x7f08002d;

		public static int contact_list_add_contact_icon_size = 0x7f08002e;

		public static int contact_list_add_contact_icon_margin = 0x7f08002f;

		public static int contact_photo_name_height = 0x7f080030;

		public static int contact_photo_size = 0x7f080031;

		public static int contact_name_font_size = 0x7f080032;

		public static int contact_address_font_size = 0x7f080033;

		public static int contact_way_label_font_size = 0x7f080034;

		public static int contact_padding = 0x7f080035;

		public static int contact_padding_bottom = 0x7f080036;

		public static int contact_padding_left = 0x7f080037;

		public static int contact_speech_bubble_top_padding = 0x7f080038;

		public static int contact_checkin_padding_right = 0x7f080039;

		public static int contact_checkin_padding_left = 0x7f08003a;

		public static int send_panel_height = 0x7f08003b;

		public static int send_panel_initial_margin_bottom = 0x7f08003c;

		public static int send_cancel_button_padding = 0x7f08003d;

		public static int send_cancel_button_height = 0x7f08003e;

		public static int send_progress_bar_height = 0x7f08003f;

		public static int send_progress_bar_margin_top = 0x7f080040;

		public static int send_progress_bar_padding_right = 0x7f080041;

		public static int send_label_text_size = 0x7f080043;

		public static int send_label_width = 0x7f080042;

		public static int map_height = 0x7f080044;

		public static int left_column_width = 0x7f080046;

		public static int delimiter_margin_left = 0x7f080045;

		public static int send_location_item_vertical_padding = 0x7f080047;

		public static int send_location_distance_item_vertical_padding = 0x7f080048;

		public static int send_location_first_item_top_padding = 0x7f080049;

		public static int send_location_accuracy_ico_width = 0x7f08004a;

		public static int send_location_accuracy_ico_margin = 0x7f08004b;

		public static int header_text_right_padding = 0x7f08004c;

		public static int map_control_main_padding = 0x7f08004d;

		public static int map_control_margin = 0x7f08004e;

		public static int now_online_padding = 0x7f08004f;

		public static int now_online_font_size = 0x7f080050;

		public static int mark_main_padding = 0x7f080051;

		public static int mark_map_size = 0x7f080052;

		public static int mark_address_font_size = 0x7f080053;

		public static int header_footer_left_right_padding = 0x7f080003;

		public static int header_footer_top_bottom_padding = 0x7f080004;
	}

	public static final class color {
		public static int actionbar_title_color = 0x7f0a0000;

		public static int locationbar_title_background_color = 0x7f0a0001;

		public static int locationbar_title_text_color = 0x7f0a0002;

		public static int primary_font_color = 0x7f0a0003;

		public static int secondary_font_color = 0x7f0a0004;

		public static int contact_way_label_color = 0x7f0a0005;

		public static int registration_logo_font_color = 0x7f0a0006;

		public static int registration_label_font_color = 0x7f0a0007;

		public static int header_font_color = 0x7f0a0008;

		public static int header_button_pressed_color = 0x7f0a0009;

		public static int contact_name_font_color = 0x7f0a000a;

		public static int contact_header_separator_color = 0x7f0a000b;

		public static int invite_bg_color = 0x7f0a000c;

		public static int invite_link_color = 0x7f0a000d;

		public static int activity_item_pressed_color = 0x7f0a000e;

		public static int active_time_font_color = 0x7f0a000f;

		public static int send_panel_back_color = 0x7f0a0010;

		public static int send_label_color = 0x7f0a0011;

		public static int progress_bar_send_request_color = 0x7f0a0012;

		public static int progress_bar_send_registration_color = 0x7f0a0013;

		public static int progress_bar_send_registration_background_color = 0x7f0a0014;

		public static int contact_list_background_color = 0x7f0a0015;

		public static int contact_list_header_color = 0x7f0a0016;

		public static int contact_list_selected_item_background_color = 0x7f0a0017;

		public static int contact_list_selected_item_sep_color = 0x7f0a0018;

		public static int contact_list_name_color = 0x7f0a0019;

		public static int contact_list_top_sep_color = 0x7f0a001a;

		public static int contact_list_bottom_sep_color = 0x7f0a001b;

		public static int user_info_background = 0x7f0a001c;

		public static int user_info_separator = 0x7f0a001d;

		public static int user_location_marker_stroke = 0x7f0a001e;

		public static int user_location_marker_fill = 0x7f0a001f;

		public static int user_location_location_stroke = 0x7f0a0020;

		public static int user_location_location_fill = 0x7f0a0021;

		public static int welcome_terms_link_color = 0x7f0a0022;

		public static int settings_bg_color = 0x7f0a0023;

		public static int enter_code_back_link_color = 0x7f0a0024;
	}

	public static final class styleable {
		public static final int[] PullToRefresh;

		public static int PullToRefresh_ptrRefreshableViewBackground = 0;

		public static int PullToRefresh_ptrHeaderBackground = 1;

		public static int PullToRefresh_ptrHeaderTextColor = 2;

		public static int PullToRefresh_ptrHeaderSubTextColor = 3;

		public static int PullToRefresh_ptrMode = 4;

		public static int PullToRefresh_ptrShowIndicator = 5;

		public static int PullToRefresh_ptrDrawable = 6;

		public static int PullToRefresh_ptrDrawableStart = 7;

		public static int PullToRefresh_ptrDrawableEnd = 8;

		public static int PullToRefresh_ptrOverScroll = 9;

		public static int PullToRefresh_ptrHeaderTextAppearance = 10;

		public static int PullToRefresh_ptrSubHeaderTextAppearance = 11;

		public static int PullToRefresh_ptrAnimationStyle = 12;

		public static int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;

		public static int PullToRefresh_ptrListViewExtrasEnabled = 14;

		public static int PullToRefresh_ptrRotateDrawableWhilePulling = 15;

		public static int PullToRefresh_ptrAdapterViewBackground = 16;

		public static int PullToRefresh_ptrDrawableTop = 17;

		public static int PullToRefresh_ptrDrawableBottom = 18;

		public static final int[] AppTheme;

		public static int AppTheme_actionbarTitleStyle = 0;

		public static int AppTheme_actionbarItemStyle = 1;

		public static int AppTheme_actionbarItemHomeStyle = 2;

		public static final int[] BezelImageView;

		public static int BezelImageView_maskDrawable = 0;

		public static int BezelImageView_borderDrawable = 1;

		public static final int[] MagicTextView;

		public static int MagicTextView_innerShadowColor = 0;

		public static int MagicTextView_innerShadowRadius = 1;

		public static int MagicTextView_innerShadowDx = 2;

		public static int MagicTextView_innerShadowDy = 3;

		public static int MagicTextView_outerShadowColor = 4;

		public static int MagicTextView_outerShadowRadius = 5;

		public static int MagicTextView_outerShadowDx = 6;

		public static int MagicTextView_outerShadowDy = 7;

		public static int MagicTextView_foreground = 9;

		public static int MagicTextView_typeface = 8;

		public static int MagicTextView_background = 10;

		public static int MagicTextView_strokeWidth = 11;

		public static int MagicTextView_strokeMiter = 12;

		public static int MagicTextView_strokeColor = 13;

		public static int MagicTextView_strokeJoinStyle = 14;

		static {
			PullToRefresh = new int[]{
				R.attr.ptrRefreshableViewBackground,
				R.attr.ptrHeaderBackground,
				R.attr.ptrHeaderTextColor,
				R.attr.ptrHeaderSubTextColor,
				R.attr.ptrMode,
				R.attr.ptrShowIndicator,
				R.attr.ptrDrawable,
				R.attr.ptrDrawableStart,
				R.attr.ptrDrawableEnd,
				R.attr.ptrOverScroll,
				R.attr.ptrHeaderTextAppearance,
				R.attr.ptrSubHeaderTextAppearance,
				R.attr.ptrAnimationStyle,
				R.attr.ptrScrollingWhileRefreshingEnabled,
				R.attr.ptrListViewExtrasEnabled,
				R.attr.ptrRotateDrawableWhilePulling,
				R.attr.ptrAdapterViewBackground,
				R.attr.ptrDrawableTop,
				R.attr.ptrDrawableBottom
			};

			AppTheme = new int[]{
				R.attr.actionbarTitleStyle,
				R.attr.actionbarItemStyle,
				R.attr.actionbarItemHomeStyle
			};

			BezelImageView = new int[]{
				R.attr.maskDrawable,
				R.attr.borderDrawable
			};

			MagicTextView = new int[]{
				R.attr.innerShadowColor,
				R.attr.innerShadowRadius,
				R.attr.innerShadowDx,
				R.attr.innerShadowDy,
				R.attr.outerShadowColor,
				R.attr.outerShadowRadius,
				R.attr.outerShadowDx,
				R.attr.outerShadowDy,
				R.attr.typeface,
				R.attr.foreground,
				R.attr.background,
				R.attr.strokeWidth,
				R.attr.strokeMiter,
				R.attr.strokeColor,
				R.attr.strokeJoinStyle
			};
		}
	}

	public static final class attr {
		public static int actionbarTitleStyle = 0x7f010013;

		public static int actionbarItemStyle = 0x7f010014;

		public static int actionbarItemHomeStyle = 0x7f010015;

		public static int maskDrawable = 0x7f010016;

		public static int borderDrawable = 0x7f010017;

		public static int innerShadowColor = 0x7f010018;

		public static int innerShadowRadius = 0x7f010019;

		public static int innerShadowDx = 0x7f01001a;

		public static int innerShadowDy = 0x7f01001b;

		public static int outerShadowColor = 0x7f01001c;

		public static int outerShadowRadius = 0x7f01001d;

		public static int outerShadowDx = 0x7f01001e;

		public static int outerShadowDy = 0x7f01001f;

		public static int typeface = 0x7f010020;

		public static int foreground = 0x7f010021;

		public static int background = 0x7f010022;

		public static int strokeWidth = 0x7f010023;

		public static int strokeMiter = 0x7f010024;

		public static int strokeColor = 0x7f010025;

		public static int strokeJoinStyle = 0x7f010026;

		public static int ptrRefreshableViewBackground = 0x7f010000;

		public static int ptrHeaderBackground = 0x7f010001;

		public static int ptrHeaderTextColor = 0x7f010002;

		public static int ptrHeaderSubTextColor = 0x7f010003;

		public static int ptrMode = 0x7f010004;

		public static int ptrShowIndicator = 0x7f010005;

		public static int ptrDrawable = 0x7f010006;

		public static int ptrDrawableStart = 0x7f010007;

		public static int ptrDrawableEnd = 0x7f010008;

		public static int ptrOverScroll = 0x7f010009;

		public static int ptrHeaderTextAppearance = 0x7f01000a;

		public static int ptrSubHeaderTextAppearance = 0x7f01000b;

		public static int ptrAnimationStyle = 0x7f01000c;

		public static int ptrScrollingWhileRefreshingEnabled = 0x7f01000d;

		public static int ptrListViewExtrasEnabled = 0x7f01000e;

		public static int ptrRotateDrawableWhilePulling = 0x7f01000f;

		public static int ptrAdapterViewBackground = 0x7f010010;

		public static int ptrDrawableTop = 0x7f010011;

		public static int ptrDrawableBottom = 0x7f010012;
	}
}
