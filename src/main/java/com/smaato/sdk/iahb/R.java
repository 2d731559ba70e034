package com.smaato.sdk.iahb;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int smaato_sdk_core_browser_hostname_content_description = 2131952052;
        public static final int smaato_sdk_core_btn_browser_backward_content_description = 2131952053;
        public static final int smaato_sdk_core_btn_browser_close_content_description = 2131952054;
        public static final int smaato_sdk_core_btn_browser_forward_content_description = 2131952055;
        public static final int smaato_sdk_core_btn_browser_open_content_description = 2131952056;
        public static final int smaato_sdk_core_btn_browser_refresh_content_description = 2131952057;
        public static final int smaato_sdk_core_fullscreen_dimension = 2131952058;
        public static final int smaato_sdk_core_no_external_browser_found = 2131952059;
    }

    public static final class layout {
        private layout() {}
        public static final int smaato_sdk_core_activity_internal_browser = 2131559291;
    }

    public static final class drawable {
        private drawable() {}
        public static final int smaato_sdk_core_back = 2131232684;
        public static final int smaato_sdk_core_back_disabled = 2131232685;
        public static final int smaato_sdk_core_background = 2131232686;
        public static final int smaato_sdk_core_browser_bottom_button_layout_bg = 2131232687;
        public static final int smaato_sdk_core_browser_progress_bar = 2131232688;
        public static final int smaato_sdk_core_browser_top_button_layout_bg = 2131232689;
        public static final int smaato_sdk_core_circle_close = 2131232690;
        public static final int smaato_sdk_core_close = 2131232691;
        public static final int smaato_sdk_core_count_down_bg = 2131232692;
        public static final int smaato_sdk_core_forward = 2131232693;
        public static final int smaato_sdk_core_forward_disabled = 2131232694;
        public static final int smaato_sdk_core_ic_browser_background_selector = 2131232695;
        public static final int smaato_sdk_core_ic_browser_backward_selector = 2131232696;
        public static final int smaato_sdk_core_ic_browser_forward_selector = 2131232697;
        public static final int smaato_sdk_core_ic_browser_secure_connection = 2131232698;
        public static final int smaato_sdk_core_lock = 2131232699;
        public static final int smaato_sdk_core_open_in_browser = 2131232700;
        public static final int smaato_sdk_core_progress_bar = 2131232701;
        public static final int smaato_sdk_core_refresh = 2131232702;
        public static final int smaato_sdk_core_video_progress_bar = 2131232703;
        public static final int smaato_sdk_core_watermark = 2131232704;
    }

    public static final class id {
        private id() {}
        public static final int btnBackward = 2131362320;
        public static final int btnClose = 2131362321;
        public static final int btnForward = 2131362322;
        public static final int btnLayoutBottom = 2131362323;
        public static final int btnLayoutTop = 2131362324;
        public static final int btnOpenExternal = 2131362325;
        public static final int btnRefresh = 2131362326;
        public static final int progressBar = 2131364605;
        public static final int smaato_sdk_core_progress_view_id = 2131364956;
        public static final int tvHostname = 2131365769;
        public static final int webView = 2131365890;
    }

    public static final class dimen {
        private dimen() {}
        public static final int smaato_sdk_core_activity_countdown_text_size = 2131166183;
        public static final int smaato_sdk_core_activity_countdown_width_height = 2131166184;
        public static final int smaato_sdk_core_activity_margin = 2131166185;
        public static final int smaato_sdk_core_activity_video_progress_bar_height = 2131166186;
    }

    public static final class style {
        private style() {}
        public static final int smaato_sdk_core_VideoProgressBar = 2132018426;
        public static final int smaato_sdk_core_browserProgressBar = 2132018427;
    }

    public static final class color {
        private color() {}
        public static final int smaato_sdk_core_countdown_bg = 2131100692;
        public static final int smaato_sdk_core_progressbar_bg = 2131100693;
        public static final int smaato_sdk_core_ui_ctrl_almost_white = 2131100694;
        public static final int smaato_sdk_core_ui_ctrl_black = 2131100695;
        public static final int smaato_sdk_core_ui_ctrl_grey = 2131100696;
        public static final int smaato_sdk_core_ui_semitransparent = 2131100697;
    }
}
