package es.zaltaren.sdk;

/**
 * Android resource cross-references.
 */
public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int buttonSize = 0x7f040070;
        public static final int circleCrop = 0x7f0400a0;
        public static final int colorScheme = 0x7f0400bf;
        public static final int imageAspectRatio = 0x7f040189;
        public static final int imageAspectRatioAdjust = 0x7f04018a;
        public static final int scopeUris = 0x7f04022e;
    }

    public static final class color {
        private color() {
        }

        public static final int common_google_signin_btn_text_dark = 0x7f060050;
        public static final int common_google_signin_btn_text_dark_default = 0x7f060051;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f060052;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f060053;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f060054;
        public static final int common_google_signin_btn_text_light = 0x7f060055;
        public static final int common_google_signin_btn_text_light_default = 0x7f060056;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f060057;
        public static final int common_google_signin_btn_text_light_focused = 0x7f060058;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f060059;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone = 0x7f08019c;
        public static final int common_google_signin_btn_icon_dark = 0x7f08019d;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f08019e;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f08019f;
        public static final int common_google_signin_btn_icon_light = 0x7f0801a2;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f0801a3;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f0801a4;
        public static final int common_google_signin_btn_text_dark = 0x7f0801a6;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0801a7;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f0801a8;
        public static final int common_google_signin_btn_text_light = 0x7f0801ab;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0801ac;
        public static final int common_google_signin_btn_text_light_normal = 0x7f0801ad;
    }

    public static final class id {
        private id() {
        }

        public static final int adjust_height = 0x7f090049;
        public static final int adjust_width = 0x7f09004a;
        public static final int auto = 0x7f090052;
        public static final int dark = 0x7f090097;
        public static final int icon_only = 0x7f0900e0;
        public static final int light = 0x7f0900f1;
        public static final int none = 0x7f09013b;
        public static final int standard = 0x7f0901b9;
        public static final int wide = 0x7f090209;
    }

    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 0x7f0a000a;
    }

    public static final class plurals {
        private plurals() {
        }

        public static final int floor = 0x7f0e0000;
        public static final int metre = 0x7f0e0001;
    }

    public static final class string {
        private string() {
        }

        public static final int common_google_play_services_enable_button = 0x7f10005b;
        public static final int common_google_play_services_enable_text = 0x7f10005c;
        public static final int common_google_play_services_enable_title = 0x7f10005d;
        public static final int common_google_play_services_install_button = 0x7f10005e;
        public static final int common_google_play_services_install_text = 0x7f10005f;
        public static final int common_google_play_services_install_title = 0x7f100060;
        public static final int common_google_play_services_notification_ticker = 0x7f100062;
        public static final int common_google_play_services_unknown_issue = 0x7f100063;
        public static final int common_google_play_services_unsupported_text = 0x7f100064;
        public static final int common_google_play_services_update_button = 0x7f100065;
        public static final int common_google_play_services_update_text = 0x7f100066;
        public static final int common_google_play_services_update_title = 0x7f100067;
        public static final int common_google_play_services_updating_text = 0x7f100068;
        public static final int common_google_play_services_wear_update_text = 0x7f100069;
        public static final int common_open_on_phone = 0x7f10006a;
        public static final int common_signin_button_text = 0x7f10006b;
        public static final int common_signin_button_text_long = 0x7f10006c;
        public static final int end = 0x7f100071;
        public static final int go_ahead1 = 0x7f10007a;
        public static final int go_ahead2 = 0x7f10007b;
        public static final int go_down = 0x7f10007c;
        public static final int go_up = 0x7f10007d;
        public static final int turn_around = 0x7f1000e6;
        public static final int turn_left = 0x7f1000e7;
        public static final int turn_right = 0x7f1000e8;
        public static final int undefined = 0x7f1000e9;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] LoadingImageView = {
                0x7f0400a0, 0x7f040189, 0x7f04018a
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {
                0x7f040070, 0x7f0400bf, 0x7f04022e
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
