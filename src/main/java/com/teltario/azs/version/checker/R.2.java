package com.teltario.azs.version.checker;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class id {
        public static final int tv=0x7f09013d;
    }
    public static final class layout {
        public static final int azs_vc_dialog=0x7f040045;
    }
    public static final class string {
        public static final int alert_msg_azs_update=0x7f0a00c4;
        public static final int alert_msg_client_update=0x7f0a00c3;
        public static final int alert_msg_not_found=0x7f0a00c2;
        public static final int alert_title=0x7f0a00c0;
        public static final int alert_title_update=0x7f0a00c1;
    }
}
