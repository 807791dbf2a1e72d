package com.teltario.natapi;

/**
 * One service port pair handed to the native library: the local port and the port of the remote
 * device it is tunnelled to.
 */
public class SrvPort {
	public String lport;
	public String rport;
}
