/*
 * Groups integer constants into two nested holders and has no methods or state beyond them.
 * StyleableIds pairs each int[] table with index constants named after it, so a value is found by
 * reading the table at that index. StringIds lists single int values by name. Callers read the
 * fields directly, and nothing here computes or changes them.
 */
package com.valreVel.alarmClock;

public final class ResourceIds {
	/**
	 * Each int[] here is followed by index constants whose names start with the table's name and
	 * an underscore. An index is a position in that table, not a value from it. Within each group
	 * the index constants are listed by name, so their numbers appear out of order, but every
	 * table's indices cover 0 to length minus one exactly once.
	 */
	public static final class StyleableIds {
		/**
		 * Four entries, read through the four DTDialer_ indices below; for example
		 * DTDialer_barThickness = 1 picks the second entry, 0x7f010009.
		 */
		public static final int[] DTDialer = { 0x7f010008,
				0x7f010009, 0x7f01000a, 0x7f01000b };
		/**
		 * DTDialer_barCountCircular = 3 picks the last entry, 0x7f01000b; an index at or beyond
		 * the table length, 4 here, would throw ArrayIndexOutOfBoundsException when used to read
		 * the table.
		 */
		public static final int DTDialer_barCountCircular = 3;
		public static final int DTDialer_barCountHorizontal = 2;
		public static final int DTDialer_barHeightHorizontal = 0;
		public static final int DTDialer_barThickness = 1;

		/**
		 * The tables' entries run on without a gap from one table to the next: this one starts at
		 * 0x7f01000c, one past the last DTDialer entry, and the sequence continues through
		 * SignInButton's last entry, 0x7f010042.
		 */
		public static final int[] DTDialogPreference = { 0x7f01000c,
				0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011 };
		/**
		 * Indices 0 to 5 each appear once; dialogTitle = 0 reads 0x7f01000c and dialogLayout = 5
		 * reads the sixth entry, 0x7f010011.
		 */
		public static final int DTDialogPreference_dialogIcon = 2;
		public static final int DTDialogPreference_dialogLayout = 5;
		public static final int DTDialogPreference_dialogMessage = 1;
		public static final int DTDialogPreference_dialogTitle = 0;
		public static final int DTDialogPreference_negativeButtonText = 4;
		public static final int DTDialogPreference_positiveButtonText = 3;

		/**
		 * Five entries, 0x7f010012 to 0x7f010016, matching the five DTImageView_ indices 0 to 4.
		 */
		public static final int[] DTImageView = { 0x7f010012,
				0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016 };
		public static final int DTImageView_dtAlpha = 1;
		public static final int DTImageView_innerSrc = 0;
		public static final int DTImageView_showPressed = 2;
		public static final int DTImageView_showPressedDrawable = 4;
		/**
		 * showPressedOnTop = 3 reads 0x7f010015, and showPressedDrawable = 4 reads the last entry,
		 * 0x7f010016.
		 */
		public static final int DTImageView_showPressedOnTop = 3;

		/**
		 * Six entries; pressable = 0 reads 0x7f010017 and widthRef = 5 reads 0x7f01001c.
		 */
		public static final int[] DTLinearLayout = { 0x7f010017,
				0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c };
		public static final int DTLinearLayout_backgroundBottom = 3;
		public static final int DTLinearLayout_backgroundMiddle = 2;
		public static final int DTLinearLayout_backgroundTop = 1;
		public static final int DTLinearLayout_padChild = 4;
		public static final int DTLinearLayout_pressable = 0;
		public static final int DTLinearLayout_widthRef = 5;
		
		/**
		 * Eight entries split over three source lines; the index depends only on position, so
		 * inner_padding_top = 4 reads 0x7f010021 and inner_padding_bottom = 5 reads 0x7f010022,
		 * the first value on the last line.
		 */
		public static final int[] DTSimpleRoundProgressBar = {
				0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021,
				0x7f010022, 0x7f010023, 0x7f010024 };
		public static final int DTSimpleRoundProgressBar_background_drawable = 0;
		public static final int DTSimpleRoundProgressBar_fill_drawable = 1;
		public static final int DTSimpleRoundProgressBar_handle_drawable = 2;
		public static final int DTSimpleRoundProgressBar_handle_padding = 3;
		/**
		 * The padding indices do not follow top, right, bottom, left order: top is 4, bottom 5,
		 * left 6 and right 7, so code that walks a range of indices must follow these numbers
		 * rather than the names.
		 */
		public static final int DTSimpleRoundProgressBar_inner_padding_bottom = 5;
		public static final int DTSimpleRoundProgressBar_inner_padding_left = 6;
		public static final int DTSimpleRoundProgressBar_inner_padding_right = 7;
		public static final int DTSimpleRoundProgressBar_inner_padding_top = 4;

		/**
		 * Five entries, 0x7f010025 to 0x7f010029; multilineTextSize = 0 reads the first and
		 * webTypeface = 4 reads the last.
		 */
		public static final int[] DTTextView = { 0x7f010025,
				0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029 };
		public static final int DTTextView_assetTypeface = 1;
		public static final int DTTextView_multilineTextSize = 0;
		public static final int DTTextView_sizeTextToFit = 3;
		public static final int DTTextView_textColorPressed = 2;
		public static final int DTTextView_webTypeface = 4;

		/**
		 * Ten entries over three lines, the largest table here; textOn = 0 reads 0x7f01002a and
		 * drawOutline = 9 reads 0x7f010033.
		 */
		public static final int[] DTToggleButton = { 0x7f01002a,
				0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f,
				0x7f010030, 0x7f010031, 0x7f010032, 0x7f010033 };
		public static final int DTToggleButton_baseColor = 2;
		public static final int DTToggleButton_borderWidth = 7;
		public static final int DTToggleButton_drawBackground = 8;
		public static final int DTToggleButton_drawOutline = 9;
		public static final int DTToggleButton_gradientFactor = 5;
		public static final int DTToggleButton_innerPadding = 6;
		public static final int DTToggleButton_textColor = 3;
		public static final int DTToggleButton_textColorOn = 4;
		public static final int DTToggleButton_textOff = 1;
		public static final int DTToggleButton_textOn = 0;

		/**
		 * Six entries; fontProviderAuthority = 0 reads 0x7f010034 and fontProviderFetchTimeout = 5
		 * reads 0x7f010039.
		 */
		public static final int[] FontFamily = { 0x7f010034,
				0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039 };
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 3;
		public static final int FontFamily_fontProviderFetchStrategy = 4;
		public static final int FontFamily_fontProviderFetchTimeout = 5;
		public static final int FontFamily_fontProviderPackage = 1;
		public static final int FontFamily_fontProviderQuery = 2;

		/**
		 * Three entries; fontStyle = 0 reads 0x7f01003a, font = 1 reads 0x7f01003b and fontWeight
		 * = 2 reads 0x7f01003c.
		 */
		public static final int[] FontFamilyFont = { 0x7f01003a,
				0x7f01003b, 0x7f01003c };
		public static final int FontFamilyFont_font = 1;
		public static final int FontFamilyFont_fontStyle = 0;
		public static final int FontFamilyFont_fontWeight = 2;

		/**
		 * Three entries whose indices run opposite to the names' listed order:
		 * imageAspectRatioAdjust = 0 reads 0x7f01003d and circleCrop = 2 reads 0x7f01003f.
		 */
		public static final int[] LoadingImageView = { 0x7f01003d,
				0x7f01003e, 0x7f01003f };
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;

		/**
		 * The last table: three entries ending at 0x7f010042, with buttonSize = 0, colorScheme = 1
		 * and scopeUris = 2 in entry order.
		 */
		public static final int[] SignInButton = { 0x7f010040,
				0x7f010041, 0x7f010042 };
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	}
	
	/**
	 * Single int values keyed by name, with no tables or indices. Each is a static final int
	 * initialised with a constant, so javac copies the value into any class that reads it. A
	 * change here therefore reaches other classes only when they are recompiled too.
	 */
	public static final class StringIds {
		/**
		 * Fields are listed by name, not by value, so the numbers jump. Most fall in 0x7f050000 to
		 * 0x7f050078, while a later run from 0x7f050079 to 0x7f0500a1 is spread through the list.
		 */
		public static final int add_alarm = 0x7f050012;
		public static final int add_alarms = 0x7f050013;
		public static final int alarm_label = 0x7f050014;
		public static final int alarm_recurring = 0x7f050015;
		public static final int alarm_ringtone = 0x7f050016;
		public static final int alarm_set_for = 0x7f050017;
		public static final int alarm_time = 0x7f050018;
		public static final int alarm_type_cycle_name = 0x7f050019;
		public static final int alarm_type_cycle_summary = 0x7f05001a;
		public static final int alarm_type_nap_name = 0x7f05001b;
		public static final int alarm_type_nap_summary = 0x7f05001c;
		public static final int alarm_type_sunrise_name = 0x7f05001d;
		public static final int alarm_type_sunrise_summary = 0x7f05001e;
		public static final int alarm_type_time_name = 0x7f05001f;
		public static final int alarm_type_time_summary = 0x7f050020;
		public static final int alarm_volume = 0x7f050021;
		public static final int alarm_will_sound = 0x7f050022;
		public static final int and = 0x7f050023;
		public static final int any_second = 0x7f050024;
		public static final int app_name = 0x7f050025;
		public static final int app_name_launcher = 0x7f050026;
		public static final int assuming_14 = 0x7f050027;
		/**
		 * build_id = 0x7f05007b sits between 0x7f050027 and 0x7f050028 in the list, an example of
		 * a value from the later run placed by its name.
		 */
		public static final int build_id = 0x7f05007b;
		public static final int cancel = 0x7f050028;
		public static final int cannot_edit_sunrise_dlg_msg = 0x7f050029;
		public static final int cannot_edit_sunrise_dlg_title = 0x7f05002a;
		public static final int choose_ringtone_cancel = 0x7f05002b;
		public static final int choose_ringtone_type = 0x7f05002c;
		public static final int com_crashlytics_android_build_id = 0x7f05007c;
		/**
		 * The com_valreVel_alarmClock_ fields take 0x7f05007d to 0x7f050087 in name order, one
		 * value per field.
		 */
		public static final int com_valreVel_alarmClock_AlarmConfigActivity = 0x7f05007d;
		public static final int com_valreVel_alarmClock_AlarmListActivity = 0x7f05007e;
		public static final int com_valreVel_alarmClock_AlarmTypeActivity = 0x7f05007f;
		public static final int com_valreVel_alarmClock_GeneralSettingsActivity = 0x7f050080;
		public static final int com_valreVel_alarmClock_RingingScreenActivity = 0x7f050081;
		public static final int com_valreVel_alarmClock_RingtoneChooserActivity = 0x7f050082;
		public static final int com_valreVel_alarmClock_StartTimeActivity = 0x7f050083;
		public static final int com_valreVel_alarmClock_SuggestedBedTimesActivity = 0x7f050084;
		public static final int com_valreVel_alarmClock_SuggestedWakeUpActivity = 0x7f050085;
		public static final int com_valreVel_alarmClock_SystemSoundActivity = 0x7f050086;
		public static final int com_valreVel_alarmClock_WeekdaysActivity = 0x7f050087;
		/**
		 * The common_google_play_services_ fields hold the lowest values, 0x7f050000 to
		 * 0x7f05000d, and the next common_ fields continue at 0x7f05000e to 0x7f050010.
		 */
		public static final int common_google_play_services_enable_button = 0x7f050000;
		public static final int common_google_play_services_enable_text = 0x7f050001;
		public static final int common_google_play_services_enable_title = 0x7f050002;
		public static final int common_google_play_services_install_button = 0x7f050003;
		public static final int common_google_play_services_install_text = 0x7f050004;
		public static final int common_google_play_services_install_title = 0x7f050005;
		public static final int common_google_play_services_notification_ticker = 0x7f050006;
		public static final int common_google_play_services_unknown_issue = 0x7f050007;
		public static final int common_google_play_services_unsupported_text = 0x7f050008;
		public static final int common_google_play_services_update_button = 0x7f050009;
		public static final int common_google_play_services_update_text = 0x7f05000a;
		public static final int common_google_play_services_update_title = 0x7f05000b;
		public static final int common_google_play_services_updating_text = 0x7f05000c;
		public static final int common_google_play_services_wear_update_text = 0x7f05000d;
		public static final int common_open_on_phone = 0x7f05000e;
		public static final int common_signin_button_text = 0x7f05000f;
		public static final int common_signin_button_text_long = 0x7f050010;
		public static final int could_not_find_any_songs = 0x7f05002d;
		public static final int cycle = 0x7f05002e;
		public static final int default_ringtone = 0x7f05002f;
		public static final int delete_alarm = 0x7f050030;
		public static final int delete_alarm_confirmation_msg = 0x7f050031;
		public static final int delete_all_alarms = 0x7f050032;
		public static final int delete_all_alarms_msg = 0x7f050033;
		public static final int design_sf_with_love = 0x7f050034;
		public static final int edit = 0x7f050035;
		public static final int edit_alarm = 0x7f050036;
		public static final int edit_sunrise_dlg_msg = 0x7f050037;
		public static final int edit_sunrise_dlg_title = 0x7f050038;
		public static final int everyday = 0x7f050039;
		public static final int fade_in_duration = 0x7f05003a;
		public static final int fade_in_duration_summary = 0x7f05003b;
		public static final int ga_sampleFrequency = 0x7f050088;
		public static final int ga_trackingId = 0x7f050089;
		public static final int get_it = 0x7f05003c;
		public static final int i_want_to_sleep_now = 0x7f05003d;
		public static final int immediately = 0x7f05003e;
		public static final int install_error_one = 0x7f05008a;
		public static final int install_error_two = 0x7f05008b;
		public static final int keep_screen_on = 0x7f05003f;
		public static final int left = 0x7f050040;
		public static final int lw_clock_description = 0x7f05008c;
		public static final int lw_clock_title = 0x7f05007a;
		public static final int more_from_dt = 0x7f050041;
		public static final int multichoice_dialog_ok = 0x7f050042;
		public static final int nap = 0x7f050043;
		public static final int never = 0x7f050044;
		public static final int no = 0x7f050045;
		public static final int no_alarm_scheduled = 0x7f050046;
		public static final int no_location_dlg_msg = 0x7f050047;
		public static final int no_location_dlg_title = 0x7f050048;
		public static final int notif_alarm_ringing = 0x7f050049;
		public static final int notif_alarm_ringing_summary = 0x7f05004a;
		/**
		 * notif_alarm_set = 0x7f05008d and notif_alarm_set_summary = 0x7f050079 both come from the
		 * later run, so their values do not follow the neighbouring notif_ fields.
		 */
		public static final int notif_alarm_set = 0x7f05008d;
		public static final int notif_alarm_set_summary = 0x7f050079;
		public static final int notif_alarm_snoozed = 0x7f05004b;
		public static final int notif_off = 0x7f05004c;
		public static final int notif_on = 0x7f05004d;
		public static final int notif_pref = 0x7f05004e;
		public static final int notif_pref_summary = 0x7f05004f;
		public static final int ok = 0x7f050050;
		public static final int open_play_store = 0x7f05008e;
		public static final int open_settings = 0x7f050051;
		public static final int or = 0x7f050052;
		public static final int pick_an_option = 0x7f050053;
		public static final int player_required_message = 0x7f050054;
		public static final int player_required_title = 0x7f050055;
		public static final int player_upgrade_required_message = 0x7f050056;
		public static final int player_upgrade_required_title = 0x7f050057;
		public static final int playlist = 0x7f050058;
		public static final int playstore_error_message = 0x7f05008f;
		public static final int playstore_error_title = 0x7f050090;
		public static final int quick_nap = 0x7f050059;
		public static final int quiet_mode = 0x7f05005a;
		public static final int quiet_mode_description = 0x7f05005b;
		public static final int random_song = 0x7f05005c;
		public static final int rate_app = 0x7f050091;
		public static final int rate_app_message = 0x7f050092;
		public static final int recurring = 0x7f05005d;
		public static final int release_notes_prefix = 0x7f050093;
		public static final int remove = 0x7f05005e;
		public static final int ringing_dismiss = 0x7f05005f;
		public static final int ringing_snooze = 0x7f050060;
		public static final int ringing_title = 0x7f050061;
		public static final int save = 0x7f050062;
		public static final int see_suggested_bed_times = 0x7f050063;
		public static final int set_alarm_time = 0x7f050064;
		public static final int set_time = 0x7f050065;
		public static final int settings = 0x7f050066;
		public static final int shuffle_all = 0x7f050067;
		public static final int snooze_duration = 0x7f050068;
		/**
		 * status_bar_notification_info_overflow = 0x7f050011 continues the opening run directly
		 * after common_signin_button_text_long, 0x7f050010, though the two fields are far apart in
		 * the list.
		 */
		public static final int status_bar_notification_info_overflow = 0x7f050011;
		public static final int sunrise = 0x7f050069;
		public static final int sweet = 0x7f050094;
		public static final int system_sounds_dialog_title = 0x7f05006a;
		public static final int text_shadow_dnegative = 0x7f050095;
		public static final int text_shadow_radius = 0x7f050096;
		public static final int time = 0x7f05006b;
		/**
		 * The trial_ fields hold ten consecutive values, 0x7f050097 to 0x7f0500a0, in the same
		 * order as their names.
		 */
		public static final int trial_expired_accept = 0x7f050097;
		public static final int trial_expired_decline = 0x7f050098;
		public static final int trial_expired_message = 0x7f050099;
		public static final int trial_expired_notification_message = 0x7f05009a;
		public static final int trial_expired_notification_title = 0x7f05009b;
		public static final int trial_expired_one = 0x7f05009c;
		public static final int trial_expired_title = 0x7f05009d;
		public static final int trial_expired_two = 0x7f05009e;
		public static final int trial_welcome_message = 0x7f05009f;
		public static final int trial_welcome_title = 0x7f0500a0;
		public static final int type_label = 0x7f05006c;
		public static final int until_alarm = 0x7f05006d;
		public static final int update_installed = 0x7f0500a1;
		public static final int upgrade = 0x7f05006e;
		public static final int vibrate = 0x7f05006f;
		public static final int wake_up_at = 0x7f050070;
		public static final int wake_up_or_sleep_info = 0x7f050071;
		public static final int weekdays = 0x7f050072;
		public static final int weekdays_dialog_title = 0x7f050073;
		public static final int weekend = 0x7f050074;
		public static final int yes = 0x7f050075;
		public static final int you_can_customize_later = 0x7f050076;
		public static final int you_should_go_to_bed = 0x7f050077;
		public static final int you_should_wake_up_at = 0x7f050078;
	}

}
