package com.obvilor.noodlenews;

public final class R
{
    private R() {}

    public static final class string
    {
        private string(){}

        public final static int nn_gcm_project_number = 0x7f0b001e;
        public final static int nn_app_name = 0x7f0b001d;
        public final static int news_from_newline = 0x7f0b001c;
        public final static int news_from = 0x7f0b001b;

        public final static int common_signin_button_text= 0x7f0b0013;
        public final static int common_signin_button_text_long= 0x7f0b0014;

        public final static int common_open_on_phone= 0x7f0b0012;

        public static final int common_google_play_services_enable_button = 0x7f0b0003;
        public static final int common_google_play_services_enable_text = 0x7f0b0004;
        public static final int common_google_play_services_enable_title = 0x7f0b0005;
        public static final int common_google_play_services_install_button = 0x7f0b0006;
        public static final int common_google_play_services_install_text = 0x7f0b0007;
        public static final int common_google_play_services_install_title = 0x7f0b0008;
        public static final int common_google_play_services_notification_ticker = 0x7f0b000a;
        public static final int common_google_play_services_unknown_issue = 0x7f0b000b;
        public static final int common_google_play_services_unsupported_text = 0x7f0b000c;
        public static final int common_google_play_services_update_button = 0x7f0b000d;
        public static final int common_google_play_services_update_text = 0x7f0b000e;
        public static final int common_google_play_services_update_title = 0x7f0b000f;
        public static final int common_google_play_services_updating_text = 0x7f0b0010;
        public static final int common_google_play_services_wear_update_text = 0x7f0b0011;
    }

    public static final class color
    {
        private color() {}

        public final static int noodle_header_blue= 0x7f030012;
        public final static int noodle_medium_blue= 0x7f030014;
        public final static int noodle_light_grey= 0x7f030013;
        public final static int noodle_medium_grey= 0x7f030015;
        public final static int noodle_dark_grey= 0x7f030010;
        public final static int noodle_footer_grey= 0x7f030011;
        public final static int noodle_button_grey= 0x7f03000e;
        public final static int noodle_blue_text= 0x7f03000d;
        public final static int noodle_dark_blue= 0x7f03000f;

        public final static int common_google_signin_btn_text_dark = 0x7f030001;
        public final static int common_google_signin_btn_text_light = 0x7f030006;
        public final static int common_google_signin_btn_text_light_pressed = 0x7f03000a;
        public final static int common_google_signin_btn_text_light_focused = 0x7f030009;
        public final static int common_google_signin_btn_text_light_disabled = 0x7f030008;
        public final static int common_google_signin_btn_text_dark_default = 0x7f030002;
        public final static int common_google_signin_btn_text_dark_pressed = 0x7f030005;
        public final static int common_google_signin_btn_text_dark_focused = 0x7f030004;
        public final static int common_google_signin_btn_text_dark_disabled = 0x7f030003;
        public final static int common_google_signin_btn_text_light_default = 0x7f030007;
    }

    public static final class drawable
    {
        private drawable() {}

        public final static int nn_whitenoodlecake = 0x7f05001e;
        public final static int nn_cake = 0x7f050019;
        public final static int nn_obvilor = 0x7f05001b;
        public final static int nn_small_notification_icon = 0x7f05001c;
        public final static int nn_whitenoodle = 0x7f05001d;
        public final static int nn_close = 0x7f05001a;

        public final static int common_full_open_on_phone = 0x7f050002;
        public static final int common_google_signin_btn_icon_light = 0x7f050008;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f05000a;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f050009;
        public static final int common_google_signin_btn_icon_dark = 0x7f050003;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f050005;
        public static final int common_google_signin_btn_text_light = 0x7f050011;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f050004;
        public static final int common_google_signin_btn_text_light_normal = 0x7f050013;
        public static final int common_google_signin_btn_text_light_focused = 0x7f050012;
        public static final int common_google_signin_btn_text_dark = 0x7f05000c;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f05000e;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f05000d;
    }

    public static final class attr
    {
        private attr() {} //prevent instantiation of this class

        public final static int adSize = 0x7f010000;
        public final static int adSizes = 0x7f010001;
        public final static int adUnitId = 0x7f010002;
        public final static int imageAspectRatioAdjust = 0x7f010010;
        public final static int imageAspectRatio = 0x7f01000f;
        public final static int circleCrop = 0x7f010004;
        public final static int buttonSize = 0x7f010003;
        public final static int scopeUris = 0x7f010011;
        public final static int colorScheme = 0x7f010005;
    }

    public static final class style
    {
        private style() {} //prevent instantiation of this class

        public final static int NoodleNewsDialog = 0x7f0c0004;
        public final static int NoodleNewsDialog_Animation = 0x7f0c0005;
        public final static int NoodleNewsDialogTitleText = 0x7f0c0006;
        public final static int NoodlenewsDialogButton = 0x7f0c0007;
        public final static int Theme_IAPTheme= 0x7f0c0012;
    }

    public static final class styleable
    {
        private styleable() {} //prevent instantiation of this class

        public final static int[] LoadingImageView= {0x7f010004, 0x7f01000f, 0x7f010010};
        public static final int LoadingImageView_circleCrop= 0;
        public final static int LoadingImageView_imageAspectRatio= 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public final static int[] AdsAttrs= {0x7f010000, 0x7f010001, 0x7f010002};
        public static final int AdsAttrs_adSize= 0;
        public static final int AdsAttrs_adSizes= 1;
        public static final int AdsAttrs_adUnitId= 2;

        public final static int[] SignInButton= {0x7f010003, 0x7f010005, 0x7f010011};
        public static final int SignInButton_buttonSize= 0;
        public static final int SignInButton_colorScheme= 1;
        public static final int SignInButton_scopeUris= 2;
    }

    public static final class layout
    {
        private layout() {}

        public final static int news_visual_layout= 0x7f080003;
        public final static int news_more_games= 0x7f080000;
        public static final int news_text_alert_branded= 0x7f080002;
        public static final int news_support_alert_header= 0x7f080001;
    }

    public static final class id
    {
        private id() {}

        public final static int visual_relative_container= 0x7f060056;
        public final static int branded_linear_layout= 0x7f06000c;
        public final static int more_games_app_version= 0x7f060022;
        public final static int news_video= 0x7f060029;
        public final static int positive_button= 0x7f060040;
        public final static int news_image= 0x7f060028;
        public final static int more_games_support_id= 0x7f060024;
        public final static int negative_button= 0x7f060025;
        public final static int more_games_label_container= 0x7f060023;
        public final static int progress_bar= 0x7f060041;
        public final static int support_title= 0x7f060046;
        public final static int branded_visual_master_container= 0x7f06000e;
        public final static int web_view= 0x7f060057;

        public final static int wide= 0x7f060058;
        public final static int none= 0x7f06002a;
        public final static int normal= 0x7f06002b;
        public final static int standard= 0x7f060044;
        public final static int auto= 0x7f060009;
        public final static int dark= 0x7f060012;
        public final static int light= 0x7f06001c;

        public final static int logo= 0x7f06001f;
        public final static int icon_only= 0x7f060017;
        public final static int logoImage= 0x7f060020;

        public final static int textcreative_negative_button= 0x7f06004b;
        public final static int textcreative_positive_button= 0x7f06004c;
        public final static int textcreative_body= 0x7f06004a;
        public final static int textcreative_title= 0x7f06004d;
        public final static int close_button= 0x7f060011;

        public final static int news_from_text= 0x7f060027;
        public final static int textViewNewsFrom= 0x7f060049;

        public final static int imageView2= 0x7f060019;
        public final static int imageView= 0x7f060018;
        public final static int news_from_obvilor= 0x7f060026;
        public static final int adjust_width = 0x7f060007;
        public static final int adjust_height = 0x7f060006;
        public static final int text = 0x7f060047;
        public static final int text2 = 0x7f060048;
        public static final int branded_top_bar = 0x7f06000d;
        public static final int branded_bottom_bar = 0x7f06000b;
    }

    public static final class integer
    {
        private integer() {}

        public final static int google_play_services_version= 0x7f070001;
    }

}
