package com.teltario.applocklib;

public final class R {
    public static final class id {
        public static final int activate_dialog_five = 2131296315;
        public static final int activate_dialog_message = 2131296316;
        public static final int lock_now = 2131296318;
        public static final int powered_by_launcher = 2131296317;
        public static final int upgrade_now = 2131296827;
    }

    public static final class layout {
        public static final int activate_layout = 2130968579;
        public static final int upgrade_layout = 2130968731;
    }

    public static final class string {
        public static final int action_lock = 2131361993;
        public static final int action_unlock = 2131361994;
        public static final int asus_launcher_app_title = 2131362001;
        public static final int dialog_for_enable_applock_message = 2131362004;
        public static final int dialog_for_enable_applock_title = 2131362003;
        public static final int dialog_one_tap_unlock_message = 2131362006;
        public static final int dialog_one_tap_unlock_title = 2131362005;
        public static final int lock_message = 2131361999;
        public static final int lock_message_protect_privacy = 2131362000;
        public static final int upgrade_button = 2131361997;
    }
}
