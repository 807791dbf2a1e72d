package com.teltario.azs.version.checker;

public final class R {

    public static final class id {
        public static final int tv = 2131493191;
    }

    public static final class layout {
        public static final int azs_vc_dialog = 2130968648;
    }

    public static final class string {
        public static final int alert_title = 2131296445;
        public static final int alert_title_update = 2131296446;
        public static final int alert_msg_not_found = 2131296447;
        public static final int alert_msg_client_update = 2131296448;
        public static final int alert_msg_azs_update = 2131296449;
    }
}
