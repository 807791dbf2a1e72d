/*
 * Wraps java.util.Base64. Both decoders use the MIME decoder, which skips characters outside the
 * alphabet such as line breaks. The encoders use the basic encoder, which adds padding and no line
 * breaks.
 */
package net.obmevia.utility;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of the WebStorage API: standard alphabet, with padding, no line breaks.
 */
public class Base64 {

    public static byte[] decodeFast(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static byte[] encodeToByte(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static String encodeToBase64String(String s) {
        try {
            // UTF-8 is always supported, so the checked exception can't occur here; it is rethrown
            // unchecked. Example: "ab" encodes to YWI=.
            return encodeToBase64String(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encodeToBase64String(String s, String charset) throws UnsupportedEncodingException {
        return encodeToString(s.getBytes(charset));
    }
}
