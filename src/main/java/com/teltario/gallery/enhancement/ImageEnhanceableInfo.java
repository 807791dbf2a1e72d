/*
 * Holds a photo's enhanceable state as bit flags, plus auto-exposure and wide-angle data, and
 * reduces those flags to a single priority bit and filter type. Bits the user already acted on are
 * masked out before any priority decision. Static helpers decide which local images skip the
 * check, and build the SQL selection and ordering that pick the one highest-priority candidate
 * row.
 */
package com.teltario.gallery.enhancement;

import android.util.Pair;

import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.imagesurvey.ImageSurveyNewRequestUtils;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.ImageDiagramInfo;
import com.teltario.gallery.util.PanoramaUtils;

public class ImageEnhanceableInfo {

    private int mEditEnhanceType;
    /**
     * The four-argument constructor leaves this at 0, so no bits count as acted on.
     */
    private int mEditEnhanceActedType = 0;
    private ImageDiagramInfo mAutoExposureImageDiagram;
    private double mAutoExposureImageFaceDarkRatio;
    private Pair<Integer,Integer> mAppendedWideAnglePosition;

    private static final ImageDiagramInfo NONE_IMAGE_DIAGRAM =
            new ImageDiagramInfo(-1.0,
                    -1.0,
                    -1.0, -1, -1, -1);
    private static final Pair<Integer,Integer> NONE_APPENDED_SEGMENT = new Pair<>(-1, -1);
    /**
     * Stands for items with no enhanceable data: no bits are set and every numeric field is -1.
     */
    public static final ImageEnhanceableInfo NONE = new ImageEnhanceableInfo(0, NONE_IMAGE_DIAGRAM,
            -1.0, NONE_APPENDED_SEGMENT);

    public ImageEnhanceableInfo(int editEnhanceType, ImageDiagramInfo autoExposureImageDiagram,
                                double autoExposureImageFaceDarkRatio, Pair<Integer,Integer> appendedWideAnglePosition) {
        mEditEnhanceType = editEnhanceType;
        mAutoExposureImageDiagram = autoExposureImageDiagram;
        mAutoExposureImageFaceDarkRatio = autoExposureImageFaceDarkRatio;
        mAppendedWideAnglePosition = appendedWideAnglePosition;
    }

    public ImageEnhanceableInfo(int editEnhanceType, int editEnhanceActedType,
                                ImageDiagramInfo autoExposureImageDiagram,
                                double autoExposureImageFaceDarkRatio, Pair<Integer,Integer> appendedWideAnglePosition) {
        mEditEnhanceType = editEnhanceType;
        mEditEnhanceActedType = editEnhanceActedType;
        mAutoExposureImageDiagram = autoExposureImageDiagram;
        mAutoExposureImageFaceDarkRatio = autoExposureImageFaceDarkRatio;
        mAppendedWideAnglePosition = appendedWideAnglePosition;
    }

    public int getEditEnhanceType() {
        // Drops the bits the user already acted on; type 72 with acted 8 gives 64.
        return mEditEnhanceType & ~mEditEnhanceActedType;
    }

    public ImageDiagramInfo getAutoExposureImageDiagram() {
        return mAutoExposureImageDiagram;
    }

    public double getAutoExposureImageFaceDarkRatio() {
        return mAutoExposureImageFaceDarkRatio;
    }

    public Pair<Integer,Integer> getAppendedWideAnglePosition() {
        return mAppendedWideAnglePosition;
    }

    /**
     * Changes this instance and returns it for chaining.
     */
    public ImageEnhanceableInfo addEditEnhanceType(int editEnhanceType) {
        mEditEnhanceType |= editEnhanceType;
        return this;
    }

    public int getPriorityEnhanceableBit() {
        // only the brightness (8) and ISO (64) bits are considered
        int enhanceable = getEditEnhanceType() & (8|64);
        // Brightness bit 8 takes precedence over 64: 72 yields 8, and 64 alone yields 64.
        if ((enhanceable&8) > 0) {
            return 8;
        } else if ((enhanceable&64) > 0) {
            return 64;
        } else if ((enhanceable&16) > 0) {
            return 16;
        } else if ((enhanceable&32) > 0) {
            return 32;
        } else {
            return 0;
        }
    }

    public byte getPriorityFilterRepresentationType() {
        int enhanceable = getPriorityEnhanceableBit();
        // Bit 8 maps to type 13, and bits 16 or 32 map to 12; every other value, including 64,
        // gives 0.
        switch (enhanceable) {
            case 8:
                return 13;
            case 16:
            case 32:
                return 12;
        }
        return 0;
    }

    public static boolean skipImageEnhanceableCheck(LocalImage localImage) {
        // The check is skipped in any of these cases. The path is null, which is tested first so
        // the later matches are never reached with null. The path ends in a separator and one or
        // two digits before the extension (photo-12.jpg matches, photo_123.jpg does not). The file
        // sits in a P_ folder under DCIM/Camera. The image is a screenshot, panorama, WCG, GIF or
        // raw JPEG/DNG, or it lacks supported-operation bit 0x200.
        return  (localImage.getFilePath() == null ||
                localImage.getFilePath().matches("^.+[_~-]\\d{1,2}\\..+$") ||
                localImage.getFilePath().matches(".*DCIM/Camera/P_.*/P_.*") ||
                EPhotoUtils.isScreenShotPattern(localImage.getFilePath()) ||
                PanoramaUtils.isPanoramaType(localImage.getPanoramaType().ordinal()) ||
                localImage.isWCG() ||
                localImage.isGIF() ||
                (ImageSurveyNewRequestUtils.isRawJpegDng(localImage.getFilePath(), localImage.getMimeType())) ||
                (localImage.getSupportedOperations() & 0x200) == 0);
    }

    public static String getPrioritySqlSortClause() {
        StringBuilder sb = new StringBuilder();
        // The ordering ends in LIMIT 1, so one row is returned: rows with bit 8 come first, then
        // higher face dark ratio, then lower brightness ratio.
        sb.append("_image_type & 8 DESC, ");
        sb.append("_exposure_image_histogram_face_dark_ratio DESC, ");
        sb.append("_exposure_image_histogram_brightness_ratio ASC LIMIT 1");
        return sb.toString();
    }

    public static Pair<String, String[]> getPrioritySelectionPairs() {
        StringBuilder sb = new StringBuilder();
        sb.append("_user_action = ? AND ");
        sb.append("_image_type & ? = 0 AND ");
        sb.append("(_image_type & ~_user_acted_image_type"
                        + " & ? & ~" + "?)" + " > 0");
        // The arguments are bound in order: user action -1, bit 2 clear, and some un-acted bit
        // within 72 that is not 64. For type 9 with acted 0, 9 & 72 = 8 and 8 & ~64 = 8, so the
        // row matches.
        String[] selectionArgs = {
                String.valueOf(-1),
                String.valueOf(2),
                String.valueOf(64|8),
                String.valueOf(64)};
        return new Pair<>(sb.toString(), selectionArgs);
    }

}
