/*
 * Reads camera-written metadata from JPEG images. The EXIF model and maker note are read, the
 * first <imginfo> block of the maker note is parsed into a tag-to-text map, and flags such as wide
 * angle, undistort, timestamp and watermark, or a camera mode, are derived from that map; images
 * whose model does not contain Build.MODEL get all-false flags. A separate byte scan finds
 * top-level JPEG images concatenated in one file by tracking nested start and end markers, then
 * checks the bytes between neighbouring images for an <undistortion> tag to locate the appended
 * one. I/O and XML parse failures are logged or printed and turned into default results.
 */
package com.teltario.gallery.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.exif.ExifInterface;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

////////////////////////////////////////////////////////////////////////////////
// Tools to get information (e.g. timestamp, watermark, undistort) from wide camera image
public class CameraImageInfoUtils {

    /**
     * Every flag defaults to false, which is also what each failure or model-mismatch path
     * returns.
     */
    public static class ImageInformation {
        public boolean isWideAngle = false;
        public boolean isUndistort = false;
        public boolean hasTimestamp = false;
        public boolean hasWatermark = false;
    }

    /**
     * Sets the value of every undistort tag in the given xml string to 1.
     */
    public static String setUndistortValue(String xmlString) {
        if (xmlString == null) return null;

        // The reluctant group stops at the first closing tag, so each tag pair is replaced
        // separately; an empty <undistort></undistort> is not matched, since .+ needs at least one
        // character.
        Pattern pattern = Pattern.compile("<undistort>(.+?)</undistort>");
        Matcher matcher = pattern.matcher(xmlString);
        if (matcher.find()) {
            Log.v("CameraImageInfoUtils", "Undistort tag not exists");
            return matcher.replaceAll("<undistort>" + "1" + "</undistort>");
        } else {
            Log.w("CameraImageInfoUtils", "Undistort tag not exists, unexpected situation");
            return xmlString;
        }
    }

    public static ImageInformation parseImageInformationFromFile(ContentResolver cr, Uri uri) {
        InputStream is = null;
        try {
            is = cr.openInputStream(uri);
            if (is == null) return new ImageInformation();

            ExifInterface ei = new ExifInterface();
            ei.readExif(is);

            String model = ei.getTagStringValue(ExifInterface.TAG_MODEL);
            String makerNote = ei.getTagStringValue(ExifInterface.TAG_MAKER_NOTE);
            // Either tag may be null: a null model gives the default result and a null maker note
            // an empty map, so all flags stay false.
            return parseImageInformation(model, makerNote);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(is);
        }
        return new ImageInformation();
    }

    public static ImageInformation parseImageInformation(String model, String makerNote) {
        if (model == null || !model.contains(Build.MODEL)) {
            Log.d("CameraImageInfoUtils", "Not of the same model in current device: " + model);
            return new ImageInformation();
        }

        Map<String, String> info = parseMakerNote(makerNote);

        String type = info.get("type");
        String watermark = info.get("watermark");
        String timestamp = info.get("timestamp");
        String undistort = info.get("undistort");

        ImageInformation imageInformation = new ImageInformation();
        // Each flag needs the exact text, "wide" for type and "1" for the others, so values such
        // as "true" or "01" give false.
        imageInformation.isWideAngle = !TextUtils.isEmpty(type) && type.equals("wide");
        imageInformation.isUndistort = !TextUtils.isEmpty(undistort) && undistort.equals("1");
        imageInformation.hasTimestamp = !TextUtils.isEmpty(timestamp) && timestamp.equals("1");
        imageInformation.hasWatermark = !TextUtils.isEmpty(watermark) && watermark.equals("1");
        return imageInformation;
    }

    public static int getCameraMode(String makerNote) {
        Map<String, String> info = parseMakerNote(makerNote);
        String mode = info.get("mode");
        int cameraMode = 0;
        // Only "night" maps to 1; any other or missing mode, including a null maker note, gives 0.
        if ("night".equals(mode)) {
            cameraMode = 1;
        }
        return cameraMode;
    }

    public static Map<String, String> parseMakerNote(String makerNote) {
        Map<String, String> imageInformations = new HashMap<>();

        if (makerNote == null) return imageInformations;

        // Only the first <imginfo> block is used, and by default . does not match line breaks, so
        // a block spanning lines is not found and the map stays empty.
        Pattern pattern = Pattern.compile("<imginfo>(.+?)</imginfo>");
        Matcher matcher = pattern.matcher(makerNote);
        if (matcher.find()) {
            String infoString = matcher.group(1);
            imageInformations = parseXmlString(infoString);
        }

        return imageInformations;
    }

    private static Map<String, String> parseXmlString(String xmlString) {
        Map<String, String> imageInformations = new HashMap<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xmlString));
            int eventType = xmlPullParser.getEventType();
            // Each start tag is paired with the event after it; the pair is stored only if that
            // event is non-empty text, and a repeated tag name overwrites the earlier value.
            // Example: "<type>wide</type>" gives {type=wide}.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT)  {
                } else if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xmlPullParser.getName();
                    String value = getTextFromXmlParser(xmlPullParser);
                    if (!TextUtils.isEmpty(tagName) && !TextUtils.isEmpty(value)) {
                        imageInformations.put(tagName, value);
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return imageInformations;
    }

    private static String getTextFromXmlParser(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String result = null;
        // Consumes one event, so the caller's next() resumes after the text or after whatever
        // followed the start tag.
        if (xmlPullParser.next() == XmlPullParser.TEXT) {
            result = xmlPullParser.getText();
        }
        return result;
    }




    /**
     * Read last affix jpeg pos from appended undistort jpeg file and return it.
     * @param cr the ContentResolver of current context
     * @param uri the Uri of jpeg file
     * @return (-1, -1) if failed, otherwise a pair with first element as start position
     * and second element as end position
     */
    public static Pair<Integer, Integer> readAppendedUndistortJpeg(ContentResolver cr, Uri uri) {
        InputStream is = null;
        try {
            is = cr.openInputStream(uri);
            // A null stream from the resolver gives (-1, -1) in the scan; finally closes the
            // stream after the scan returns.
            return readAppendedUndistortJpeg(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(is);
        }
        return new Pair<>(-1, -1);
    }

    public static Pair<Integer, Integer> readAppendedUndistortJpeg(String path) {
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            return readAppendedUndistortJpeg(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(is);
        }

        return new Pair<>(-1, -1);
    }

    private static Pair<Integer, Integer> readAppendedUndistortJpeg(InputStream is) {
        if (is == null) return new Pair<>(-1, -1);

        InputStream bis = null;
        int appendSegStart = -1;
        int appendSegEnd = -1;
        try {
            Stack<Integer> segmentStartStack = new Stack<>();
            List<Pair<Integer, Integer>> jpegSegmentPos = new ArrayList<>();

            int byteCount = 0;
            bis = new BufferedInputStream(is);
            // Marks the start so the second pass can rewind; the read limit is the available()
            // estimate plus one.
            bis.mark(bis.available() + 1);
            // The data must begin with the start marker FF D8, else (-1, -1).
            if (bis.read() != 0xFF || bis.read() != 0xD8) {
                return new Pair<>(-1, -1);
            }
            // byteCount is the number of bytes read so far; offset 0 is the first image's start.
            segmentStartStack.push(0);
            byteCount += 2;

            int data;
            while ((data = bis.read()) != -1) {
                byteCount++;
                if (data == 0xFF) {
                    // Fill 0xFF bytes are skipped; afterwards the marker's second byte sits at
                    // offset byteCount - 1, so an 0xD8 pushes byteCount - 2, the offset of its
                    // 0xFF.
                    while ((data = bis.read()) == 0xFF) {
                        byteCount++;
                    }
                    byteCount++;

                    if (data == -1) return new Pair<>(-1, -1);
                    if (data == 0xD8) {
                        segmentStartStack.push(byteCount - 2);
                    }
                    if (data == 0xD9) {
                        // An end marker pops its start; only when the stack becomes empty, i.e. a
                        // top-level image closes, is its inclusive range stored, so nested pairs
                        // are not recorded. Example: a 1000-byte image at the file start gives (0,
                        // 999).
                        int startByte = segmentStartStack.pop();
                        int endByte = byteCount - 1;
                        if (segmentStartStack.empty()) {
                            jpegSegmentPos.add(new Pair<>(startByte, endByte));
                        }
                    }
                }
            }

            // At least two top-level images are needed: the main one plus an appended one.
            if (jpegSegmentPos.size() <= 1) {
                Log.w("CameraImageInfoUtils", "Appended JPEG contains only " + jpegSegmentPos.size() + " segment");
                return new Pair<>(-1, -1);
            }

            bis.reset();
            // Append seg must follow main seg, and have TAGs (e.g. undistortion)
            for (int i = 1; i < jpegSegmentPos.size(); i++) {
                // The stream sits at the previous image's start, so skipping its length lands just
                // past its end and the gap before the current image is read as the tag. Example:
                // images (0, 999) and (1100, 1999) skip 1000 bytes, read 100 tag bytes and end at
                // 1100.
                Pair<Integer, Integer> lastSeg = jpegSegmentPos.get(i-1);
                Pair<Integer, Integer> currentSeg = jpegSegmentPos.get(i);

                long skip = lastSeg.second - lastSeg.first + 1;
                // A short skip or read stops the loop, keeping any match found so far.
                if (bis.skip(skip) != skip) break;
                int tagLength = currentSeg.first - lastSeg.second - 1;
                if (tagLength != 0) {
                    byte tag[] = new byte[tagLength];
                    if (bis.read(tag, 0, tag.length) != tagLength) break;
                    // Decoded with the platform default charset; a later tagged image replaces an
                    // earlier match, so the last one wins.
                    String strTag = new String(tag);
                    if (strTag.contains("<undistortion>")) {
                        appendSegStart = currentSeg.first;
                        appendSegEnd = currentSeg.second;
                    }
                }
            }
            Log.d("CameraImageInfoUtils", "Append seg: " + appendSegStart + ", " + appendSegEnd);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(bis);
        }

        return new Pair<>(appendSegStart, appendSegEnd);
    }
}
