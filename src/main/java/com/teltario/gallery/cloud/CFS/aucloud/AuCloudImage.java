/*
 * Represents one cloud photo and supplies the job that decodes it at full size. Items live under
 * ITEM_PATH with the provider row id as the path suffix, and find builds one from that row.
 * requestLargeImage decodes the cached local file when the row marks it cached. Otherwise it
 * returns a job that first fetches the file into the download cache.
 */
package com.teltario.gallery.cloud.CFS.aucloud;

import android.graphics.BitmapRegionDecoder;
import android.os.Environment;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.DecodeUtils;
import com.teltario.gallery.data.DownloadCache;
import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.ThreadPool;

public class AuCloudImage extends CFSCloudImage {
	private static final String TAG = "AuCloudImage";
	public static final Path ITEM_PATH = Path.fromString("/aucloud/item");
	/**
	 * Download location on external storage; AuCloudAlbumSet deletes its files when constructed.
	 */
	public static final String TEMP_FILE_PATH = Environment.getExternalStorageDirectory() + "/auCloudTemporary/.DownloadImage/";
	
	private String mId;
	
	public AuCloudImage(Path path, EPhotoApp app, PhotoEntry entry) {
		super(path, app, entry,9);
		// The suffix of the item path, which is the row id given to ITEM_PATH.getChild; it is used
		// as the download key.
		mId = path.getSuffix();
	}
	
	public static AuCloudImage find(Path path, EPhotoApp app, long id) {
		PhotoEntry entry = AuCloudAlbum.getPhotoEntry(app.getContentResolver(), id);
		if (entry == null) {
			return null;
		}
		return new AuCloudImage(path, app, entry);
	}
	
	private class AuCloudLargeImageRequest implements ThreadPool.Job<BitmapRegionDecoder> {

		public AuCloudLargeImageRequest() {
		}

		@Override
		public BitmapRegionDecoder run(ThreadPool.JobContext jc) {
			Log.w(TAG, "[MORGAN] LargeImageRequest 111111111");
			BitmapRegionDecoder decoder = null;
			// Built from the temp folder and the photo title, and passed to the download cache
			// together with mId and the cache path.
			final String url = TEMP_FILE_PATH + mData.title;
			DownloadCache.Entry entry = mApplication.getDownloadCache().downloadForTemp(jc, url, mId,mData.cachePathname);
			// A failed download makes the job return null rather than throw.
			if (entry == null) {
				Log.w(TAG, "[MORGAN] download failed 222 - url =" +url);
				return null;
			}
			decoder = DecodeUtils.createBitmapRegionDecoder(jc, entry.cacheFile.getAbsolutePath(), true);
			Log.w(TAG, "[MORGAN] LargeImageRequest - decoder = " + decoder );
			return decoder;
		}
	}
					
	@Override
	public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage() {

		ThreadPool.Job<BitmapRegionDecoder> result = null;
		try {
			// when cacheStatus is 3 (cached) and cachePathName is not null,the file is existed, use local path to decode directly
			if (mData.cachePathname != null && mData.cacheStatus == 3) {
				result = new LocalImage.LocalLargeImageRequest(mData.cachePathname);
			} else {
				
				result = new AuCloudLargeImageRequest();
			}
		} catch (Throwable t) {
			Log.w(TAG, t);
		}
		
		return result;
		
	}

}
