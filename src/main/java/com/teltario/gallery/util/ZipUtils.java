/*
 * Converts strings to and from GZIP bytes in memory, using the platform default charset in both
 * directions. Failures are printed, and then compress returns null and uncompress returns an empty
 * string.
 */
package com.teltario.gallery.util;

import com.teltario.gallery.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtils {
	public static byte[] compress(String str) {
		// Null or empty input gives null. uncompress maps null back to "", so "" round-trips
		// through null.
		if (str == null || str.length() == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes());
			// Closing first writes the GZIP trailer; without it the bytes would form an incomplete
			// stream.
			gzip.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.closeSilently(gzip);
			Utils.closeSilently(out);
		}
		return null;
	}

	public static String uncompress(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		GZIPInputStream ginzip = null;
		byte[] buffer = null;
		int offset = -1;
		try {
			in = new ByteArrayInputStream(bytes);
			// Input is inflated 32 bytes at a time into the output buffer.
			ginzip = new GZIPInputStream(in, 32);
			buffer = new byte[32];
			out = new ByteArrayOutputStream();
			while ((offset = ginzip.read(buffer)) != -1) {
				out.write(buffer, 0, offset);
			}
			// All bytes are decoded at once, so multibyte characters split across 32-byte chunks
			// stay whole.
			return out.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.closeSilently(in);
			Utils.closeSilently(ginzip);
			Utils.closeSilently(out);
		}
		return "";
	}
}
