package com.teltario.applocklib;

public final class R {

    public static final class id {
        public static final int activate_dialog_five = 2131492928;
        public static final int activate_dialog_message = 2131492929;
        public static final int powered_by_launcher = 2131492930;
        public static final int lock_now = 2131492931;
        public static final int upgrade_now = 2131493448;
    }

    public static final class layout {
        public static final int activate_layout = 2130968580;
        public static final int upgrade_layout = 2130968733;
    }

    public static final class string {
        public static final int action_lock = 2131296454;
        public static final int action_unlock = 2131296455;
        public static final int lock_message = 2131296459;
        public static final int lock_message_protect_privacy = 2131296460;
        public static final int upgrade_button = 2131296458;
        public static final int asus_launcher_app_title = 2131296461;
        public static final int dialog_for_enable_applock_title = 2131296463;
        public static final int dialog_for_enable_applock_message = 2131296464;
        public static final int dialog_one_tap_unlock_title = 2131296465;
        public static final int dialog_one_tap_unlock_message = 2131296466;
    }
}
