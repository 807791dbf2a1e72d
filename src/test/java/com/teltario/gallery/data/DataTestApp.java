/*
 * Gives tests the data layer through lazily made members. The DataManager, the image cache and a
 * single ThreadPool are each built on first request under the instance lock and reused after that.
 * Every specialised thread-pool getter returns that same pool, so all jobs in these tests share
 * one queue. The other EPhotoApp members return fixed values, null or new objects, and the setters
 * store nothing.
 */
package com.teltario.gallery.data;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.provider.EPhotoStampManager;
import com.teltario.gallery.util.FPSManager;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;

/**
 * The Application of the tests that need the data layer without the whole Gallery start
 * (EPhotoAppImpl.onCreate runs the launcher, cloud and social-service checks): the same EPhotoApp
 * members, made the way EPhotoAppImpl makes them. LocalAlbumsTest runs on EPhotoAppImpl itself.
 */
public class DataTestApp extends Application implements EPhotoApp {
    /**
     * Made once by getDataManager, which sets up its source map straight after construction,
     * before any caller sees it.
     */
    private DataManager mDataManager;
    private ImageCacheService mImageCacheService;
    private ThreadPool mThreadPool;

    @Override
    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
            mDataManager.initializeSourceMap();
        }
        return mDataManager;
    }

    @Override
    public synchronized ImageCacheService getImageCacheService() {
        if (mImageCacheService == null) {
            mImageCacheService = new ImageCacheService(this);
        }
        return mImageCacheService;
    }

    @Override
    public DownloadCache getDownloadCache() {
        // Builds a new download cache on each call, in the app's cache directory, with the size
        // argument 1 << 20, that is 1048576.
        return new DownloadCache(this, getCacheDir(), 1 << 20);
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    /**
     * Each specialised pool is the shared one, so work that the getters split by kind all runs on
     * one pool here.
     */
    @Override public ThreadPool getLocationThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getEventConnectThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getFeatureThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getLargeSizeThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getFaceDetectThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getDecoderThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getVideoThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getIOThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getSmartThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getSceneThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getSplendidThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getLaunchAppThreadPool() { return getThreadPool(); }
    @Override public ThreadPool getSingleThreadPool() { return getThreadPool(); }

    @Override
    public EPhotoStampManager getEPhotoStampManager() {
        return EPhotoStampManager.getInstance(this);
    }

    @Override public FPSManager getFPSManager() { return new FPSManager(); }
    /**
     * No media scanner manager, current activity or multi-select list is held, so callers get
     * null.
     */
    @Override public com.teltario.gallery.provider.MediaStoreHelper.MediaScannerManager getMediaScannerManager() { return null; }
    @Override public Activity getCurrentActivity() { return null; }
    /**
     * The application serves as its own Android context.
     */
    @Override public Context getAndroidContext() { return this; }
    @Override public boolean isCFSServiceAvailable() { return false; }
    @Override public void setTypeBits(int type) { }
    /**
     * isTypeBits always answers 3, and setTypeBits stores nothing, so the value cannot change.
     */
    @Override public int isTypeBits() { return 3; }
    @Override public void setMultiSelectUris(ArrayList<Path> path) { }
    @Override public ArrayList<Path> getMultiSelectUris() { return null; }
    @Override public void setMultiSelectCount(int count) { }
    @Override public int getMultiSelectCount() { return 0; }
    @Override public void setOpenFaceDetection(boolean isChecked) { }
    /**
     * Face detection always reads as off, and setOpenFaceDetection has no effect.
     */
    @Override public boolean isOpenFaceDetection() { return false; }
    @Override public void setLaunchPhotoPageBitmap(Bitmap bitmap) { }
    @Override public Bitmap getLaunchPhotoPageBitmap() { return null; }
}
