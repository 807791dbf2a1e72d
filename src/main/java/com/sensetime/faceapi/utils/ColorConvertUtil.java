package com.sensetime.faceapi.utils;

import android.graphics.Bitmap;

/**
 * Fills a byte buffer with the pixels of a bitmap in BGR order. A buffer of width*height*3 bytes
 * gets BGR888, one of width*height*4 bytes gets BGRA8888. Returns the bytes per pixel of that
 * layout, 3 or 4 (0 for a null bitmap or buffer).
 */
public class ColorConvertUtil {

    public static int getBGRFromBitmap(Bitmap bitmap, byte[] buffer) {
        if (bitmap == null || buffer == null) {
            return 0;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int count = width * height;
        int bytesPerPixel = buffer.length >= count * 4 ? 4 : 3;
        if (buffer.length < count * bytesPerPixel) {
            return bytesPerPixel;
        }
        int[] pixels = new int[count];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < count; i++) {
            int color = pixels[i];
            int offset = i * bytesPerPixel;
            buffer[offset] = (byte) (color & 0xff);
            buffer[offset + 1] = (byte) ((color >> 8) & 0xff);
            buffer[offset + 2] = (byte) ((color >> 16) & 0xff);
            if (bytesPerPixel == 4) {
                buffer[offset + 3] = (byte) ((color >> 24) & 0xff);
            }
        }
        return bytesPerPixel;
    }
}
