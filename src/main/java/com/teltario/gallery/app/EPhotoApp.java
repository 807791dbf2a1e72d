/*
 * Besides the shared data and cache services, the pools and the managers, the app object holds
 * values that screens store and read back: the multi-select paths and count, the type bits, the
 * face detection switch and a launch bitmap. Only getImageSurveyManager has a body here. Every
 * other method is left to the implementing class.
 */
package com.teltario.gallery.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;

import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.DownloadCache;
import com.teltario.gallery.data.ImageCacheService;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.provider.EPhotoStampManager;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.util.FPSManager;
import com.teltario.gallery.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;

/**
 * What the gallery's classes ask of its Application (EPhotoAppImpl): the data manager, the
 * caches, the thread pools and the managers.
 */
public interface EPhotoApp {
    public DataManager getDataManager();

    public ImageCacheService getImageCacheService();

    public DownloadCache getDownloadCache();

    /**
     * The pool getters differ only by name here; how many threads each pool has, and whether any
     * of them share a pool, is up to the implementation.
     */
    public ThreadPool getThreadPool();

    public ThreadPool getLocationThreadPool();

    public ThreadPool getEventConnectThreadPool();

    public ThreadPool getFeatureThreadPool();

    public ThreadPool getLargeSizeThreadPool();

    public ThreadPool getFaceDetectThreadPool();

    public ThreadPool getDecoderThreadPool();

    public ThreadPool getVideoThreadPool();

    public ThreadPool getIOThreadPool();

    public ThreadPool getSmartThreadPool();

    public ThreadPool getSceneThreadPool();

    public ThreadPool getSplendidThreadPool();

    public ThreadPool getLaunchAppThreadPool();

    public ThreadPool getSingleThreadPool();

    public EPhotoStampManager getEPhotoStampManager();

    /** The image survey rows and the moment surveys (one manager for the process). */
    public default com.teltario.gallery.provider.ImageSurveyManager getImageSurveyManager() {
        // Passes this app to the manager's getInstance, so implementations get the manager without
        // overriding this method.
        return com.teltario.gallery.provider.ImageSurveyManager.getInstance(this);
    }

    public MediaStoreHelper.MediaScannerManager getMediaScannerManager();

    public FPSManager getFPSManager();

    public Activity getCurrentActivity();

    public Context getAndroidContext();

    /**
     * The signatures from here to getExternalCacheDir match methods of android.content.Context, so
     * an implementation that extends Application already has them.
     */
    public Looper getMainLooper();

    public ContentResolver getContentResolver();

    public Resources getResources();

    public PackageManager getPackageManager();

    public String getPackageName();

    public Context getApplicationContext();

    public SharedPreferences getSharedPreferences(String name, int mode);

    public Object getSystemService(String name);

    public File getCacheDir();

    public File getExternalCacheDir();

    public boolean isCFSServiceAvailable();

    public void setTypeBits(int type);

    public int isTypeBits();

    public void setMultiSelectUris(ArrayList<Path> path);

    public ArrayList<Path> getMultiSelectUris();

    public void setMultiSelectCount(int count);

    public int getMultiSelectCount();

    public void setOpenFaceDetection(boolean isChecked);

    public boolean isOpenFaceDetection();

    public void setLaunchPhotoPageBitmap(Bitmap bitmap);

    public Bitmap getLaunchPhotoPageBitmap();
}
