/*
 * Builds JPEGs with and without a GPano XMP packet, plus a file that is not an image, registers
 * them in the media store and runs PanoramaScanner twice. The first run must give every photo a
 * row and mark two as panoramas, told apart by cropped width against full width. The second run
 * comes after one photo's media-store row is deleted, and must drop that photo's row. jpeg and
 * gpano make the files; PanoramaProviderHelper reads the rows back.
 */
package com.teltario.gallery.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.gallery.provider.PanoramaProviderHelper;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The panorama scan sorts every photo of the media store into the panorama_360 table by its GPano
 * XMP (a photo it can't read is no panorama) and drops the rows of photos that are gone.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = DataTestApp.class)
public class PanoramaScannerTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** A JPEG whose APP1 segment holds the GPano sizes, or a plain JPEG when xmp is null. */
    public static File jpeg(File dir, String name, String xmp) throws Exception {
        // The bitmap is compressed to memory first, so its bytes can be split around the inserted
        // segment.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, plain);
        byte[] image = plain.toByteArray();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The first two bytes are the JPEG start-of-image marker, and APP1 has to follow it
            // for readers to find the XMP.
            out.write(image, 0, 2);
            if (xmp != null) {
                // An XMP APP1 payload starts with the namespace identifier and a NUL byte, then
                // the packet text.
                byte[] packet = ("http://ns.adobe.com/xap/1.0/\0" + xmp).getBytes(StandardCharsets.UTF_8);
                // The header is FF E1 and a two-byte big-endian length that counts itself, hence
                // packet.length + 2: a 600-byte packet gives 602, written as 0x02 then 0x5A. Each
                // byte cast keeps only the low eight bits, so the length must stay under 65536.
                out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((packet.length + 2) >> 8), (byte) (packet.length + 2)});
                out.write(packet);
            }
            // The rest of the compressed image follows unchanged, so a null xmp gives back the
            // plain JPEG.
            out.write(image, 2, image.length - 2);
        }
        return file;
    }

    /**
     * Both heights are fixed at 16, the image's own height; only the widths vary, so the expected
     * panorama kind turns on fullWidth against croppedWidth.
     */
    public static String gpano(int fullWidth, int croppedWidth) {
        return "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:FullPanoWidthPixels=\"" + fullWidth + "\" GPano:FullPanoHeightPixels=\"16\""
                + " GPano:CroppedAreaImageWidthPixels=\"" + croppedWidth + "\" GPano:CroppedAreaImageHeightPixels=\"16\"/>"
                + "</rdf:RDF></x:xmpmeta>";
    }

    @Test
    public void photosAreSortedByTheirPanoramaMetadata() throws Exception {
        DataTestApp app = (DataTestApp) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        File trip = mFolder.newFolder("Trip");
        // Full width equals cropped width (32 and 32) and is expected as PANORAMA_360_180; strip's
        // 64 against 32 is expected as PANORAMA.
        File sphere = jpeg(trip, "sphere.jpg", gpano(32, 32));
        jpeg(trip, "strip.jpg", gpano(64, 32));
        jpeg(trip, "plain.jpg", null);
        // Text bytes under a .jpg name: the scanner can't read it, so it must still get a row but
        // count as no panorama.
        try (FileOutputStream out = new FileOutputStream(new File(trip, "broken.jpg"))) {
            out.write("not a picture".getBytes(StandardCharsets.UTF_8));
        }
        Host.prepareMediaStore(trip.getPath());

        // run is called directly on the test thread; the queries below read the table after it
        // returns.
        new PanoramaScanner(app).run(ThreadPool.JOB_CONTEXT_STUB);

        try (Cursor c = PanoramaProviderHelper.query(resolver, null, null, "title")) {
            // All four files have rows, plain and broken included; queryPanorama then narrows to
            // the two panoramas.
            assertEquals(4, c.getCount());
        }
        try (Cursor c = PanoramaProviderHelper.queryPanorama(resolver, "title")) {
            assertEquals(2, c.getCount());
            // Ordering by title puts sphere before strip, which fixes which row carries which
            // type.
            c.moveToFirst();
            assertEquals("sphere", c.getString(c.getColumnIndex("title")));
            assertEquals(PanoramaUtils.PANORAMA_TYPE.PANORAMA_360_180.ordinal(), c.getInt(c.getColumnIndex("_panorama_type")));
            c.moveToNext();
            assertEquals(PanoramaUtils.PANORAMA_TYPE.PANORAMA.ordinal(), c.getInt(c.getColumnIndex("_panorama_type")));
        }

        // A photo gone from the media store leaves the table at the next scan.
        resolver.delete(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
                new String[] {sphere.getPath()});
        // A new scanner runs the second pass; only the photo whose media-store row was deleted
        // leaves, so strip remains.
        new PanoramaScanner(app).run(ThreadPool.JOB_CONTEXT_STUB);
        try (Cursor c = PanoramaProviderHelper.queryPanorama(resolver, "title")) {
            assertEquals(1, c.getCount());
        }
    }
}
