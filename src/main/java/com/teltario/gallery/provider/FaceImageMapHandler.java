/*
 * Reads and writes face records through the ContentResolver at FaceImageMap.CONTENT_URI; only
 * getAllFaceCursor queries the SQLiteDatabase directly. A face row is stored with contact_id 0,
 * meaning untagged. tagContactToFaceInfo sets contact_id by face_id, and resetFaceContanctID sets
 * it back to 0 for every face of a contact. Image paths for a contact are found in two steps:
 * image ids are collected from the face map, then the face image table is queried with an IN
 * clause and a caller-chosen sort order.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.teltario.gallery.data.Path;

import java.util.ArrayList;
import java.util.List;

public class FaceImageMapHandler {

    private final ContentResolver mContentResolver;
    private final SQLiteDatabase mDatabase;

    public FaceImageMapHandler(ContentResolver resolver, SQLiteDatabase database){
        mContentResolver = resolver;
        mDatabase = database;
    }

    /**
     * Returns one row per distinct contact_id in ascending order, including 0 when untagged faces
     * exist. For example, rows with contact ids 5, 0 and 5 give the cursor rows 0 and 5.
     */
    public Cursor getAllFaceCursor() throws SQLException {
        return mDatabase.query(true, "face_image_map",
            new String[]{"contact_id"}, null, null, "contact_id", null, "contact_id", null);
    }

    /**
     * Returns an empty list when the cursor is null or has no rows. An image appears once for each
     * of the contact's faces it holds, so ids can repeat.
     */
    private List<Long> getImageIdByContactId(long contact_id) throws SQLException  {

        Cursor cursor = mContentResolver.query(FaceImageMap.CONTENT_URI,
            new String[] {"image_id"}, "contact_id=" + contact_id, null, null);
        List<Long> image_id_list = new ArrayList<Long>();
        if (null != cursor) {
            try {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("image_id");
                        do {
                            long image_id = cursor.getLong(index);
                            image_id_list.add(image_id);
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                // The close is in finally, so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }
        return image_id_list;
    }

    /**
     * OrderBy is passed unchanged as the sort clause of the face image query. Each image_path
     * string becomes a Path through Path.fromString.
     */
    private List<Path> getOrderedFaceImageList(List<Long> image_id_list, String OrderBy){
        // The text from StampUtils.getImageIdSelection is wrapped in parentheses to form the IN
        // list.
        String imageSelection = "image_id IN (";
        imageSelection += StampUtils.getImageIdSelection(image_id_list);
        imageSelection += ")";
        Cursor cursor = mContentResolver.query(StampImages.FaceImage.CONTENT_URI,
            new String[] {"image_path"}, imageSelection, null, OrderBy);
        List<Path> face_image_list = new ArrayList<Path>();
        if (null != cursor) {
            try {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("image_path");
                        do {
                            String path = cursor.getString(index);
                            face_image_list.add(Path.fromString(path));
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return face_image_list;
    }

    public List<Path> getImagePathByContactIDByName(long contact_id) {
        List<Long> image_id_list = getImageIdByContactId(contact_id);

        // Sorts the images by image_name.
        String orderBy = "image_name";
        return getOrderedFaceImageList(image_id_list, orderBy);
    }

    public List<Path> getImagePathByContactIDByTimeIncrease(long contact_id) {
        List<Long> image_id_list = getImageIdByContactId(contact_id);

        // Sorts oldest first.
        String orderBy = "image_date ASC";
        return getOrderedFaceImageList(image_id_list, orderBy);
    }

    public List<Path> getImagePathByContactIDByTimeDecrease(long contact_id) {
        List<Long> image_id_list = getImageIdByContactId(contact_id);

        // Sorts newest first.
        String orderBy = "image_date DESC";
        return getOrderedFaceImageList(image_id_list, orderBy);
    }

    public Cursor getFaceInfoByImageId(long id) throws SQLException  {

        // The caller owns the returned cursor and must close it.
        return mContentResolver.query(FaceImageMap.CONTENT_URI, FaceImageMap.PROJECTION_FACE_MAP, "image_id=" + id, null, null);
    }

    public Cursor getTagedFaceInfoCursor() throws SQLException {

        // The filter contact_id!=0 keeps only tagged faces, each with its contact and feature
        // bytes.
        return mContentResolver.query(FaceImageMap.CONTENT_URI,
            new String[] {"contact_id", "feature" } , "contact_id!=0", null, null);
    }

    public Cursor getFaceInfoCursorByContactID(long contact_id){

        return mContentResolver.query(FaceImageMap.CONTENT_URI,
        		new String[] {"image_id", "face_id", "feature"}, "contact_id=" + contact_id, null, null);
    }

    public boolean tagContactToFaceInfo(long face_id, long contact_id) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("contact_id", contact_id);
        int count = mContentResolver.update(FaceImageMap.CONTENT_URI, values, "face_id=" + face_id , null);
        // Returns true when the update changed at least one row; an unknown face_id gives false.
        return count > 0;
    }

    public boolean resetFaceContanctID(long contact_id) throws SQLException {
        ContentValues values = new ContentValues();
        // Resets every face of the contact to 0, so getTagedFaceInfoCursor no longer returns them.
        values.put("contact_id", 0);
        int count = mContentResolver.update(FaceImageMap.CONTENT_URI, values, "contact_id=" + contact_id , null);
        return  count > 0;
    }

    public void setFaceInfoToDB(long image_id, String image_file_path, long top, long left, long bottom, long right, long faceorient, byte[] final_feature) throws SQLException {
        ContentValues values = new ContentValues();
        // New faces start untagged. face_id is not set here; its value comes from the table.
        values.put("contact_id", 0);
        values.put("image_id", image_id);
        values.put("image_file_path", image_file_path);
        values.put("top", top);
        values.put("left", left);
        values.put("bottom", bottom);
        values.put("right", right);
        values.put("orient", faceorient);
        values.put("feature", final_feature);
        mContentResolver.insert(FaceImageMap.CONTENT_URI, values);
    }

    public void deleteFaceImageMap(long image_id){
        mContentResolver.delete(FaceImageMap.CONTENT_URI, "image_id=" + image_id, null);
    }

    public void deleteMultiFaceImageMap(List<Long> image_id_list){
        String imageSelection = "image_id IN (";
        imageSelection += StampUtils.getImageIdSelection(image_id_list);
        imageSelection += ")";
        // This removes all face rows for the listed images in a single delete.
        mContentResolver.delete(FaceImageMap.CONTENT_URI, imageSelection, null);
    }
}
