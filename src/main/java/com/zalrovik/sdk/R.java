package com.zalrovik.sdk;

public final class R {
    private R() { }


    public static final class id {

        private id() {
        }

        public static final int login_webview = 2131230861;
        public static final int dialog_title=2131230830;
        public static final int dialog_message=2131230829;
        public static final int positive_button= 2131230878;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int rounded_background = 2131165324;
        public static final int rounded_textview = 2131165325;
    }

    public static final class layout {

        private layout() {
        }

        public static final int activity_login = 2131427356;
        public static final int dialog_custom=2131427365;
    }
    public static final class string {

        private string() {
        }

        public static final int text_network_failure = 2131624030;
        public static final int text_kind_tips=2131624029;
        public static final int text_cancel=2131624028;
        public static final int text_sure=2131624031;
    }
    public static final class style {

        private style() {
        }

        public static final int CustomDialogTheme = 2131689638;
        public static final int dialog=2131689843;
    }
}
