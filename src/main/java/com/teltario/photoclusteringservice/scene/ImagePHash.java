/*
 * culcPHash turns a bitmap into the hash string and distance compares two such strings; applyDCT
 * supplies the frequency terms, scaled by the per-index factors built in the constructor.
 */
package com.teltario.photoclusteringservice.scene;

import android.graphics.Bitmap;

/**
 * Perceptual hash of an image: the bitmap is shrunk to 32x32 grey, its 8x8 lowest DCT
 * frequencies are compared with their mean, giving a 64-character string of 0 and 1. The
 * distance of two hashes is the number of places where they differ.
 */
public class ImagePHash {
    private static final int SIZE = 32;
    private static final int SMALL_SIZE = 8;

    /**
     * DCT normalisation: 1/√2 for frequency 0 and 1 for the others.
     */
    private final double[] mCoefficients = new double[SIZE];

    public ImagePHash() {
        for (int i = 1; i < SIZE; i++) {
            mCoefficients[i] = 1;
        }
        mCoefficients[0] = 1 / Math.sqrt(2.0);
    }

    public int distance(String hash1, String hash2) {
        if (hash1 == null || hash2 == null || hash1.length() != hash2.length()) {
            // Hashes of unequal length or null are treated as infinitely far apart.
            return Integer.MAX_VALUE;
        }
        int counter = 0;
        for (int k = 0; k < hash1.length(); k++) {
            if (hash1.charAt(k) != hash2.charAt(k)) {
                counter++;
            }
        }
        return counter;
    }

    public String culcPHash(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true);
        double[][] vals = new double[SIZE][SIZE];
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                int pixel = small.getPixel(x, y);
                // Luma weights of red, green and blue; vals is indexed by column, then row.
                vals[x][y] = ((pixel >> 16) & 0xff) * 0.299 + ((pixel >> 8) & 0xff) * 0.587 + (pixel & 0xff) * 0.114;
            }
        }
        double[][] dct = applyDCT(vals);

        double total = 0;
        for (int x = 0; x < SMALL_SIZE; x++) {
            for (int y = 0; y < SMALL_SIZE; y++) {
                total += dct[x][y];
            }
        }
        // The DC term dct[0][0], the overall brightness, is left out of the mean: 64 terms minus
        // one, divided by 63; it still gets a bit.
        total -= dct[0][0];
        double avg = total / (double) ((SMALL_SIZE * SMALL_SIZE) - 1);

        StringBuilder hash = new StringBuilder();
        for (int x = 0; x < SMALL_SIZE; x++) {
            for (int y = 0; y < SMALL_SIZE; y++) {
                hash.append(dct[x][y] > avg ? "1" : "0");
            }
        }
        return hash.toString();
    }

    private double[][] applyDCT(double[][] f) {
        double[][] result = new double[SIZE][SIZE];
        // Only the 8x8 low frequencies of the 32x32 result are filled, the rest stay 0, since
        // culcPHash reads no more.
        for (int u = 0; u < SMALL_SIZE; u++) {
            for (int v = 0; v < SMALL_SIZE; v++) {
                double sum = 0.0;
                for (int i = 0; i < SIZE; i++) {
                    for (int j = 0; j < SIZE; j++) {
                        sum += Math.cos(((2 * i + 1) / (2.0 * SIZE)) * u * Math.PI)
                                * Math.cos(((2 * j + 1) / (2.0 * SIZE)) * v * Math.PI) * (f[i][j]);
                    }
                }
                // A constant scale like 1/4 does not change which coefficients exceed the mean,
                // only the values.
                sum *= ((mCoefficients[u] * mCoefficients[v]) / 4.0);
                result[u][v] = sum;
            }
        }
        return result;
    }
}
