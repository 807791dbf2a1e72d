/*
 * Holds the settings object handed to the native library through NatLibInit, NatSetCfg,
 * NatUpdateCfg and NatTunnelPort in NatNativeAPI. Every field is public and set by the caller. The
 * constructor only prepares the nested settings objects, the port capacity and the two port
 * arrays, so none of them starts out null.
 */
package com.teltario.natapi;

public class NatConfig {

	/* Logging settings */
	public LogCfg mLogCfg;
	/* UPnP settings */
	public UpnpCfg mUpnpCfg;

	/* STUN server names or IP addresses. */
	public String[] stun_srv;
	/* Number of STUN servers. */
	public int stun_srv_cnt;

	public String[] turn_srv;

	public int turn_srv_cnt;

	public int use_tls;

	public String device_id;

	public String device_pwd;

	public String cert_pkey;

	public String cert;

	public int verify_server;

	public int verify_server_peer;

	public String trusted_ca_certs;

	public int max_srv_port_count;

	public SrvPort natnl_srv_ports[];

	public SrvPort natnl_tunnel_ports[];

	public int is_server_side_app;

	public int max_calls;

	public int enable_secure_data;

	public int force_to_use_ice;

	public int fast_init;

	public int disable_sdp_compress;

	public int use_stun;

	public int use_turn;

	public int sip_srv_cnt;

	public String[] sip_srv;

	public int srv_port_count;

	public int idle_timeout_sec;

	public int tnl_timeout_sec;

	public int bandwidth_KBs_limit;

	public int instance_id;

	public NatConfig() {

		mLogCfg = new LogCfg();

		mUpnpCfg = new UpnpCfg();

		// Both port arrays are sized from this value once, here, and each slot gets its own
		// SrvPort. Changing max_srv_port_count later does not resize them.
		max_srv_port_count = 16;
		natnl_srv_ports = new SrvPort[max_srv_port_count];
		natnl_tunnel_ports = new SrvPort[max_srv_port_count];
		for (int i = 0; i < max_srv_port_count; i++) {
			natnl_srv_ports[i] = new SrvPort();
			natnl_tunnel_ports[i] = new SrvPort();
		}

	}

}
