/*
 * Converts 16-bit PCM samples between a short and a pair of bytes in either byte order, and
 * averages two encoded samples into one.
 */
package com.teltario.microfilm.encode.Resample;

public class ResampleUtils {
    public static boolean isBigEnding = false;

    public static byte[] GetBytes(short data, boolean isBigEnding) {
        byte[] bytes = new byte[2];
        if (isBigEnding) {
            bytes[1] = (byte) (data & 0xff);
            bytes[0] = (byte) ((data >> 8) & 0xff);
        } else {
            bytes[0] = (byte) (data & 0xff);
            bytes[1] = (byte) ((data >> 8) & 0xff);
        }
        return bytes;
    }

    public static byte[] AverageShortByteArray(byte data1, byte data2, byte data3, byte data4, boolean isBigEnding){
        short shortData1 = GetShort(data1, data2, isBigEnding);
        short shortData2 = GetShort(data3, data4, isBigEnding);
        // Each sample is halved before adding so the sum stays in short range: 30001 and 30001
        // give 15000 + 15000 = 30000, where adding first would overflow; halving truncates toward
        // zero.
        return GetBytes((short)(shortData1 / 2 + shortData2 / 2), isBigEnding);
    }

    public static short GetShort(byte data1, byte data2, boolean isBigEnding) {
        short num = 0;
        // The 0xff mask stops sign extension from setting the high bits. In big-endian order data1
        // is the high byte; in little-endian order it is the low byte.
        short num2 = (short) ((short) (data1 & 0xff) | num);
        if (isBigEnding) {
            num2 = (short) (num2 << 8);
            num2 = (short) (num2 | (data2 & 0xff));
        } else {
            num2 = (short) (num2 | (((short) (data2 & 0xff)) << 8));
        }
        return num2;
    }
}
