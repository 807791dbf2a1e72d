/*
 * Single shared entry point for the gallery's face-stamp and album-cover data. The first
 * getInstance call opens the stamp database through the provider's helper. Only if that succeeds
 * does it build the stamp, face-map and pin handlers and load the album cover cache. Most public
 * methods turn gallery Paths into image ids and delegate to those handlers, while deletions run
 * through the stamp table, cover cache and face map in order. The instance also stores two
 * play-from lists for lookup by URI.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.teltario.DLNA.DMC.DataStructure.DataItem;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;

import java.util.ArrayList;
import java.util.List;

public class EPhotoStampManager{ 
	/**
	 * Set on the first getInstance call and kept in this static field; arguments to later calls
	 * are not used.
	 */
	private static EPhotoStampManager mInstance = null;
	private final EPhotoApp mApplication;
	private final ContentResolver mContentResolver;
	
	private StampImagesHandler mStampHandler;
	private FaceImageMapHandler mFaceImageHandler;
	private PinImageHandler mPinImageHandler;
	private EPhotoStampProvider.DatabaseHelper mDbHelper;
	private SQLiteDatabase mDatabase;
	
	private AlbumCoverCache mCoverCache;
	final short INVALID = -1;

	private ArrayList<DataItem> mPlayFromDataList;
	private ArrayList<Bundle> mPlayFromDataListForL;
	
	private EPhotoStampManager(EPhotoApp applicaiotn){
		mApplication = applicaiotn;
		mContentResolver = applicaiotn.getContentResolver();
		mDbHelper = new EPhotoStampProvider.DatabaseHelper(applicaiotn.getAndroidContext());
		mDatabase = null;
		
		try{
			// If opening fails, the error is only logged, and the handlers and cover cache stay
			// null.
			mDatabase = mDbHelper.getReadableDatabase(); 
		}catch(Exception e){
			Log.w("EPhotoStampManager", e.toString());
		}
		
		// the handlers need an open database
		if (mDatabase != null)
		{
			mStampHandler = new StampImagesHandler(mContentResolver);
			mFaceImageHandler = new FaceImageMapHandler(mContentResolver, mDatabase);
			mPinImageHandler = new PinImageHandler(mContentResolver, mDatabase, applicaiotn.getAndroidContext());
			
			initialCoverCache();
		}
	}
	
	public static EPhotoStampManager getInstance(EPhotoApp applicaiotn){
		if(mInstance == null)
			mInstance = new EPhotoStampManager(applicaiotn);
		
		return mInstance;
	} 
	
	private void initialCoverCache(){
		// The cache is built only once; the cursor is closed right after the cache has copied its
		// rows.
		if(mCoverCache == null){
			Cursor cursor = mContentResolver.query(AlbumCover.CONTENT_URI, 
					AlbumCover.PROJECTION_ALBUM, null, null, null);
			
			mCoverCache = new AlbumCoverCache(cursor, mContentResolver);
			
			Utils.closeSilently(cursor);
		}
	} 
	
	// Delete the images from the facedb 
	public synchronized void deleteImage(Path itemPath)
	{
         		
		long image_id = StampUtils.getIdFromPath(itemPath);
		// -1 means the path gave no image id, and then nothing is touched.
		if(image_id != -1){
			mStampHandler.deleteImage(image_id);
			
			// Covers are reset before the face map is cleared, so albums stop pointing at the
			// deleted image; observers of both face URIs hear of it only after all three updates.
			mCoverCache.restoreSingleCoverImage(image_id);
			mFaceImageHandler.deleteFaceImageMap(image_id);	
			
			mContentResolver.notifyChange(StampImages.FaceImage.CONTENT_URI, null);
			mContentResolver.notifyChange(FaceImageMap.CONTENT_URI, null);
		}
	}
	
	/**
	 * Same steps as deleteImage for a known id, but no change notifications are sent.
	 */
	public synchronized void deleteImageByImageId(long imageId) {
		if(imageId != -1){
			mStampHandler.deleteImage(imageId);

			mCoverCache.restoreSingleCoverImage(imageId);
			mFaceImageHandler.deleteFaceImageMap(imageId);
		}
	}
	
	public synchronized void deleteMultiImages(List<Path> itemPathList){
		// One id list drives all three batch deletes, so each table drops the same images.
		List<Long> imageIdList = StampUtils.getIdListFromPathList(itemPathList);
		
		mStampHandler.deleteMultiImages(imageIdList);
		 
		mCoverCache.restoreMultiCoverImage(imageIdList);
		mFaceImageHandler.deleteMultiFaceImageMap(imageIdList);
		
		mContentResolver.notifyChange(StampImages.FaceImage.CONTENT_URI, null);
		mContentResolver.notifyChange(FaceImageMap.CONTENT_URI, null);
	}
	
	/**
	 * 
	 * @param albumPath			path of the album
	 * @return					long the cover image_id of the album 
	*/
	public long getCoverImageID(Path albumPath)
	{     
		String _albumPath = albumPath.toString();
		// Answered from the cover cache alone; -1 when the album has no entry.
		long cover_image_id = mCoverCache.getImageId(_albumPath);
		
		return cover_image_id;
	}
	
	public void setCoverImage(Path albumPath, Path itemPath)
	{     
		String _albumPath = albumPath.toString();
		long _imageId = StampUtils.getIdFromPath(itemPath);
		
		mCoverCache.setCoverImage(_albumPath, _imageId);
		
		// Observers of the album cover URI are told only after both the provider row and the cache
		// are updated.
		mContentResolver.notifyChange(AlbumCover.CONTENT_URI, null);
	}
	
	
	public boolean isInFaceDBByPath(Path path, String file_name) {
		return mStampHandler.isInFaceDB(path, file_name);
	}
	
	public boolean isNeedDetectedByPath(Path path) {
		long image_id = StampUtils.getIdFromPath(path);
		return mStampHandler.isNeedDetected(image_id);
	}
	
	public int setDetectWithImagePath(Path itemPath, boolean has_face, boolean tagged)
	{
		int affect = 0;
		// The path must resolve to a MediaItem, whose date, name and file path are stored when a
		// new row is added.
		MediaItem item = (MediaItem) mApplication.getDataManager().getMediaObject(itemPath);
		
		Long image_id = StampUtils.getIdFromPath(itemPath);
		Long date_token =  item.getDateInMs();
		String name = item.getName();
		String file_path = item.getFilePath();
		
		// For a tagged image only the detection flag is updated and the updated row count is
		// returned; otherwise a row is added and 0 is returned.
		if (tagged)
		{
			affect = mStampHandler.updateFaceImageDetected(image_id, has_face);
		}
		else
		{
			mStampHandler.addFaceImage(image_id, has_face, itemPath, file_path, name, date_token);
		}
		return affect;
	}
	
	public void setUndetectWithImagePathArray(Path[] itemPath)
	{
		// set undetected
		// construct the image_id
		// construct the date_token
		// construct the name
		int count = itemPath.length;
		// Parallel arrays: index i in each holds the id, date, name and file path for itemPath[i],
		// all passed together in one batch.
		long[] imageID = new long[count];
		long[] date = new long[count];
		String[] name = new String[count];
		String[] path = new String[count];
		for(int idx = 0; idx < count; idx++)
		{
			MediaItem item = (MediaItem) mApplication.getDataManager().getMediaObject(itemPath[idx]);
			
			imageID[idx] = StampUtils.getIdFromPath(itemPath[idx]);
			date[idx] = item.getDateInMs();
			name[idx] = item.getName();
			path[idx] = item.getFilePath();
		}
		
		mStampHandler.addMutiUndetectedImages(imageID, itemPath, path, name, date);
	}
	
	public void setFaceAllTaggedByPath(Path path, boolean tagged)
	{       
		boolean updated = false;
		
		Long image_id = StampUtils.getIdFromPath(path);
	    updated = mStampHandler.setFaceAllTaggedByPath(image_id, tagged);
	    if(updated)
	    {
	    	
	    } 	
	}	
	
	public void ResetAllTaggedByImageID(Long image_id)
	{
		// Takes an image id directly, skipping the Path conversion.
		mStampHandler.setFaceAllTaggedByPath(image_id, false);
	}
	
	public List<Path> getFaceImageOrderByName()
	{
		return mStampHandler.getFaceImagesOrderByName();
	}
	
	public List<Path> getFaceImageOrderByTimeIncrease()
	{
		return mStampHandler.getFaceImagesOrderByTimeIncrease();
	}
	
	public List<Path> getFaceImageOrderByTimeDecrease()
	{
		return mStampHandler.getFaceImagesOrderByTimeDecrease();
	}
	
	public Cursor getAllFaceCursor() 
	{
		return mFaceImageHandler.getAllFaceCursor();
	}
	
	/**
	 * Synchronized like the delete methods, so these lookups do not interleave with a deletion on
	 * this instance.
	 */
	public synchronized List<Path> getImagePathByContactIDByName(long contact_id)
	{
		return mFaceImageHandler.getImagePathByContactIDByName(contact_id);
	}
	
	public synchronized List<Path> getImagePathByContactIDByTimeIncrease(long contact_id)
	{
		return mFaceImageHandler.getImagePathByContactIDByTimeIncrease(contact_id);
	}
	
	public synchronized List<Path> getImagePathByContactIDByTimeDecrease(long contact_id)
	{
		return mFaceImageHandler.getImagePathByContactIDByTimeDecrease(contact_id);
	}
	
	public Cursor getFaceInfoByImagePath(Path path)
	{
		long image_id = StampUtils.getIdFromPath(path);
		return mFaceImageHandler.getFaceInfoByImageId(image_id);
	}
	
	public Cursor getTagedFaceInfoCursor() 
	{
		return mFaceImageHandler.getTagedFaceInfoCursor();
	}
	
	public Cursor getFaceInfoCursorByContactID(long contact_id)
	{
		return mFaceImageHandler.getFaceInfoCursorByContactID(contact_id);
	}
	
	public void tagContactToFaceInfo(long face_id, long contact_id) {
		boolean affected = mFaceImageHandler.tagContactToFaceInfo(face_id, contact_id);
		if(affected){
			
		}
	}
	
	public boolean resetFaceContanctID(long contact_id) 
	{
		boolean affected = mFaceImageHandler.resetFaceContanctID(contact_id);

		return affected;
	}
	
	/**
	 * The face box, pose and raw info bytes are stored against the image id taken from the path.
	 */
	public void setFaceInfoToDB(Path path, String filepath, long top, long left, long bottom, long right, long pose, byte[] info)
	{
		long image_id = StampUtils.getIdFromPath(path);
		mFaceImageHandler.setFaceInfoToDB(image_id, filepath,  top,  left,  bottom,  right,  pose, info);
	}
	
    public void addPlayFromDataList(ArrayList<DataItem> playFromDataList) {
        // Stores the caller's list reference itself, so later changes the caller makes to it show
        // here.
        mPlayFromDataList = playFromDataList;
    }

    public ArrayList<DataItem> getPlayFromDataList() {
        return mPlayFromDataList;
    }
    
    public DataItem getPlayFromDataItem(String uri) {
        // Linear scan that returns the first item whose URI equals the argument, or null; it needs
        // a list set earlier and a non-null uri.
        for (DataItem dataitem : mPlayFromDataList) {
            if (uri.equals(dataitem.getUri())) {
                return dataitem;
            }
        }
        return null;
    }

    public void addPlayFromDataListForL(ArrayList<Bundle> playFromDataList) {
        mPlayFromDataListForL = playFromDataList;
    }

    public ArrayList<Bundle> getPlayFromDataListForL() {
        return mPlayFromDataListForL;
    }
    
    public Bundle getPlayFromDataItemForL(String uri) {
        for (Bundle dataitem : mPlayFromDataListForL) {
            // Same lookup for the Bundle list, matching on the key_dataitem_uri string.
            if (uri.equals(dataitem.getString("key_dataitem_uri"))) {
                return dataitem;
            }
        }
        return null;
    }
}
