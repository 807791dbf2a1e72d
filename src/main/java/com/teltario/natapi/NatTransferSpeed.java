package com.teltario.natapi;

/**
 * Filled by the native library with a tunnel's transfer speed (bytes per second).
 */
public class NatTransferSpeed {
	public long tx_speed;
	public long rx_speed;
}
