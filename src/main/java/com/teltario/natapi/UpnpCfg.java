package com.teltario.natapi;

/**
 * UPnP settings of the native library: whether to map ports, and the port pairs to map.
 */
public class UpnpCfg {

	public static class UserPort {
		public String local_data;
		public String external_data;
		public String local_ctl;
		public String external_ctl;
	}

	public int flag;
	public int user_port_count;
	public UserPort[] usr_port;

	public UpnpCfg() {
		usr_port = new UserPort[4];
		for (int i = 0; i < usr_port.length; i++) {
			usr_port[i] = new UserPort();
		}
	}
}
