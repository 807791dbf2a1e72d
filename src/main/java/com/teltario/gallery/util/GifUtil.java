package com.teltario.gallery.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a GIF file's blocks to tell an animation (more than one image) from a still picture.
 */
public class GifUtil {
    private static final String TAG = "GifUtil";

    /** False for a file that isn't a GIF, can't be read, or holds one image. */
    public static boolean isAnimatedGif(String path) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            byte[] header = new byte[13];
            if (in.read(header) != 13 || header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
                return false;
            }
            // a global colour table follows the screen descriptor when its flag is set
            if ((header[10] & 0x80) != 0) {
                skip(in, 3 * (1 << ((header[10] & 0x07) + 1)));
            }
            int images = 0;
            int block;
            while ((block = in.read()) != -1 && block != 0x3B) {
                if (block == 0x2C) {
                    if (++images > 1) return true;
                    byte[] descriptor = new byte[9];
                    if (in.read(descriptor) != 9) return false;
                    if ((descriptor[8] & 0x80) != 0) {
                        skip(in, 3 * (1 << ((descriptor[8] & 0x07) + 1)));
                    }
                    in.read(); // LZW minimum code size
                    skipSubBlocks(in);
                } else if (block == 0x21) {
                    in.read(); // extension label
                    skipSubBlocks(in);
                } else {
                    return false;
                }
            }
            return false;
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + path, e);
            return false;
        } finally {
            com.teltario.gallery.common.Utils.closeSilently(in);
        }
    }

    private static void skipSubBlocks(InputStream in) throws IOException {
        int size;
        while ((size = in.read()) > 0) {
            skip(in, size);
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() == -1) return;
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
