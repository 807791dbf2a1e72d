/*
 * Classifies a media file as a still or video panorama by reading its embedded metadata. JPEG
 * files are judged by GPano properties in their XMP packet, and MP4 files by a projection tag in a
 * uuid box of their first track. Each check gates on the file extension first, so calling both
 * checks for one path costs only one real parse. Every failure to read or parse a file yields
 * PANORAMA_TYPE.NONE rather than an exception.
 */
package com.teltario.gallery.util;

import android.util.Log;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.util.Path;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanoramaUtils2 {
    /**
     * Namespace URI for the GPano properties, registered below under the "GPano" prefix.
     */
    private static final String PANOAROMA_XMP_NS = "http://ns.google.com/photos/1.0/panorama/";

    static {
        // Registration runs once at class load so the "GPano:" prefixed property paths used in
        // getPhotoPanoramaType resolve against this URI; a failure is only printed, and the class
        // still loads.
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(PANOAROMA_XMP_NS, "GPano");
        } catch (XMPException e) {
            e.printStackTrace();
        }
    }
    public static boolean isPanorama360Supported() {
        return !EPhotoUtils.isLowMemoryDevice();
    }

    /**
     * True if either the XMP check or the MP4 check recognizes the file; a path that fails one
     * extension check returns NONE from that check without opening the file.
     */
    public static boolean isPanoramaMedia(String filePath){
        return getPhotoPanoramaType(filePath) != PANORAMA_TYPE.NONE ||
               getVideoPanoramaType(filePath) != PANORAMA_TYPE.NONE;
    }

    private static final String TAG = "PanoramaUtils2";
    /**
     * Classification result; toString returns the short code given to each constant rather than
     * the constant's name.
     */
    public enum PANORAMA_TYPE{
        UNDEFINED(""),
        NONE("PANON"),
        PANORAMA("PANOP"),
        PANORAMA_360_180("PANOW"),
        PANORAMA_VIDEO("PANOV");

        private String mTypeName;

        private PANORAMA_TYPE(String typeName) {
            mTypeName = typeName;
        }

        @Override
        public String toString() {
            return mTypeName;
        }
    }

    /**
     * The extension test is case-insensitive, so "IMG.JPG" is accepted.
     */
    public static PANORAMA_TYPE getPhotoPanoramaType(String filePath) {
        if (!(filePath.toLowerCase().endsWith("jpg") || filePath.toLowerCase().endsWith("jpeg"))) {
            Log.d(TAG, "XMP parse: only support JPEG file: " + filePath);
            return PANORAMA_TYPE.NONE;
        }

        XMPMeta xmpMeta = XmpUtilHelper.extractXMPMeta(filePath);

        try {
            // A missing or unreadable XMP packet counts as not a panorama.
            if (xmpMeta == null) { return PANORAMA_TYPE.NONE;}
            // All four size properties must be present; if any one is absent the file is treated
            // as an ordinary photo.
            if (xmpMeta.doesPropertyExist(PANOAROMA_XMP_NS, "GPano:FullPanoWidthPixels") && xmpMeta.doesPropertyExist(PANOAROMA_XMP_NS, "GPano:FullPanoHeightPixels") &&
              xmpMeta.doesPropertyExist(PANOAROMA_XMP_NS, "GPano:CroppedAreaImageWidthPixels") && xmpMeta.doesPropertyExist(PANOAROMA_XMP_NS, "GPano:CroppedAreaImageHeightPixels")){
                int fullPanoWidth = (xmpMeta.getPropertyInteger(PANOAROMA_XMP_NS, "GPano:FullPanoWidthPixels")).intValue();
                int fullPanoHeight = (xmpMeta.getPropertyInteger(PANOAROMA_XMP_NS, "GPano:FullPanoHeightPixels")).intValue();
                int croppedAreaWidth = (xmpMeta.getPropertyInteger(PANOAROMA_XMP_NS, "GPano:CroppedAreaImageWidthPixels")).intValue();
                int croppedAreaHeight = (xmpMeta.getPropertyInteger(PANOAROMA_XMP_NS, "GPano:CroppedAreaImageHeightPixels")).intValue();
                // A cropped area equal to the full panorama means the image covers the whole
                // sphere, e.g. full 8000x4000 with cropped 8000x4000 gives PANORAMA_360_180, while
                // cropped 8000x2000 gives PANORAMA.
                if (fullPanoWidth == croppedAreaWidth && fullPanoHeight == croppedAreaHeight) {
                    return PANORAMA_TYPE.PANORAMA_360_180;
                }else{
                    return PANORAMA_TYPE.PANORAMA;
                }
            }else{
                return PANORAMA_TYPE.NONE;
            }
        } catch (XMPException e) {
            Log.d(TAG, "XMPException: " + e);
            return PANORAMA_TYPE.NONE;
        }
    }

    /**
     * Only files ending in "mp4", in any case, are opened; the result is PANORAMA_VIDEO only when
     * the projection tag reads exactly "equirectangular".
     */
    public static PANORAMA_TYPE getVideoPanoramaType(String filePath) {
        if (!filePath.toLowerCase().endsWith("mp4")) {
            Log.d(TAG, "Mp4parser: only support mp4 file: " + filePath);
            return PANORAMA_TYPE.NONE;
        }
        String xml = extractVideoMeta(filePath);
        if (xml == null) { return PANORAMA_TYPE.NONE; }
        String projectionType = getVideoProperty(xml, "GSpherical:ProjectionType");
        if (projectionType == null) { return PANORAMA_TYPE.NONE; }
        if (projectionType.equals("equirectangular")){
            return PANORAMA_TYPE.PANORAMA_VIDEO;
        }else {
            return PANORAMA_TYPE.NONE;
        }
    }

    /**
     * Returns the text between the first matching open and close tag, or null. For example, with
     * the tag "GSpherical:ProjectionType", the fragment
     * "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>" yields
     * "equirectangular". The tag is placed in the regex without escaping, the lazy group stops at
     * the first closing tag, and "." does not match line breaks, so a value split across lines is
     * not found.
     */
    public static String getVideoProperty(String xml, String tag) {
        // A plain substring test avoids compiling a pattern when the tag is absent.
        if (!xml.contains(tag)) { return null; }
        String key = "<" + tag + ">(.+?)</" + tag + ">";
        Log.d(TAG, "Matching Pattern: "+key);
        Pattern pattern = Pattern.compile(key);
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()){
            return matcher.group(1);
        }else {
            return null;
        }
    }

    /**
     * Extracts the contents of a user box from a file, without modifying the file.
     * Finishes by closing the file.
     * @param filename The path of the file
     * @return The contents of the user box
     */
    public static String extractVideoMeta(String filename) {
        IsoFile isof = null;
        try {
            // Parsing can throw anything from an I/O error to a runtime error on a malformed file;
            // every path returns null, and the finally block closes the file even after the early
            // returns.
            isof = new IsoFile(filename);
            MovieBox moov = isof.getMovieBox();
            Box track = null;
            Box sphericalTag = null;
            if(moov != null) {
                // Only the trak box that Path.getPath returns is inspected, and within it only the
                // uuid box it returns, so metadata held in another track is not seen.
                track = Path.getPath(moov, "trak");
            } else {
                return null;
            }
            if (track != null) {
                sphericalTag = Path.getPath(track, "uuid");
            } else {
                return null;
            }
            // A uuid box that is not a UserBox carries no readable payload here, so it is treated
            // as absent.
            if  (sphericalTag != null &&  (sphericalTag instanceof UserBox)) {
                UserBox ubox = (UserBox) sphericalTag;
                // The box payload is decoded as UTF-8 XML for getVideoProperty to search.
                return new String(ubox.getData(), "UTF-8");
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            return null;
        } finally {
            com.teltario.gallery.common.Utils.closeSilently(isof);
        }
    }
}
