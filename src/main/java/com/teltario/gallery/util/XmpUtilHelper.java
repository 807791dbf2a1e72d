/*
 * Finds the XMP packet in a JPEG by walking its marker segments from the start of the stream, and
 * parses it with the Adobe XMP library. Both public entries open a stream and hand it to the
 * private walker, which closes it; every failure ends in a logged null.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads the XMP packet from a JPEG file's APP1 segment. */
public class XmpUtilHelper {
    private static final String TAG = "XmpUtilHelper";
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";

    public static XMPMeta extractXMPMeta(String filePath) {
        try {
            // A missing path raises FileNotFoundException, which is an IOException, so it also
            // yields null.
            return extractXMPMeta(new FileInputStream(filePath), filePath);
        } catch (IOException e) {
            Log.w(TAG, "extractXMPMeta " + filePath + ": " + e);
            return null;
        }
    }

    public static XMPMeta extractXMPMeta(Context context, Uri uri) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null, and a provider can refuse access with a
            // SecurityException.
            return stream == null ? null : extractXMPMeta(stream, String.valueOf(uri));
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "extractXMPMeta " + uri + ": " + e);
            return null;
        }
    }

    private static XMPMeta extractXMPMeta(InputStream stream, String filePath) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(stream);
            // The stream must begin with the start-of-image marker 0xFFD8.
            if (in.readUnsignedShort() != 0xFFD8) {
                return null;
            }
            while (true) {
                int marker = in.readUnsignedShort();
                // Stops at a byte pair that is not a marker, at start of scan or at end of image,
                // since APP1 segments come before the image data.
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                    return null;
                }
                // The length field counts its own two bytes: a stored 16 leaves 14 bytes of
                // payload.
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    return null;
                }
                byte[] data = new byte[length];
                // A stream that ends inside a segment throws EOFException here, which gives null.
                in.readFully(data);
                // Only an APP1 segment whose payload starts with the 29-byte namespace header
                // holds XMP; Exif APP1 segments fail the compare and the walk goes on. ISO-8859-1
                // maps each byte to one char, so string and byte lengths match, and the length
                // test leaves at least one packet byte.
                if (marker == 0xFFE1 && length > XMP_HEADER.length()
                        && new String(data, 0, XMP_HEADER.length(), StandardCharsets.ISO_8859_1).equals(XMP_HEADER)) {
                    int offset = XMP_HEADER.length();
                    byte[] packet = new byte[length - offset];
                    System.arraycopy(data, offset, packet, 0, packet.length);
                    return XMPMetaFactory.parseFromBuffer(packet);
                }
            }
        } catch (IOException | XMPException e) {
            Log.w(TAG, "extractXMPMeta " + filePath + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
        }
    }
}
