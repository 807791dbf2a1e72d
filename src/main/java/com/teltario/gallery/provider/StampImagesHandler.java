/*
 * Reads and writes the face-image table through a ContentResolver, one row per image, matched by
 * image_id or image_file_path. Each row keeps has_face, face_tagged and photo_detected as 1 or 0
 * flags. isInFaceDB also repairs stale image IDs in both the face-image table and FaceImageMap
 * when a file's MediaStore ID has changed. StampUtils converts Paths to IDs and builds the ID
 * lists used for bulk deletes.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.gallery.data.Path;

import java.util.ArrayList;
import java.util.List;

public class StampImagesHandler {
	
	private final ContentResolver mContentResolver;
	
	public StampImagesHandler(ContentResolver resolver) { 
		mContentResolver = resolver;
	}
		
	//DB For Face Image
	public boolean isInFaceDB(Path src, String image_file_path) {
	    final String TAG="StampImagesHandler";
		boolean IsInFaceDB=false;
		// The current ID comes from the Path suffix, or is -1 for a null or "secure" path.
		long image_id = StampUtils.getIdFromPath(src);
        String wherecols = "image_file_path=?";
        String[] whereArgs = {image_file_path};
		Cursor c = mContentResolver.query(StampImages.FaceImage.CONTENT_URI, StampImages.PROJECTION_FACE, wherecols, whereArgs, null);
		if (c!=null){
		
	            // For each row stored under this file path whose image_id differs from the current
	            // one, both tables are rewritten and observers notified. The updates match on file
	            // path, so the first mismatch fixes all of that path's rows at once.
	            c.moveToFirst();
	            int cnt =  c.getCount();
	            if (cnt>0) {
	                int col_image_id = c.getColumnIndex("image_id");
	                do {
	                    long target_id = c.getLong(col_image_id);//if target_id==image_id,means still same file;else the file is changed
	                    if (target_id != image_id) { 
	                        Log.e(TAG,"update FaceDB imageIDs");
	                        updateFaceImageId(src, image_id, image_file_path);
	                        updateFaceImageMapId(image_id, image_file_path);
	                        mContentResolver.notifyChange(StampImages.FaceImage.CONTENT_URI, null);
	                        mContentResolver.notifyChange(FaceImageMap.CONTENT_URI, null);	                       
	                    }
	                } while (c.moveToNext());
	            }
	            c.close();
	            
	            // True whenever at least one row holds this file path, whether or not IDs had to
	            // be repaired.
	            if(cnt>0){
	                IsInFaceDB = true;
	            } else{
	                IsInFaceDB = false;
	            }
		}
		return IsInFaceDB;
	}
	
    /**
     * True when some row for image_id still has photo_detected 0. False when no row exists, or
     * when all rows are detected or the query returns null.
     */
    public boolean isNeedDetected(long image_id) {
        String wherecols = "image_id=" + image_id + " AND photo_detected=0";
        Cursor c = mContentResolver.query(StampImages.FaceImage.CONTENT_URI, StampImages.PROJECTION_IMAGE, wherecols, null, null);
        boolean isNeed = false;
        if (c != null) {
            if (c.getCount() > 0){
            	isNeed = true;
                c.close();
                return isNeed;
            }
            c.close();
        }
        return isNeed;
    }
    
    public void addFaceImage(long image_id, boolean isface, Path src, 
                             String image_file_path, String name, long image_date) {
    	// A new row starts untagged and undetected, with has_face taken from isface.
    	ContentValues values = new ContentValues();
    	values.put("image_id", image_id);
        int face_detected;
        if (isface){
             face_detected =1;//yes
        }else{
             face_detected =0;//no
        }
        values.put("has_face", face_detected);
        values.put("face_tagged", 0);
        values.put("photo_detected", 0);
        values.put("image_path", src.toString());
        values.put("image_file_path", image_file_path);
        values.put("image_name", name);
        values.put("image_date", image_date);
        mContentResolver.insert(StampImages.FaceImage.CONTENT_URI, values);
    }

    /**
     * The arrays are parallel and indexed together; the length comes from image_id, so every other
     * array needs at least that many entries. All rows start with no face, untagged and
     * undetected, and are sent in one bulkInsert.
     */
    public void addMutiUndetectedImages (long[]image_id,  Path[] src, 
                             String[] image_file_path, String[] name, long[]image_date) {
        final int length = image_id.length;
        ContentValues[] mutiValues = new ContentValues[length];
        for(int i = 0; i< length; i++){
            ContentValues values = new ContentValues();
            values.put("image_id", image_id[i]);
            values.put("has_face", 0);
            values.put("face_tagged", 0);
            values.put("photo_detected", 0);
            values.put("image_path", src[i].toString());
            values.put("image_file_path", image_file_path[i]);
            values.put("image_name", name[i]);
            values.put("image_date", image_date[i]);
            mutiValues[i] = values;
        }
        mContentResolver.bulkInsert(StampImages.FaceImage.CONTENT_URI, mutiValues);
    }
    
    /**
     * Marks every row for image_id as detected and records the face result. Returns the number of
     * rows changed.
     */
    public int updateFaceImageDetected(long image_id, boolean isface) {
        ContentValues values = new ContentValues();
        int face_detected;
        if(isface){
            face_detected = 1;//yes
        }else{
            face_detected = 0;//no
        }
        values.put("has_face", face_detected);
        values.put("photo_detected", 1);
        return mContentResolver.update(StampImages.FaceImage.CONTENT_URI, values,
                "image_id=" + image_id, null);
    }
	
	/**
	 * Points every row stored under image_file_path at the new image_id and Path string. Returns
	 * the count updated.
	 */
	public int updateFaceImageId(Path src,
                                 long image_id, String image_file_path) {
		int r=0;
        String wherecols= "image_file_path=?";
        String[] whereArgs = {image_file_path};
        ContentValues values = new ContentValues();
        values.put("image_id", image_id);
        values.put("image_path", src.toString());
        r = mContentResolver.update(StampImages.FaceImage.CONTENT_URI, values, wherecols, whereArgs);
        return r;
	}
	
    /**
     * Same ID repair as updateFaceImageId, but in FaceImageMap, where only image_id is changed.
     */
    public int updateFaceImageMapId(long image_id, String image_file_path) {
        int r=0;
        String wherecols= "image_file_path=?";
        String[] whereArgs = {image_file_path};
        ContentValues values = new ContentValues();
        values.put("image_id", image_id);
        r = mContentResolver.update(FaceImageMap.CONTENT_URI, values, wherecols, whereArgs);
        return r;
    }
	
	/**
	 * Matches rows by image_id. Returns true when at least one row changed.
	 */
	public boolean setFaceAllTaggedByPath(long image_id, boolean ret) {
	    ContentValues values = new ContentValues();
		values.put("face_tagged", ret?1:0);
        String wherecols = "image_id=" + image_id;
		return (mContentResolver.update(StampImages.FaceImage.CONTENT_URI, values, wherecols, null) > 0);
	}
	
	public int deleteImageFromUri(Uri uri, long image_id) {
		String[] Args = {String.valueOf(image_id)};
		return mContentResolver.delete(uri, "image_id=?", Args);
	}
	
	/**
	 * Any exception from the delete is logged and swallowed.
	 */
	public void deleteImage(long image_id) {
		try {
			deleteImageFromUri(StampImages.FaceImage.CONTENT_URI, image_id);
		} catch (Exception e) {
			Log.e("StampImagesHandler", e.toString());
		}
	}
	
	private void deleteMultiImagesFromUri(Uri uri, List<Long> image_ids) {
		String wherePart = "image_id IN (";
		// For IDs [3, 7] the clause is "image_id IN (3,7)".
		final String squName = wherePart + StampUtils.getImageIdSelection(image_ids) + ")";
		String[] NULL_WhereArgs = null;
		mContentResolver.delete(uri, squName, NULL_WhereArgs);
	}

	public void deleteMultiImages(List<Long> image_ids) {
		deleteMultiImagesFromUri(StampImages.FaceImage.CONTENT_URI, image_ids);
	}
	
	/**
	 * Lists only images that have a face and are not yet tagged, in the given SQL sort order.
	 * Returns an empty list when there are no rows or the cursor is null.
	 */
	private List<Path> getOrderedFaceImageList(String order) {
		String[] projection = {"image_path"};
		String wherecols = "has_face=1 AND face_tagged=0";
		Cursor cur = mContentResolver.query(StampImages.FaceImage.CONTENT_URI, projection,
				wherecols, null, order);
		List<Path> paths = new ArrayList<Path>();
		if(cur != null) {
		    try {
		        if (cur.getCount() > 0) {
		            if (cur.moveToFirst()) {
		                int col_image_path = cur.getColumnIndex("image_path");
		                do {
		                    String image_path = cur.getString(col_image_path);
		                    paths.add(Path.fromString(image_path));
		                }while (cur.moveToNext());
		            }
                }
		    } finally {
		        cur.close();
		    }
		}
		return paths;
	}
	
	//Name order
	public List<Path> getFaceImagesOrderByName() {
		return getOrderedFaceImageList("image_name");
	}
	
	//Date increasing order
	public List<Path> getFaceImagesOrderByTimeIncrease() {
		return getOrderedFaceImageList("image_date ASC");
	}
	
	//Date decreasing order
	public List<Path> getFaceImagesOrderByTimeDecrease() {
		return getOrderedFaceImageList("image_date DESC");
	}
}
