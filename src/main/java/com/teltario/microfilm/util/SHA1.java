/*
 * Streams a file through a SHA-1 digest and returns the 40-character lower-case hex string; a path
 * string is first wrapped in a File.
 */
package com.teltario.microfilm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-1 check sum of a file, in lower-case hex.
 */
public class SHA1 {
    public static String CheckSum(String path) throws IOException, NoSuchAlgorithmException {
        return CheckSum(new File(path));
    }

    public static String CheckSum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // Reads 8 KB chunks until read returns -1 at end of file; the stream is closed in
            // finally even when a read throws.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
