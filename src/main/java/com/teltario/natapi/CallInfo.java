package com.teltario.natapi;

/**
 * A call to a remote device: who calls whom, under which call id, and the ports to tunnel.
 */
public class CallInfo {
	public String device_id;
	public String remote_id;
	public int call_id;
	public int mailoxLen;
	public SrvPort[] remote_ports;
	public int instance_id;
}
