package com.teltario.natapi;

/**
 * Logging settings of the native library.
 */
public class LogCfg {
	public int log_file_flags;
	public String log_filename;
	public int log_level;
}
