package com.zalrovik.sdklun;

public final class R {
    private R() {}

    public static final class string {
        public static final int facebook_app_id = 2131624013;
        public static final int facebook_client_token = 2131624014;
        public static final int fb_login_protocol_scheme = 2131624018;

        private string() {}
    }

    public static final class xml {
        public static final int backup_rules = 2131820545;
        public static final int data_extraction_rules = 2131820547;
        public static final int network_security_config = 2131820549;

        private xml() {}
    }

}
