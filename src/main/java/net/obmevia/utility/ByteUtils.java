package net.obmevia.utility;

/**
 * Bytes as text.
 */
public class ByteUtils {

    /** Two lower-case hex digits a byte, e.g. a SHA-512 sum as 128 characters. */
    public static String getHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
