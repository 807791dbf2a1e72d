/*
 * Keeps an in-memory copy of the album cover table, keyed by album path, in step with writes made
 * through the content provider. The map is filled once from a cursor at construction.
 * setCoverImage writes to the provider and then patches the map. The restore methods reset
 * cover_image_id to -1 for rows pointing at given images and, if any row changed, reload the whole
 * map; getImageId and isAlbumSet read only the map.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.gallery.common.Utils;

import java.util.HashMap;
import java.util.List;

public class AlbumCoverCache {
	private HashMap<String, EPhotoCoverEntry> mCache = new HashMap<String, EPhotoCoverEntry>();
	private final ContentResolver mContentResolver;
	
	public AlbumCoverCache(Cursor cursor, ContentResolver resolver){
		// Filling the map needs only the cursor, so it can run before the resolver is stored; the
		// cursor is not closed here.
		initCoverCache(cursor);
		mContentResolver = resolver;
	} 
	
	private void initCoverCache(Cursor cursor){
		if(cursor != null){
			int count = cursor.getCount();
			if(count > 0 && cursor.moveToFirst()){
				int iIndex_album_path = cursor.getColumnIndex(AlbumCover.PROJECTION_ALBUM[1]);
				int iIndex_album_id = cursor.getColumnIndex(AlbumCover.PROJECTION_ALBUM[0]);
				int iIndex_cover_id = cursor.getColumnIndex(AlbumCover.PROJECTION_ALBUM[2]); 
				int iIndex_image_id = cursor.getColumnIndex(AlbumCover.PROJECTION_ALBUM[3]);
				
				do{
					String _albumPath = cursor.getString(iIndex_album_path);
					long _albumId = cursor.getLong(iIndex_album_id);
					int _coverId = cursor.getInt(iIndex_cover_id);
					long _imageId = cursor.getLong(iIndex_image_id);													
					addEntryToCoverCache(_albumPath, _albumId, _coverId, _imageId);					
				}while(cursor.moveToNext());
			}
		}
	}
	
	private void addEntryToCoverCache(String album_path, long album_id, int cover_id, long image_id){
		EPhotoCoverEntry newEntry = new EPhotoCoverEntry();
		newEntry.setAlbumId(album_id);
		newEntry.setCoverId(cover_id);
		newEntry.setImageId(image_id);					
		
		// The path is the key, so a repeated path replaces the earlier entry and the last row read
		// wins.
		mCache.put(album_path, newEntry);
	}
	
	private void updateCoverImage(String album_path, long image_id){
		// Called only after isAlbumSet has found the entry; the album id and cover id are kept and
		// only the image id changes.
		EPhotoCoverEntry oldEntry = mCache.get(album_path);
		long album_id = oldEntry.getAlbumId();
		int cover_id = oldEntry.getCoverId();
		
		mCache.remove(album_path);
		addEntryToCoverCache(album_path, album_id, cover_id, image_id);
	}
	
	public void setCoverImage(String album_path, long image_id){
		if(isAlbumSet(album_path)){
			ContentValues values = new ContentValues();
			values.put(AlbumCover.PROJECTION_ALBUM[3], image_id);
			
			mContentResolver.update(AlbumCover.CONTENT_URI, values, "album_path=?", new String[]{album_path});
			
			updateCoverImage(album_path, image_id);
		}else{
			ContentValues values = new ContentValues();
			values.put(AlbumCover.PROJECTION_ALBUM[1], album_path);
			values.put(AlbumCover.PROJECTION_ALBUM[2], (short)-1);
			values.put(AlbumCover.PROJECTION_ALBUM[3], image_id);
			
			Uri uri = mContentResolver.insert(AlbumCover.CONTENT_URI, values);
			// The URI returned by the provider ends with the new row id, which becomes the cached
			// album id.
			long album_id = ContentUris.parseId(uri);
			
			addEntryToCoverCache(album_path, album_id, (short)-1, image_id);
		}
	}
	
	private void updateCoverCache(boolean needToUpdate){
		if(needToUpdate){
			Cursor cursor = mContentResolver.query(AlbumCover.CONTENT_URI, AlbumCover.PROJECTION_ALBUM, 
					null, null, null);
			mCache.clear();
			initCoverCache(cursor);
			Utils.closeSilently(cursor);
		}
	}
	
	private int restoreCoverImage(long imageId){
		ContentValues values = new ContentValues();
		// -1 marks a reset cover; after the reload, getImageId returns -1 for such albums, just as
		// for unknown ones.
		values.put(AlbumCover.PROJECTION_ALBUM[3], (short)-1);
		
		int rows_affect = mContentResolver.update(AlbumCover.CONTENT_URI, values, 
				AlbumCover.PROJECTION_ALBUM[3] + "=" + imageId, null);
		
		return rows_affect;
	}
	
	public void restoreSingleCoverImage(long imageId){
		int rows_affect = restoreCoverImage(imageId);
		
		updateCoverCache(rows_affect > 0);
	}
	
	public void restoreMultiCoverImage(List<Long> imageIdList){
		boolean needToUpdate = false;
		for(Long imageId : imageIdList){
			int rows_affect = restoreCoverImage(imageId);
			if(rows_affect > 0){
				needToUpdate = true;
			}
		}
		
		// The map is reloaded at most once, after every id is processed, and only if some row
		// changed.
		updateCoverCache(needToUpdate);
	}
	
	public long getImageId(String albumPath){
		EPhotoCoverEntry entry = mCache.get(albumPath);
		long imageId = (entry == null) ? -1 : entry.getImageId();
		
		return imageId;
	}
	
	public boolean isAlbumSet(String albumPath){
		return mCache.containsKey(albumPath);
	}
}
