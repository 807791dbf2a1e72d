/*
 * Loads one MediaStore image by id off the main thread, sizes it for a requested box, caches it
 * and hands it to a weakly held callback. Callers go through loadBitmap, which answers from the
 * LruCache when it can and otherwise starts a task. doInBackground reads the image's orientation,
 * tries the small system thumbnail for targets up to 512 pixels and otherwise decodes a subsampled
 * copy of the file. It then rotates the image upright, shapes it by SizeType and stores it in the
 * cache, and onPostExecute passes the result to the callback if it still exists.
 */
package com.teltario.gallery.place.CNfragment.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.LruCache;

import com.teltario.gallery.common.Utils;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Long, Void, Bitmap>{
	public enum SizeType{
		MAXIMUM_SIZE,
		MINIMUM_SIZE,
		CROP_EXICTLY
	}
	
	/**
	 * Held weakly so a pending task does not keep the callback and its Context alive; if the
	 * reference has been cleared, no loading happens and onPostExecute delivers nothing.
	 */
	private final WeakReference<BitmapLoaderCallbacks> bitmapLoaderCallbacksReference;
	private final LruCache<Long, Bitmap> mMemoryCache;
	private final Bitmap mErrorBitmap;
	private final SizeType mSizeType;
	private final int mWidth;
	private final int mHeight;
	/**
	 * Image id of the current request and also its cache key, so one id maps to one cached bitmap
	 * whatever size was asked for.
	 */
	private long data = 0;
	
	public static interface BitmapLoaderCallbacks{
	    public void onBitmapLoaded(Bitmap bitmap);
	    public Context getContext();
	}
	
	public BitmapWorkerTask(BitmapLoaderCallbacks callbacks, SizeType sizetype, 
			int width, int height, LruCache<Long, Bitmap> memoryCache, Bitmap erroBitmap){
		bitmapLoaderCallbacksReference = new WeakReference<BitmapLoaderCallbacks>(callbacks);
		mMemoryCache = memoryCache;
	    mErrorBitmap = erroBitmap;
	    mSizeType = sizetype;
	    mWidth = width;
	    mHeight = height;
	}
	
	@Override
	protected Bitmap doInBackground(Long... params) {
		Bitmap finalBitmap = null;
		Bitmap baseBitmap = null;
		
		data = params[0];
		BitmapLoaderCallbacks callbacks = bitmapLoaderCallbacksReference.get();
		// An id of zero or below, or a collected callback, gives a null result without the error
		// bitmap.
		if (data > 0 && callbacks != null) {			
			Cursor cursor = null;
			int mImageDegrees = 0;
			ContentResolver resolver = callbacks.getContext().getContentResolver();
			Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;	
			String[] projection = new String[] {Images.ImageColumns._ID,Images.ImageColumns.ORIENTATION};
			String selection = Images.ImageColumns._ID + "=?";
			String[] selectionArgs = new String[]{data+""};		
			
			try {				
				cursor = resolver.query(baseUri, projection, selection, selectionArgs, null);
				// If no row matches, the degrees stay 0 and the image is treated as upright.
				if (cursor.moveToFirst()){
					mImageDegrees = cursor.getInt(cursor.getColumnIndex(Images.ImageColumns.ORIENTATION));  
				}
			}finally{
				Utils.closeSilently(cursor);
			}
			
			// The mini thumbnail is tried only when both sides are at most 512; if it comes back
			// null the full file is decoded below.
			if( mWidth <= 512 && mHeight <= 512){		
				baseBitmap = Thumbnails.getThumbnail(resolver, data, Thumbnails.MINI_KIND, null);
			}

			if (baseBitmap == null){
				if (mImageDegrees == 0 || mImageDegrees == 180)
					baseBitmap = decodeSampledBitmapFromResource(callbacks.getContext(), data, mWidth, mHeight);
				else
					//swap width and height for rotate degree = 90 or 270
					baseBitmap = decodeSampledBitmapFromResource(callbacks.getContext(), data, mHeight, mWidth);
			}
			// Rotation comes before the SizeType shaping, so scaling and cropping work on the
			// upright image.
			if(baseBitmap != null && mImageDegrees != 0 ){				
				Matrix m = new Matrix();
				m.postRotate(mImageDegrees);			
				baseBitmap =  Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(), baseBitmap.getHeight(), m, true);				
			}
						
			if (baseBitmap != null)
			{
				if(SizeType.CROP_EXICTLY == mSizeType){
					finalBitmap = ThumbnailUtils.extractThumbnail(baseBitmap, mWidth, mHeight);
				}else if(SizeType.MAXIMUM_SIZE == mSizeType){
					// MAXIMUM_SIZE fits the whole image inside the box and keeps its aspect ratio.
					// With matching orientations, 1000x500 into 400x300 gives ratios 1.67 and 2.5,
					// and the larger one gives 400x200. With mixed orientations, 1000x500 into
					// 300x400 divides the long side by the short target side (1000/300), giving
					// 300x150.
					boolean imageLandscape = (baseBitmap.getWidth() > baseBitmap.getHeight());		
					boolean sizeLandscape = (mWidth > mHeight);
					float ratio = 1f;
					if(imageLandscape == sizeLandscape){
						float ratio1 = (float) baseBitmap.getHeight() / (float) mHeight;
						float ratio2 = (float) baseBitmap.getWidth() / (float) mWidth;
						ratio = Math.max(ratio1, ratio2);					
					}else{
						float ratio1 = (float) Math.max(baseBitmap.getHeight(), baseBitmap.getWidth()) ;
						float ratio2 = (float) Math.min(mHeight, mWidth);	 
						ratio =  ratio1 / ratio2;
					}
					finalBitmap = Bitmap.createScaledBitmap(baseBitmap, (int)(baseBitmap.getWidth()/ratio), (int)(baseBitmap.getHeight()/ratio), true);
				}
				else{
					// MINIMUM_SIZE keeps the rotated bitmap unscaled.
					finalBitmap = baseBitmap;
				}				
			}
			
			if(finalBitmap == null){
				finalBitmap = mErrorBitmap;	
			}
			
			if (mMemoryCache != null && finalBitmap != null){
				// The error bitmap is cached as well, so later loadBitmap calls for this id return
				// it without decoding again.
				mMemoryCache.put(data, finalBitmap);
			}			
		}		
		
		return finalBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		
		// A cancelled task still calls back, but with null.
		if (isCancelled()) {			
			bitmap = null;
	    }
		
		if (bitmapLoaderCallbacksReference != null){
			BitmapLoaderCallbacks callbacks = bitmapLoaderCallbacksReference.get();
			if (callbacks != null){
				callbacks.onBitmapLoaded(bitmap);
			}
		}
	}
	
	public static void loadBitmap(long data, BitmapLoaderCallbacks callbacks, SizeType sizetype, 
			int width, int height, Bitmap errorBitmap, LruCache<Long, Bitmap> memoryCache){
				
	    // On a cache hit the callback runs at once on the calling thread; on a miss this returns
	    // immediately and the callback runs later from onPostExecute.
	    final Bitmap bitmap = (memoryCache == null) ? null : memoryCache.get(data);
	    if (bitmap != null){
	    	if(callbacks != null){
	    		callbacks.onBitmapLoaded(bitmap);
	    	}
	    } else {	    	
	    	AsyncTask<Long, Void, Bitmap> task = new BitmapWorkerTask(callbacks, sizetype, width, height, memoryCache, errorBitmap).execute(data);
	    }
	}
	
	private static Bitmap decodeSampledBitmapFromResource(Context context, long imageID,
			int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    
	    Cursor cursor = context.getContentResolver().query(
        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        		null, MediaStore.Images.Media._ID + " = ?",
        		new String[] { String.valueOf(imageID) }, null);
        
	    // A null or empty cursor yields a null bitmap.
	    if(cursor != null && cursor.getCount() > 0) {
        	try{
	        	cursor.moveToFirst();
	        	String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	        	BitmapFactory.decodeFile(path, options);
	            // The sample size comes from the bounds-only first decode; the second decode then
	            // reads pixels at 1/inSampleSize per side.
	            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	        	
	            options.inJustDecodeBounds = false;
	            bitmap = BitmapFactory.decodeFile(path, options);
        	}finally{
        		Utils.closeSilently(cursor);
        	}
        } else {
        	Utils.closeSilently(cursor);
        }
	    return bitmap;
	}
	
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    // Images already inside the target use 1. Otherwise the shorter source side is divided by
	    // its matching requested side and rounded: 4000x3000 with 1000x800 gives round(3000/800) =
	    // round(3.75) = 4.
	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	            inSampleSize = Math.round((float)height / (float)reqHeight);
	        } else {
	            inSampleSize = Math.round((float)width / (float)reqWidth);
	        }
	    }
	    return inSampleSize;
	}
}
