/*
 * Builds the NAT traversal configuration from an app token and returns null when the token is not
 * valid. Device credentials and the SIP, STUN and TURN server counts and lists come from the
 * token. Most other fields are fixed values, and two UPnP port mappings are filled from the static
 * tables.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.natapi.NatConfig;

public class NatCfgInitData {
    /**
     * Index x of each table gives the local and external data or control port of UPnP user port x,
     * so each table needs at least user_port_count entries.
     */
    private static final String[] NAT_LOCAL_DATA = {"4000", "81"};
    private static final String[] NAT_EXTERNAL_DATA = {"4000", "81"};
    private static final String[] NAT_LOCAL_CTL = {"4001", "82"};
    private static final String[] NAT_EXTERNAL_CTL = {"4001", "82"};

    public static NatConfig createNatConfig(AppToken appToken) {
        if (!appToken.isValid())
            return null;

        NatConfig config = new NatConfig();
        // The device id is the token's id with a fixed domain suffix, and the device ticket serves
        // as the password.
        config.device_id     = appToken.getDeviceId() + "@nat.example";
        config.device_pwd    = appToken.getDeviceTicket();
        config.sip_srv_cnt   = appToken.getSipCount();
        config.stun_srv_cnt  = appToken.getStunCount();
        config.turn_srv_cnt  = appToken.getTurnCount();
        config.sip_srv       = appToken.getSip();
        config.stun_srv      = appToken.getStun();
        config.turn_srv      = appToken.getTurn();
        config.mUpnpCfg.flag = 1;
        config.force_to_use_ice = 1;

        config.mLogCfg.log_file_flags = 0;
        config.mLogCfg.log_filename = "/sdcard/pjlog.txt";
        config.mLogCfg.log_level = 1;
        config.max_calls = 4;
        config.use_stun = 1;
        config.use_tls = 0;
        config.verify_server = 0;

        config.use_turn = 2;

        config.tnl_timeout_sec = 30;

		/* true: disable sdp compression */
        config.disable_sdp_compress = 0;
        /* limit the bandwidth up and down for call module */
        config.bandwidth_KBs_limit = 0;

		/* idle: 2.5 minutes */
        config.idle_timeout_sec = 150;
        config.fast_init = 1;

        // This count bounds the loop below, which writes usr_port[0] and usr_port[1]; raising it
        // past 2 needs longer port tables.
        config.mUpnpCfg.user_port_count = 2;
        for (int x = 0; x < config.mUpnpCfg.user_port_count; x++) {
            config.mUpnpCfg.usr_port[x].local_data = NAT_LOCAL_DATA[x];
            config.mUpnpCfg.usr_port[x].external_data = NAT_EXTERNAL_DATA[x];
            config.mUpnpCfg.usr_port[x].local_ctl = NAT_LOCAL_CTL[x];
            config.mUpnpCfg.usr_port[x].external_ctl = NAT_EXTERNAL_CTL[x];
        }

        return config;
    }
}
