package com.bravavio.aiows.android;

public final class R {

    public static final class string {
        private string() {}

        public static int unbind_device_dialog_title=2131824120;

        public static int unbind_device_offline_message=2131824121;

        public static int unbind_device_offline_title=2131824122;

        public static int unbind_force_remove=2131824123;

        public static int unbinding_device=2131824124;

        public static int unified_auth_continue=2131824125;

        public static int unified_auth_legal_conjunction=2131824126;

        public static int unified_auth_legal_prefix=2131824127;

        public static int unified_auth_legal_privacy=2131824128;

        public static int unified_auth_legal_suffix=2131824129;

        public static int unified_auth_legal_terms=2131824130;

        public static int unified_auth_send_code=2131824131;

        public static int unified_auth_subtitle=2131824132;

        public static int unified_auth_title=2131824133;

        public static int unsupported_card_type_short=2131824134;

        public static int upgrade_btn_copy_diagnostics=2131824135;

        public static int upgrade_btn_download_from_website=2131824136;

        public static int upgrade_btn_download_in_browser=2131824137;

        public static int upgrade_btn_install=2131824138;

        public static int upgrade_btn_later=2131824139;

        public static int upgrade_btn_retry=2131824140;

        public static int upgrade_btn_update=2131824141;

        public static int upgrade_check_failed=2131824142;

        public static int upgrade_diag_checked_at=2131824143;

        public static int upgrade_diag_device=2131824144;

        public static int upgrade_diag_host=2131824145;

        public static int upgrade_diag_network=2131824146;

        public static int upgrade_diag_progress=2131824147;

        public static int upgrade_diag_reason=2131824148;

        public static int upgrade_diag_reason_cannot_resume=2131824149;

        public static int upgrade_diag_reason_device_not_found=2131824150;

        public static int upgrade_diag_reason_dm_unavailable=2131824151;

        public static int upgrade_diag_reason_enqueue_failed=2131824152;

        public static int upgrade_diag_reason_error_unknown=2131824153;

        public static int upgrade_diag_reason_failed_unknown=2131824154;

        public static int upgrade_diag_reason_file_error=2131824155;

        public static int upgrade_diag_reason_file_exists=2131824156;

        public static int upgrade_diag_reason_http_401=2131824157;

        public static int upgrade_diag_reason_http_403=2131824158;

        public static int upgrade_diag_reason_http_404=2131824159;

        public static int upgrade_diag_reason_http_407=2131824160;

        public static int upgrade_diag_reason_http_code=2131824161;

        public static int upgrade_diag_reason_http_data=2131824162;

        public static int upgrade_diag_reason_insufficient_space=2131824163;

        public static int upgrade_diag_reason_none=2131824164;

        public static int upgrade_diag_reason_paused_network=2131824165;

        public static int upgrade_diag_reason_paused_retry=2131824166;

        public static int upgrade_diag_reason_paused_unknown=2131824167;

        public static int upgrade_diag_reason_paused_wifi=2131824168;

        public static int upgrade_diag_reason_raw=2131824169;

        public static int upgrade_diag_reason_too_many_redirects=2131824170;

        public static int upgrade_diag_reason_unhandled_http=2131824171;

        public static int upgrade_diag_reason_verify_failed=2131824172;

        public static int upgrade_diagnostics_title=2131824173;

        public static int upgrade_dialog_notes_default=2131824174;

        public static int upgrade_dialog_title_default=2131824175;

        public static int upgrade_download_failed=2131824176;

        public static int upgrade_download_link_copied=2131824177;

        public static int upgrade_download_stalled=2131824178;

        public static int upgrade_download_waiting_network=2131824179;

        public static int upgrade_downloading=2131824180;

        public static int upgrade_downloading_indeterminate=2131824181;

        public static int upgrade_install_permission_goto=2131824182;

        public static int upgrade_install_permission_hint_xiaomi=2131824183;

        public static int upgrade_install_permission_message=2131824184;

        public static int upgrade_install_permission_not_granted=2131824185;

        public static int upgrade_install_permission_reopen=2131824186;

        public static int upgrade_install_permission_settings_failed=2131824187;

        public static int upgrade_install_permission_title=2131824188;

        public static int upgrade_ready_to_install=2131824189;

        public static int upgrade_verify_failed=2131824190;

        public static int upgrade_website_link_copied=2131824191;

        public static int upload_alert_channel_desc=2131824192;

        public static int upload_alert_channel_name=2131824193;

        public static int upload_failed_notification_text=2131824194;

        public static int upload_failed_notification_title=2131824195;

        public static int upload_failure_connection_paused=2131824196;

        public static int upload_failure_connection_retrying=2131824197;

        public static int upload_failure_local_audio=2131824198;

        public static int upload_failure_server_paused=2131824199;

        public static int upload_failure_server_retrying=2131824200;

        public static int upload_failure_unknown=2131824201;

        public static int upload_failure_verification=2131824202;

        public static int upload_status_card=2131824203;

        public static int upload_status_created=2131824204;

        public static int upload_status_empty=2131824205;

        public static int upload_status_meta_fmt=2131824206;

        public static int upload_status_reason=2131824207;

        public static int upload_status_retry=2131824208;

        public static int upload_status_retry_count=2131824209;

        public static int upload_status_retry_queued=2131824210;

        public static int upload_status_size=2131824211;

        public static int upload_status_time_fmt=2131824212;

        public static int upload_status_type=2131824213;

        public static int upload_status_updated=2131824214;

        public static int usb_file_read_action_desc=2131824215;

        public static int usb_file_read_action_title=2131824216;

        public static int usb_file_read_busy=2131824217;

        public static int usb_file_read_confirm_message=2131824218;

        public static int usb_file_read_confirm_title=2131824219;

        public static int usb_file_read_enable=2131824220;

        public static int usb_file_read_enabled_success=2131824221;

        public static int usb_file_read_need_connect=2131824222;

        public static int usb_file_read_set_failed=2131824223;

        public static int usb_transfer_request_later=2131824224;

        public static int usb_transfer_request_message=2131824225;

        public static int usb_transfer_request_title=2131824226;

        public static int voiceprint_cd_record=2131824227;

        public static int voiceprint_consent_accept=2131824228;

        public static int voiceprint_consent_decline=2131824229;

        public static int voiceprint_consent_entry=2131824230;

        public static int voiceprint_consent_message=2131824231;

        public static int voiceprint_consent_title=2131824232;

        public static int voiceprint_contacts_consent_incomplete=2131824233;

        public static int voiceprint_contacts_deletion_done=2131824234;

        public static int voiceprint_contacts_deletion_failed=2131824235;

        public static int voiceprint_contacts_deletion_pending=2131824236;

        public static int voiceprint_contacts_deletion_retry=2131824237;

        public static int voiceprint_contacts_disable_ack=2131824238;

        public static int voiceprint_contacts_disable_body=2131824239;

        public static int voiceprint_contacts_disable_failed=2131824240;

        public static int voiceprint_contacts_disable_primary=2131824241;

        public static int voiceprint_contacts_disable_title=2131824242;

        public static int voiceprint_contacts_empty=2131824243;

        public static int voiceprint_contacts_enable_ack_authorization=2131824244;

        public static int voiceprint_contacts_enable_ack_region=2131824245;

        public static int voiceprint_contacts_enable_body=2131824246;

        public static int voiceprint_contacts_enable_failed=2131824247;

        public static int voiceprint_contacts_enable_primary=2131824248;

        public static int voiceprint_contacts_enable_privacy_link=2131824249;

        public static int voiceprint_contacts_enable_secondary=2131824250;

        public static int voiceprint_contacts_enable_title=2131824251;

        public static int voiceprint_contacts_note=2131824252;

        public static int voiceprint_contacts_reconfirm=2131824253;

        public static int voiceprint_contacts_reenable_blocked=2131824254;

        public static int voiceprint_contacts_section=2131824255;

        public static int voiceprint_delete=2131824256;

        public static int voiceprint_delete_confirm_contact=2131824257;

        public static int voiceprint_delete_confirm_self=2131824258;

        public static int voiceprint_delete_confirm_title=2131824259;

        public static int voiceprint_delete_failed=2131824260;

        public static int voiceprint_done=2131824261;

        public static int voiceprint_duration_hint=2131824262;

        public static int voiceprint_error_generic=2131824263;

        public static int voiceprint_error_inconsistent=2131824264;

        public static int voiceprint_error_no_name_message=2131824265;

        public static int voiceprint_error_no_name_ok=2131824266;

        public static int voiceprint_error_no_name_title=2131824267;

        public static int voiceprint_error_permission=2131824268;

        public static int voiceprint_error_too_quiet=2131824269;

        public static int voiceprint_error_too_short=2131824270;

        public static int voiceprint_feedback_enrolled_fmt=2131824271;

        public static int voiceprint_feedback_identity_only=2131824272;

        public static int voiceprint_feedback_insufficient_audio=2131824273;

        public static int voiceprint_feedback_mixed_track=2131824274;

        public static int voiceprint_feedback_not_used=2131824275;

        public static int voiceprint_learning_intent_correct_only=2131824276;

        public static int voiceprint_learning_intent_enroll_fmt=2131824277;

        public static int voiceprint_learning_intent_section=2131824278;

        public static int voiceprint_load_failed_retry=2131824279;

        public static int voiceprint_person_authorized_off=2131824280;

        public static int voiceprint_person_authorized_on=2131824281;

        public static int voiceprint_person_delete_action=2131824282;

        public static int voiceprint_person_delete_done=2131824283;

        public static int voiceprint_person_recognition_off_globally=2131824284;

        public static int voiceprint_person_sheet_fmt=2131824285;

        public static int voiceprint_play_registered=2131824286;

        public static int voiceprint_playback_failed=2131824287;

        public static int voiceprint_preview=2131824288;

        public static int voiceprint_prompt_banner=2131824289;

        public static int voiceprint_reading_label=2131824290;

        public static int voiceprint_reading_none=2131824291;

        public static int voiceprint_reading_passage=2131824292;

        public static int voiceprint_reading_recorded=2131824293;

        public static int voiceprint_recognize_contacts_hint=2131824294;

        public static int voiceprint_recognize_contacts_label=2131824295;

        public static int voiceprint_recognize_self_hint=2131824296;

        public static int voiceprint_recognize_self_label=2131824297;

        public static int voiceprint_record_headline=2131824298;

        public static int voiceprint_record_subtitle=2131824299;

        public static int voiceprint_record_title=2131824300;

        public static int voiceprint_recording_pause_action=2131824301;

        public static int voiceprint_recording_pause_body=2131824302;

        public static int voiceprint_recording_pause_title=2131824303;

        public static int voiceprint_recording_resume_action=2131824304;

        public static int voiceprint_recording_status_on=2131824305;

        public static int voiceprint_recording_status_paused=2131824306;

        public static int voiceprint_rerecord=2131824307;

        public static int voiceprint_self_delete=2131824308;

        public static int voiceprint_self_named_later=2131824309;

        public static int voiceprint_self_named_message=2131824310;

        public static int voiceprint_self_named_record=2131824311;

        public static int voiceprint_self_named_title=2131824312;

        public static int voiceprint_self_record=2131824313;

        public static int voiceprint_self_rerecord=2131824314;

        public static int voiceprint_self_section=2131824315;

        public static int voiceprint_self_status_none=2131824316;

        public static int voiceprint_settings_entry=2131824317;

        public static int voiceprint_source_candidate=2131824318;

        public static int voiceprint_source_device_meetings=2131824319;

        public static int voiceprint_source_line_fmt=2131824320;

        public static int voiceprint_source_none_yet=2131824321;

        public static int voiceprint_source_not_learned=2131824322;

        public static int voiceprint_source_phone_meetings=2131824323;

        public static int voiceprint_source_phone_only_hint=2131824324;

        public static int voiceprint_source_reading=2131824325;

        public static int voiceprint_source_recognizable=2131824326;

        public static int voiceprint_stop_playback=2131824327;

        public static int voiceprint_submit=2131824328;

        public static int voiceprint_success_note=2131824329;

        public static int voiceprint_success_title=2131824330;

        public static int voiceprint_tap_to_record=2131824331;

        public static int voiceprint_tap_to_stop=2131824332;

        public static int voiceprint_unnamed_contact=2131824333;

        public static int voiceprint_update_failed=2131824334;

        public static int voiceprint_value_none=2131824335;

        public static int voiceprint_value_recorded=2131824336;

        public static int web_page_load_failed=2131824337;

        public static int web_page_retry=2131824338;

        public static int wifi_back=2131824339;

        public static int wifi_boost_activity_title=2131824340;

        public static int wifi_boost_batch_continues_ble=2131824341;

        public static int wifi_boost_ble_retry_not_ready=2131824342;

        public static int wifi_boost_ble_retrying=2131824343;

        public static int wifi_boost_cancel_btn=2131824344;

        public static int wifi_boost_cancel_confirm_body=2131824345;

        public static int wifi_boost_cancel_confirm_no=2131824346;

        public static int wifi_boost_cancel_confirm_title=2131824347;

        public static int wifi_boost_cancel_confirm_yes=2131824348;

        public static int wifi_boost_fail_no_route=2131824349;

        public static int wifi_boost_fail_not_associated=2131824350;

        public static int wifi_boost_fail_partial=2131824351;

        public static int wifi_boost_fail_port_refused=2131824352;

        public static int wifi_boost_fail_report_hint=2131824353;

        public static int wifi_boost_fail_switch=2131824354;

        public static int wifi_boost_fail_timeout=2131824355;

        public static int wifi_boost_fail_unknown=2131824356;

        public static int wifi_boost_fallback_detail=2131824357;

        public static int wifi_boost_firmware_no_endmarker=2131824358;

        public static int wifi_boost_leave_confirm_leave=2131824359;

        public static int wifi_boost_leave_confirm_message=2131824360;

        public static int wifi_boost_leave_confirm_stay=2131824361;

        public static int wifi_boost_leave_confirm_title=2131824362;

        public static int wifi_boost_offline_notice=2131824363;

        public static int wifi_boost_offline_notice_detail=2131824364;

        public static int wifi_boost_stage_active=2131824365;

        public static int wifi_boost_stage_ble=2131824366;

        public static int wifi_boost_stage_completed=2131824367;

        public static int wifi_boost_stage_connecting_device_ble_paused_fmt=2131824368;

        public static int wifi_boost_stage_connecting_device_fmt=2131824369;

        public static int wifi_boost_stage_error=2131824370;

        public static int wifi_boost_stage_establishing_channel_fmt=2131824371;

        public static int wifi_boost_stage_fallback_ble=2131824372;

        public static int wifi_boost_stage_starting_device_ble_paused_fmt=2131824373;

        public static int wifi_boost_stage_starting_device_fmt=2131824374;

        public static int wifi_boost_stage_switching_channel=2131824375;

        public static int wifi_boost_status_completed=2131824376;

        public static int wifi_boost_status_connecting_fmt=2131824377;

        public static int wifi_boost_status_count=2131824378;

        public static int wifi_boost_status_error=2131824379;

        public static int wifi_boost_status_eta=2131824380;

        public static int wifi_boost_status_syncing=2131824381;

        public static int wifi_boost_switch_to_ble=2131824382;

        public static int wifi_boost_wifi_off_toast=2131824383;

        public static int wifi_ota_burning=2131824384;

        public static int wifi_ota_confirm_message=2131824385;

        public static int wifi_ota_confirm_title=2131824386;

        public static int wifi_ota_desc=2131824387;

        public static int wifi_ota_desc_current_fmt=2131824388;

        public static int wifi_ota_dismiss=2131824389;

        public static int wifi_ota_dryrun_success_fmt=2131824390;

        public static int wifi_ota_enter_upgrade=2131824391;

        public static int wifi_ota_enter_upgrade_debug_fmt=2131824392;

        public static int wifi_ota_error_already_running=2131824393;

        public static int wifi_ota_error_empty_firmware=2131824394;

        public static int wifi_ota_error_firmware_size_fmt=2131824395;

        public static int wifi_ota_failed=2131824396;

        public static int wifi_ota_failed_internal=2131824397;

        public static int wifi_ota_finishing=2131824398;

        public static int wifi_ota_flow_dismissed=2131824399;

        public static int wifi_ota_in_progress=2131824400;

        public static int wifi_ota_mtu_failed_fmt=2131824401;

        public static int wifi_ota_mtu_failed_value=2131824402;

        public static int wifi_ota_post_burn_failed=2131824403;

        public static int wifi_ota_preflight_battery_low_fmt=2131824404;

        public static int wifi_ota_preflight_battery_timeout=2131824405;

        public static int wifi_ota_preflight_checking=2131824406;

        public static int wifi_ota_preflight_failed_fmt=2131824407;

        public static int wifi_ota_preflight_file_sync_busy=2131824408;

        public static int wifi_ota_preflight_recording=2131824409;

        public static int wifi_ota_preflight_same_version_fmt=2131824410;

        public static int wifi_ota_preflight_version_timeout=2131824411;

        public static int wifi_ota_preflight_wifi_need_close_fmt=2131824412;

        public static int wifi_ota_preflight_wifi_reject_fmt=2131824413;

        public static int wifi_ota_preflight_wifi_state_timeout=2131824414;

        public static int wifi_ota_probe_message=2131824415;

        public static int wifi_ota_probe_observing_fmt=2131824416;

        public static int wifi_ota_probe_start=2131824417;

        public static int wifi_ota_probe_success=2131824418;

        public static int wifi_ota_probe_title=2131824419;

        public static int wifi_ota_progress_sending=2131824420;

        public static int wifi_ota_reboot_wait=2131824421;

        public static int wifi_ota_recovering_connection=2131824422;

        public static int wifi_ota_sending_data=2131824423;

        public static int wifi_ota_state_not_started=2131824424;

        public static int wifi_ota_success=2131824425;

        public static int wifi_ota_success_version_updated=2131824426;

        public static int wifi_ota_success_with_version_fmt=2131824427;

        public static int wifi_ota_title=2131824428;

        public static int wifi_ota_unknown=2131824429;

        public static int wifi_ota_verifying=2131824430;

        public static int wifi_ota_wifi_writing=2131824431;

        public static int wipe_unbind_confirm=2131824432;

        public static int wipe_unbind_device=2131824433;

        public static int wipe_unbind_device_desc=2131824434;

        public static int wipe_unbind_device_offline_message=2131824435;

        public static int wipe_unbind_dialog_message=2131824436;

        public static int wipe_unbind_dialog_title=2131824437;

        public static int wipe_unbind_final_confirm=2131824438;

        public static int wipe_unbind_final_dialog_message=2131824439;

        public static int wipe_unbind_final_dialog_title=2131824440;

        public static int wiping_unbind_device=2131824441;

        public static int yesterday_label=2131824442;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_AIOws=2131886155;

        public static int CalendarWeekdayText=2131886388;

        public static int CustomSeekBarStyle=2131886392;

        public static int FigHowPeopleWorksStepBody=2131886393;

        public static int FigHowPeopleWorksStepTitle=2131886394;

        public static int FigSpeakerInfoSectionBody=2131886395;

        public static int FigSpeakerInfoSectionTitle=2131886396;

        public static int FigSpeakerInfoSectionTitleAccent=2131886397;

        public static int FigTodoPriorityChip=2131886398;

        public static int Mr20CalendarDialog=2131886436;

        public static int Mr20CalendarText=2131886437;

        public static int Mr20DayHeading=2131886438;

        public static int Mr20DayTab=2131886439;

        public static int Mr20DayText=2131886440;

        public static int OnboardingV2DraftSectionInput=2131886441;

        public static int OnboardingV2DraftSectionLabel=2131886442;

        public static int OnboardingV2PromptChip=2131886443;

        public static int ProDemoButton=2131886458;

        public static int ShapeAppearanceOverlay_AIOws_FigDialogButton=2131886555;

        public static int TextAppearance_Hera=2131886679;

        public static int TextAppearance_Hera_Body=2131886680;

        public static int TextAppearance_Hera_Body_Small=2131886681;

        public static int TextAppearance_Hera_Link=2131886682;

        public static int TextAppearance_Hera_Welcome=2131886683;

        public static int Theme_AIOws=2131886770;

        public static int Theme_AIOws_BottomSheet=2131886771;

        public static int Theme_AIOws_Dialog_Transparent=2131886772;

        public static int Theme_AIOws_V3=2131886773;

        public static int Theme_AIOws_V3_Startup=2131886774;

        public static int Theme_AIOws_V3_Transparent=2131886775;

        public static int Theme_Hera_Starting=2131886804;

        public static int TranscriptFindAction=2131887134;

        public static int Widget_AIOws_BottomSheet=2131887135;

        public static int Widget_AIOws_FigDialog_Button=2131887136;

        public static int Widget_AIOws_FigDialog_Button_DestructivePrimary=2131887137;

        public static int Widget_AIOws_FigDialog_Button_DestructiveSecondary=2131887138;

        public static int Widget_AIOws_FigDialog_Button_Link=2131887139;

        public static int Widget_AIOws_FigDialog_Button_Primary=2131887140;

        public static int Widget_AIOws_FigDialog_Button_Secondary=2131887141;

        public static int Widget_Hera_NavigationBack_Container=2131887228;

        public static int Widget_Hera_NavigationBack_Glyph=2131887229;

        public static int Widget_Hera_NavigationBack_Image=2131887230;

        public static int WifiTransferLab_ActionButton=2131887649;

        public static int WifiTransferLab_Mono=2131887650;

        public static int WifiTransferLab_SectionTitle=2131887651;
    }

    public static final class styleable {
        private styleable() {}

        public static int FigBackdropView_orbGradientEnd=0;

        public static int FigBackdropView_orbGradientStart=1;

        public static int FigBackdropView_orbSolidColor=2;

        public static int FigMaxHeightNestedScrollView_figMaxHeight=0;

        public static int[] FigBackdropView={
            2130969597, 2130969598, 2130969599
        };

        public static int[] FigMaxHeightNestedScrollView={
            2130969107
        };
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules=2132017152;

        public static int data_extraction_rules=2132017154;

        public static int file_paths=2132017155;

        public static int locales_config=2132017157;

        public static int network_security_config=2132017163;
    }
}
