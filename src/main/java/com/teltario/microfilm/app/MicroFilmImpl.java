/*
 * Application subclass that sizes the photo workload to the device at startup and holds state
 * shared across activities: the picked MediaInfo list, parallel lists rebuilt from it, a date
 * range, bitmap caches and lazily built thread pools. onCreate loosens StrictMode disk rules,
 * reads permission state, picks a photo count from total RAM, then shrinks the maximum image edge
 * to fit the heap. Changes to the media list go through mLock. Lifecycle callbacks reset display
 * density, report started activities and attach smart brightness while an activity is resumed.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.common.GaUtils;
import com.teltario.common.SmartBrightnessManager;
import com.teltario.customize.CustomizeFeature;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.util.ThreadPool;

import java.util.ArrayList;

public class MicroFilmImpl extends Application {

	/**
	 * Computed once when the class loads; the temp file paths below are built from it.
	 */
	public static final String mSavePath = Environment.getExternalStorageDirectory().toString() + "/DCIM/SelfieMaster/";
	private ArrayList<MediaInfo> mMediaInfo = new ArrayList<MediaInfo>();
	public  int MicroFilmID = -1;
	public  boolean InApp = false;
	/**
	 * Parallel lists: entry i of each comes from mMediaInfo entry i, and only rescandata fills
	 * them.
	 */
	private ArrayList<String> 	mPath 	 	= new ArrayList<String>();
	private ArrayList<Integer>  mType 	 	= new ArrayList<Integer>();
	private ArrayList<Integer>  mRotate  	= new ArrayList<Integer>();
	private ArrayList<Long> 	mDate 	 	= new ArrayList<Long>();
	private ArrayList<Double> 	mLatitude 	 = new ArrayList<Double>();
	private ArrayList<Double> 	mLongitude 	 = new ArrayList<Double>();

	public ProcessGL.CreateCropImageTask mTempTask;
	public SparseArray<Bitmap> mImageCache = new SparseArray<Bitmap>(10);
	public SparseArray<ProcessGL.CreateCropImageTask> mImageTaskCache = new SparseArray<ProcessGL.CreateCropImageTask>(10);
	public long  mStartDate 	 	= 0;
	public long  mEndDate 	 	    = 0;
	public Bitmap mCompleteBitmap;
	public String mCompleteBitmapDir = mSavePath + "temp/";
	public String mCompleteBitmapFilePath = mSavePath + "temp/.temp.jpeg";
	public String mNoMediaFilePath = mSavePath + "temp/.nomedia";
	public boolean mCompleteShow = true;
	public int mPickPhotosNumber = 50;
	public int mMixThemeTimeLimit = 5;
	public int ImagemaxEdge = 960;
	private Object mLock = new Object();
    private ThreadPool mBitmapThreadPool;
    private ThreadPool mLocationThreadPool;
    private SmartBrightnessManager mSmartBrightnessManager;

    public MicroFilmImpl() {
        super();
        initCustomizeFeature();
        registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    private void initCustomizeFeature() {
        CustomizeFeature.getInstance();
    }

    @Override 
	public void onCreate() { 
		    super.onCreate();

		try {
			StrictMode.ThreadPolicy gfgPolicy =
					StrictMode.getThreadPolicy();
			// Extends the current policy rather than replacing it, so disk reads and writes on
			// this thread stop being flagged.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(gfgPolicy).permitDiskWrites()
					.permitDiskReads().build());
		} catch (Exception e) {
			e.printStackTrace();
		}

		PermissionCheck.GetPermissionState(this);
		// getTotalMemorySize returns megabytes, so devices with more than 1024 MB of RAM pick 60
		// photos.
		if (getTotalMemorySize() > 1024) {
			mPickPhotosNumber = 60;
		} else {
			mPickPhotosNumber = 50;
		}
		// With the defaults, 3840 * 960 * 50 = 184,320,000; the count multiply is done in long.
		long needMemory = 3840 * ImagemaxEdge;
		needMemory *= mPickPhotosNumber;

		// Shrink the maximum image edge so the picked photos fit into 70% of the heap
		long maxMemory = Runtime.getRuntime().maxMemory();
		// Example: a 256 MB heap gives about 187.9 million; 60 photos need 221,184,000, so
		// switchEdge = 187.9M / 60 / 3840 ≈ 815, made 816 below.
		if (maxMemory > 0 && maxMemory * 0.7 < needMemory) {
			int switchEdge = (int) ((maxMemory * 0.7f) / mPickPhotosNumber / 3840f);
			if (switchEdge < ImagemaxEdge) {
				// The edge is only lowered here, and never below 200.
				if (switchEdge > 200)
					ImagemaxEdge = switchEdge;
				else
					ImagemaxEdge = 200;
			}
		}
		if (ImagemaxEdge % 2 != 0) ImagemaxEdge += 1;
		Log.e("MediaPool", "Device Memory(RAM): " + getTotalMemorySize() + ", PickPhotosNumber: " + mPickPhotosNumber + ", MixThemeTimeLimit: " + mMixThemeTimeLimit + ", heapSize: " + maxMemory +  ", , ImagemaxEdge: " + ImagemaxEdge);
		GaUtils.initTrackerInstance(this);
		prepareSmartBrightness(this);
	}

	/**
	 * Total RAM in megabytes via integer division of totalMem by 1,048,576, so 3.5 GB reports
	 * 3584.
	 */
	public long getTotalMemorySize() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager =
				(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		long availMemAsDouble = memoryInfo.totalMem;
		availMemAsDouble = availMemAsDouble / (1024 * 1024);

		return availMemAsDouble;
	}


	public ArrayList<MediaInfo> getMediaInfo(){
		return mMediaInfo;
	}

	public void replaceMediaInfo(ArrayList<MediaInfo> mInfo){
		mMediaInfo = mInfo;
	}
	
	public void addInfo(MediaInfo mInfo){
		synchronized(mLock){
			mMediaInfo.add(mInfo);
		}
	}

	/**
	 * A start date of 0 means unset, so the first date is taken as is; the end date is a running
	 * maximum.
	 */
	private void UpdateStartEndDate(MediaInfo mInfo) {
		if (mStartDate == 0) {
			mStartDate = mInfo.getDate();
		} else if (mInfo.getDate() < mStartDate) mStartDate = mInfo.getDate();
		if (mInfo.getDate() > mEndDate) mEndDate = mInfo.getDate();
	}

	/**
	 * Destroy runs before removal; later items shift down one index, so their CountId is off by
	 * one until setCountId runs.
	 */
	public void removeInfo(int id){
		synchronized(mLock){
			mMediaInfo.get(id).Destroy();
			mMediaInfo.remove(id);
		}
	}
	
	/**
	 * Clears the parallel lists and date range, refills them in list order and recomputes start
	 * and end as minimum and maximum date: dates 300, 100, 200 give start 100, end 300.
	 */
	public void rescandata(){
		synchronized(mLock){
			mPath.clear();
			mType.clear(); 
			mRotate.clear(); 
			mDate.clear(); 
			mLatitude.clear();
			mLongitude.clear();
			mStartDate = 0;
			mEndDate = 0;
			for(int i=0;i<mMediaInfo.size();i++){
				mPath.add(mMediaInfo.get(i).getPath());
				mType.add(mMediaInfo.get(i).getType());
				mRotate.add(mMediaInfo.get(i).getRotate());
				mDate.add(mMediaInfo.get(i).getDate());
				mLatitude.add(mMediaInfo.get(i).getLatitude());
				mLongitude.add(mMediaInfo.get(i).getLongitude());
				UpdateStartEndDate(mMediaInfo.get(i));
				// The first item sets both ends of the range, overwriting what UpdateStartEndDate
				// set.
				if (i == 0) {
					mStartDate = mMediaInfo.get(i).getDate();
					mEndDate = mMediaInfo.get(i).getDate();
				} else {
					if (mStartDate == 0) {
						mStartDate = mMediaInfo.get(i).getDate();
					} else if (mMediaInfo.get(i).getDate() < mStartDate) mStartDate = mMediaInfo.get(i).getDate();
					if (mMediaInfo.get(i).getDate() > mEndDate) mEndDate = mMediaInfo.get(i).getDate();
				}
			}
		}
	}
    
	/**
	 * Sets each item's CountId to its current index, such as after a removal.
	 */
	public void setCountId(){
		synchronized(mLock){
			for(int i =0;i<mMediaInfo.size();i++){
				mMediaInfo.get(i).CountId = i;
			}
		}
	}
	
	public ArrayList<String> getPath(){
		return mPath;
	}

    /**
     * Built on first call and reused; synchronized on this Application so concurrent first calls
     * create one pool.
     */
    public synchronized ThreadPool getLocationThreadPool() {
        if (mLocationThreadPool == null) {
            mLocationThreadPool = new ThreadPool(1, 1, "Event-Location-pool");
        }
        return mLocationThreadPool;
    }

    public synchronized ThreadPool getBitmapThreadPool() {
        if (mBitmapThreadPool == null) {
            mBitmapThreadPool = new ThreadPool(4, 8, "Event-Bitmap-pool");
        }
        return mBitmapThreadPool;
    }

	@Override 
	public void onTerminate() { 
		super.onTerminate();
	}

	
	/**
	 * Application has no onDestroy callback, so this runs only when called directly; it destroys
	 * each MediaInfo before emptying the list.
	 */
	public void onDestroy(){
		synchronized(mLock){
			mPath.clear();
			mType.clear(); 
			mRotate.clear(); 
			mDate.clear(); 
			mLatitude.clear();
			mLongitude.clear();
			for(int i =0;i<mMediaInfo.size();i++){
				mMediaInfo.get(i).Destroy();
			}
			mMediaInfo.clear();
		}
	}

    /**
     * Leaves the manager null when unsupported; the resume and pause callbacks check for null.
     */
    private void prepareSmartBrightness(Context context) {
        if (CustomizeFeature.isSupportSmartBrightness()) {
            mSmartBrightnessManager = new SmartBrightnessManager(context);
        }
    }

    /**
     * From API 24, resets resource density to the device's stable DPI; earlier versions keep their
     * density.
     */
    private void ChangeToDefaultDpi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            displayMetrics.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            Configuration configuration = this.getResources().getConfiguration();
            configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            getResources().updateConfiguration(configuration, displayMetrics);
        }
    }

    private ActivityLifecycleCallbacks mLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            ChangeToDefaultDpi();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            GaUtils.sendView(activity.getClass().getSimpleName());
        }
        @Override
        public void onActivityResumed(Activity activity) {
            // Registering on resume and unregistering on pause keeps brightness handling attached
            // only while an activity is in the foreground.
            if (mSmartBrightnessManager != null) {
                mSmartBrightnessManager.register(activity);
            }
        }
        @Override
        public void onActivityPaused(Activity activity) {
            if (mSmartBrightnessManager != null) {
                mSmartBrightnessManager.unRegister(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    };
}
