/*
 * Brings the panorama table in line with the media store as a background job. run first does a
 * one-time purge of PANORAMA rows that carry a non-zero orientation. scanAllFiles then walks
 * media-store rows and panorama-table rows side by side and turns each unmatched row into a work
 * item. Media-store rows missing from the panorama table become inserts, tagged with a type read
 * from the file's own metadata. Panorama rows missing from the media store become deletes. The
 * whole list is built before updatePanoramaTable performs any write.
 */
package com.teltario.gallery.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.PanoramaProviderHelper;
import com.teltario.gallery.provider.PanoramaTable;

import java.util.ArrayList;

/**
 * Runs on a ThreadPool, and polls the JobContext so a cancelled job stops before the scan or
 * between joined rows.
 */
public class PanoramaScanner implements ThreadPool.Job<Void>{

    // Both cursors must be sorted the same way for CursorJoiner
    private static final String ID_SORT_ORDER = "cast(_id as text) collate binary asc";

    private ContentResolver mResolver;
    /**
     * Holds only the one-shot flag that gates the orientation purge in run.
     */
    private SharedPreferences mSharedPreferences;

    public PanoramaScanner(EPhotoApp app) {
        mResolver = app.getContentResolver();
        mSharedPreferences = app.getAndroidContext().getSharedPreferences("PanoramaScanner", Context.MODE_PRIVATE);
    }

    @Override
    public Void run(ThreadPool.JobContext jc) {
        // The flag defaults to true and is set to false after the purge, so the purge runs once
        // for as long as this preferences file survives.
        if (mSharedPreferences.getBoolean("key_handle_camera_portrait_panorama_v2", true)) {
            Log.d("PanoramaScanner", "removeCameraPanoramaWithOrientation starts");
            removeCameraPanoramaWithOrientation();
            Log.d("PanoramaScanner", "removeCameraPanoramaWithOrientation ends");
            mSharedPreferences.edit().putBoolean("key_handle_camera_portrait_panorama_v2", false).apply();
        }

        // A cancel during the purge skips the scan entirely, and nothing is written to the table.
        if (jc.isCancelled()) return null;

        Log.d("PanoramaScanner", "360 scanAllFiles starts");
        ArrayList<PanoramaProviderHelper.SmallItem> updatePanoramaTableList = scanAllFiles(jc);
        Log.d("PanoramaScanner", "360 scanAllFiles ends: " + updatePanoramaTableList.size() + " files need inserting/deleting");
        // If the scan was cancelled midway, the partial list gathered up to that point is still
        // applied here.
        updatePanoramaTable(updatePanoramaTableList);

        return null;
    }

    /**
     * Returns work items with every delete placed ahead of every insert; the list is empty if
     * either query returns null or the job is already cancelled.
     */
    private ArrayList<PanoramaProviderHelper.SmallItem> scanAllFiles(ThreadPool.JobContext jc) {
        ArrayList<PanoramaProviderHelper.SmallItem> updatePanoramaTableList = new ArrayList<PanoramaProviderHelper.SmallItem>();

        Cursor mediastoreAllCursor = null;
        Cursor panoramaAllCursor = null;
        try {
            // CursorJoiner matches rows on all three columns, not on _id alone, so both cursors
            // must expose each of them.
            String cols[] = new String[] { BaseColumns._ID, MediaColumns.DATA, Images.ImageColumns.ORIENTATION};
            mediastoreAllCursor = PanoramaProviderHelper.queryMediaStoreImageAndVideo(mResolver, ID_SORT_ORDER);
            panoramaAllCursor = PanoramaProviderHelper.query(mResolver, null, null, ID_SORT_ORDER);
            if (!jc.isCancelled() && mediastoreAllCursor != null && panoramaAllCursor != null) {
                // Samples about one row in a hundred for logging: 2500 rows give mod 25, so
                // indexes 0, 25, 50 and so on are logged, while fewer than 200 rows give mod 1 and
                // every row is logged.
                int mod = Math.max(1, Math.max(mediastoreAllCursor.getCount(), panoramaAllCursor.getCount()) / 100);
                CursorJoiner joiner = new CursorJoiner(mediastoreAllCursor, cols,
                    panoramaAllCursor, cols);

                int index = 0;
                for (CursorJoiner.Result result : joiner) {
                    if (jc.isCancelled()) {
                        Log.d("PanoramaScanner", "onJobCancelled");
                        break;
                    }
                    switch (result) {
                        case LEFT: {
                            String data = mediastoreAllCursor.getString(mediastoreAllCursor.getColumnIndex(MediaColumns.DATA));
                            // Any media type other than image is classified as video.
                            int media_type = mediastoreAllCursor.getInt(mediastoreAllCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                            int orientation = mediastoreAllCursor.getInt(mediastoreAllCursor.getColumnIndex(Images.ImageColumns.ORIENTATION));
                            PanoramaUtils.PANORAMA_TYPE panoramaType;
                            if (media_type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                                panoramaType = PanoramaUtils.getPhotoPanoramaType(data, orientation);
                            } else {
                                panoramaType = PanoramaUtils.getVideoPanoramaType(data);
                            }

                            PanoramaProviderHelper.SmallItem smallItem = new PanoramaProviderHelper.SmallItem();
                            // 1 marks an insert for updatePanoramaTable; panoType is stored as the
                            // enum's ordinal, so it matches isPanoramaType and the purge query.
                            smallItem.dbManagementType = 1;
                            smallItem.mediaId = mediastoreAllCursor.getInt(mediastoreAllCursor.getColumnIndex(MediaColumns._ID));
                            smallItem.panoType = panoramaType.ordinal();
                            smallItem.values = new ContentValues();
                            MediaStoreHelper.cursorValuesToContentValues(mediastoreAllCursor, smallItem.values);
                            if ((index % mod) == 0) {
                                Log.d("PanoramaScanner", (index + "LEFT (Insert to 360db): data="+data+", panoType="+smallItem.panoType));
                            }

                            updatePanoramaTableList.add(smallItem);
                            break;
                        }
                        case RIGHT: {
                            String data = panoramaAllCursor.getString(panoramaAllCursor.getColumnIndex("_data"));
                            // The stored type is kept so that updatePanoramaTable only notifies
                            // observers when the removed row was a panorama.
                            int panoramaType = panoramaAllCursor.getInt(panoramaAllCursor.getColumnIndex("_panorama_type"));

                            PanoramaProviderHelper.SmallItem smallItem = new PanoramaProviderHelper.SmallItem();
                            smallItem.dbManagementType = 2;
                            smallItem.mediaId = panoramaAllCursor.getInt(panoramaAllCursor.getColumnIndex(BaseColumns._ID));
                            smallItem.panoType = panoramaType;
                            smallItem.values = new ContentValues();
                            MediaStoreHelper.cursorValuesToContentValues(panoramaAllCursor, smallItem.values);
                            if ((index % mod) == 0) {
                                Log.d("PanoramaScanner", (index + "RIGHT (Delete from 360db): data="+data));
                            }

                            // Because each delete goes to index 0, deletes run in reverse scan
                            // order.
                            updatePanoramaTableList.add(0, smallItem); //item is missing in mediastore, delete it first
                            break;
                        }
                        // BOTH means the row is unchanged on both sides, so it needs no work.
                        default:
                            break;
                    }
                    // index also counts BOTH rows, so the logging sample spans every joined row.
                    index++;
                } //end of CursorJoiner
            } //end of mediastoreAllCursor
        } finally {
            // Both cursors are closed here, whether the scan completes, is cancelled or throws.
            Utils.closeSilently(mediastoreAllCursor);
            Utils.closeSilently(panoramaAllCursor);
        }
        return updatePanoramaTableList;
    }

    /**
     * Applies items in list order, so all deletes happen before any insert.
     */
    private void updatePanoramaTable(ArrayList<PanoramaProviderHelper.SmallItem> smallItemList) {
        for (PanoramaProviderHelper.SmallItem smallItem : smallItemList) {
            switch (smallItem.dbManagementType) {
                case 1: // insert
                    Uri uri = PanoramaProviderHelper.insert(mResolver, smallItem.values, smallItem.panoType);
                    // Observers are told about the new row's own URI, and only when it was
                    // classified as some panorama type.
                    if (PanoramaUtils.isPanoramaType(smallItem.panoType)) {
                        mResolver.notifyChange(uri, null);
                    }
                    break;
                case 2: // delete
                    // Deletes by media id; the table URI is notified only if at least one row was
                    // removed and the row was a panorama.
                    if (PanoramaProviderHelper.delete(mResolver, smallItem.mediaId) > 0) {
                        if (PanoramaUtils.isPanoramaType(smallItem.panoType)) {
                            mResolver.notifyChange(PanoramaTable.CONTENT_URI, null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Deletes every PANORAMA-type row with a non-zero orientation, visiting the newest first, and
     * notifies once per deleted row.
     */
    private void removeCameraPanoramaWithOrientation() {
        Cursor panoramaTypeCursor = null;
        try {
            panoramaTypeCursor = PanoramaProviderHelper.query(mResolver,
                "_panorama_type" + "=?",
                new String[] { String.valueOf(PanoramaUtils.PANORAMA_TYPE.PANORAMA.ordinal()) },
                "datetaken DESC");

            int orientation;
            int panoramaId;
            // A null or empty result does nothing.
            if (panoramaTypeCursor != null && panoramaTypeCursor.getCount() > 0) {
                while (panoramaTypeCursor.moveToNext()) {
                    panoramaId = panoramaTypeCursor.getInt(panoramaTypeCursor.getColumnIndex(BaseColumns._ID));
                    orientation = panoramaTypeCursor.getInt(panoramaTypeCursor.getColumnIndex(Images.ImageColumns.ORIENTATION));
                    if (orientation != 0) {
                        //remove portrait camera panorama
                        PanoramaProviderHelper.delete(mResolver, panoramaId);
                        mResolver.notifyChange(PanoramaTable.CONTENT_URI, null);
                    }
                }
            }
        } finally {
            Utils.closeSilently(panoramaTypeCursor);
        }
    }
}
