package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968623;
        public static int font = 2130969155;
        public static int fontProviderAuthority = 2130969157;
        public static int fontProviderCerts = 2130969158;
        public static int fontProviderFetchStrategy = 2130969160;
        public static int fontProviderFetchTimeout = 2130969161;
        public static int fontProviderPackage = 2130969162;
        public static int fontProviderQuery = 2130969163;
        public static int fontStyle = 2130969165;
        public static int fontVariationSettings = 2130969166;
        public static int fontWeight = 2130969167;
        public static int ttcIndex = 2130970037;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100899;
        public static int notification_icon_bg_color = 2131100900;
        public static int ripple_material_light = 2131100935;
        public static int secondary_text_default_material_light = 2131100937;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165273;
        public static int compat_button_inset_vertical_material = 2131165274;
        public static int compat_button_padding_horizontal_material = 2131165275;
        public static int compat_button_padding_vertical_material = 2131165276;
        public static int compat_control_corner_material = 2131165277;
        public static int compat_notification_large_icon_max_height = 2131165278;
        public static int compat_notification_large_icon_max_width = 2131165279;
        public static int notification_action_icon_size = 2131166353;
        public static int notification_action_text_size = 2131166354;
        public static int notification_big_circle_margin = 2131166355;
        public static int notification_content_margin_start = 2131166356;
        public static int notification_large_icon_height = 2131166357;
        public static int notification_large_icon_width = 2131166358;
        public static int notification_main_column_padding_top = 2131166359;
        public static int notification_media_narrow_margin = 2131166360;
        public static int notification_right_icon_size = 2131166361;
        public static int notification_right_side_padding_top = 2131166362;
        public static int notification_small_icon_background_padding = 2131166363;
        public static int notification_small_icon_size_as_large = 2131166364;
        public static int notification_subtext_size = 2131166365;
        public static int notification_top_pad = 2131166366;
        public static int notification_top_pad_large_text = 2131166367;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131231638;
        public static int notification_bg = 2131231639;
        public static int notification_bg_low = 2131231640;
        public static int notification_bg_low_normal = 2131231641;
        public static int notification_bg_low_pressed = 2131231642;
        public static int notification_bg_normal = 2131231643;
        public static int notification_bg_normal_pressed = 2131231644;
        public static int notification_icon_background = 2131231645;
        public static int notification_template_icon_bg = 2131231647;
        public static int notification_template_icon_low_bg = 2131231648;
        public static int notification_tile_bg = 2131231649;
        public static int notify_panel_notification_icon_bg = 2131231650;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131296334;
        public static int action_divider = 2131296336;
        public static int action_image = 2131296338;
        public static int action_text = 2131296344;
        public static int actions = 2131296345;
        public static int async = 2131296425;
        public static int blocking = 2131296496;
        public static int chronometer = 2131296700;
        public static int forever = 2131297104;
        public static int icon = 2131297199;
        public static int icon_group = 2131297200;
        public static int info = 2131297238;
        public static int italic = 2131297263;
        public static int line1 = 2131297335;
        public static int line3 = 2131297336;
        public static int normal = 2131297578;
        public static int notification_background = 2131297631;
        public static int notification_main_column = 2131297632;
        public static int notification_main_column_container = 2131297633;
        public static int right_icon = 2131298028;
        public static int right_side = 2131298029;
        public static int tag_transition_group = 2131298287;
        public static int tag_unhandled_key_event_manager = 2131298288;
        public static int tag_unhandled_key_listeners = 2131298289;
        public static int text = 2131298301;
        public static int text2 = 2131298302;
        public static int time = 2131298318;
        public static int title = 2131298320;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361866;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131493104;
        public static int notification_action_tombstone = 2131493105;
        public static int notification_template_custom_big = 2131493106;
        public static int notification_template_icon_group = 2131493107;
        public static int notification_template_part_chronometer = 2131493108;
        public static int notification_template_part_time = 2131493109;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131823808;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131886663;
        public static int TextAppearance_Compat_Notification_Info = 2131886664;
        public static int TextAppearance_Compat_Notification_Line2 = 2131886665;
        public static int TextAppearance_Compat_Notification_Time = 2131886666;
        public static int TextAppearance_Compat_Notification_Title = 2131886667;
        public static int Widget_Compat_NotificationActionContainer = 2131887215;
        public static int Widget_Compat_NotificationActionText = 2131887216;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968623, 2130969286};
        public static int[] FontFamily = {2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164};
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969155, 2130969165, 2130969166, 2130969167, 2130970037};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
