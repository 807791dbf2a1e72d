/*
 * Builds SQL fragments for media queries that hide DNG raw images unless the raw-display setting
 * is on, and pairs each JPEG with a DNG that shares its path minus extension. The where and count
 * clauses read the setting on every call, so they follow it without caching. The icon-type methods
 * use the file pairing to pick an integer code, and getFinalRawIconType keeps only the code that
 * fits the current mode.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.settings.SettingUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class DngUtil {
    static public String getWhereClause(Context context) {
        return getWhereClause(context, null);
    }

    /**
     * With raw files hidden, a clause of "bucket_id = 5" becomes "mime_type != 'image/x-adobe-dng'
     * AND (bucket_id = 5)", and null becomes the mime filter alone. With raw display on, the input
     * comes back unchanged, null included.
     */
    static public String getWhereClause(Context context, String clause) {
        if (!SettingUtils.isRawFileDisplay(context)) {
            // filter out raw files
            clause = "mime_type != 'image/x-adobe-dng'"
                + (clause == null ? "" : " AND (" + clause + ")");
        }
        return clause;
    }

    /**
     * Gives the per-group count column: all rows when raw files are shown, otherwise a sum that
     * adds 1 only for rows whose mime type is not DNG, so hidden raws drop out of each group's
     * count.
     */
    static public String getCountClauseByGroup(Context context) {
        if (SettingUtils.isRawFileDisplay(context)) {
            return "count(1) as group_count";
        } else {
            return String.format("sum(case when %s != '%s' then 1 else 0 end) as group_count",
                    "mime_type", "image/x-adobe-dng");
        }
    }

    static public String getBurstWhereClause(Context context, String clause) {
        clause = getWhereClause(context, clause);
        // A null clause becomes the always-true "1". The text closes one parenthesis before GROUP
        // BY, so it only forms valid SQL inside a selection that something else has opened with a
        // parenthesis. Backslash-escaped underscores match literal "P_" name parts: matching
        // Camera burst paths collapse into one group per bucket_id, and every other row is grouped
        // by its own _id.
        return (clause == null ? "1" : clause)
                + ") group by ("
                + " case when bucket_display_name like 'P_%' and _data" +
                " like '%/DCIM/Camera/P\\_%\\_%/P\\_%\\_%\\_%\\.%' escape '\\' then bucket_id" +  // NOTE: image under Camera folder
                " else _id end "; // NOTE: image not under Camera folder
    }

    /**
     * Returns 0 for a null item or an empty mime type. In candidate mode only a DNG item gives 1.
     * Otherwise only a JPEG that has a sibling .dng on disk gives 2.
     */
    public static int getRawIconType(MediaItem item, boolean bIsCandidate) {
        if (item == null) {
            return 0;
        }

        String mime = item.getMimeType();
        if (mime == null || mime.equals("")) {
            return 0;
        }

        if (bIsCandidate) {
            if (mime.equalsIgnoreCase("image/x-adobe-dng")) {
                return 1;
            }
        } else {
            // find dng from jpg
            File dng = findDngFile(item.getFilePath(), mime);

            if (dng != null) {

                return 2;
            }
        }

        return 0;
    }

    public static int getCandidateRawIconType(MediaItem item) {
        if (item == null) {
            return 0;
        }

        String mime = item.getMimeType();
        // Unlike getRawIconType, this checks both cases in one call and accepts a null mime, which
        // then falls through to 0.
        if ("image/x-adobe-dng".equalsIgnoreCase(mime)) {
            return 1;
        }

        // find dng from jpg
        File dng = findDngFile(item.getFilePath(), mime);
        if (dng != null) {

            return 2;
        }

        return 0;
    }

    public static int getDngImageId(Context context, String mPath) {
        return EPhotoUtils.getContentUriId(context, mPath) ;
    }

    public static String replaceExtension(String mPath) {
        // "/a/IMG_1.jpg" becomes "/a/IMG_1.dng", and a path with no extension just gets ".dng"
        // appended.
        return FilenameUtils.removeExtension(mPath) + ".dng" ;
    }

    public static File findDngFile(MediaItem item) {

        return findDngFile(item.getFilePath(), item.getMimeType());
    }

    public static File findDngFile(String filePath, String mime) {
        File dngFile = null ;
        // Only image/jpeg items, matched case-insensitively, are looked up, and a file counts only
        // if it exists on disk right now.
        if (filePath != null && mime != null && mime.equalsIgnoreCase("image/jpeg")) {
            String dngFilePath = DngUtil.replaceExtension(filePath) ;
            File tempFile = new File(dngFilePath);
            if (tempFile.exists()) {
                dngFile = tempFile ;
            }
        }

        return dngFile ;
    }

    //Find jpg file from dng.
    public static File findJpgFile(String filePath, String mime) {
        File jpgFile = null ;
        if (filePath != null && mime != null && mime.equalsIgnoreCase("image/x-adobe-dng")) {
            // Only the lowercase ".jpg" sibling is tried, so a file saved as ".JPG" or ".jpeg" is
            // not found.
            String jpgFilePath = FilenameUtils.removeExtension(filePath) + ".jpg" ;
            File tempFile = new File(jpgFilePath);
            if (tempFile.exists()) {
                jpgFile = tempFile ;
            }
        }
            return jpgFile ;
    }

    public static boolean isDng(Context context, String mFilePath) {
        Cursor cursor = null;
        try {
            // Looks up the MediaStore row whose _data equals the path exactly and reads only its
            // mime type.
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[] {MediaStore.Files.FileColumns.MIME_TYPE},
                    MediaStore.Files.FileColumns.DATA +" = ? ",
                    new String[]{mFilePath}, null);

            if (cursor == null || cursor.getCount() <= 0) return false;
                cursor.moveToFirst();
                String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                // The comparison is case-sensitive, and any exception, such as a null mime type,
                // also ends in false.
                if (!mimeType.equals("image/x-adobe-dng")) return false;
                else return true;
        }catch (Exception e) {
                e.printStackTrace();
                return false;
        }finally {
                Utils.closeSilently(cursor);
        }
    }

    /**
     * Candidates keep only code 1 and other items keep only code 2, so for example type 2 with
     * bIsCandidate true gives 0.
     */
    public static int getFinalRawIconType(int type, boolean bIsCandidate) {
        int iconType = 0;
        if (bIsCandidate) {
            if (1 == type)
                iconType = type;
        } else {
            if (2 == type)
                iconType = type;
        }
        return iconType;
    }
}
