/*
 * Runs face detection and recognition over the gallery's local photos and bundles the contact
 * features built on the results. initialize links one shared face engine and creates a Handler
 * whose messages record whether a detection thread or a database scan thread is running.
 * StartFaceDetect and scanFaceDB start those threads, which end up in faceDetect, scanAllPhoto,
 * startDetect and scanDB; all four are static synchronized, so they never overlap. Detection
 * extracts face features and stores them through the app's stamp manager, and recommendation
 * methods compare features with a 0.6 score cutoff. The rest reads contacts, builds round contact
 * heads and sends dial, message or mail intents.
 */
package com.teltario.gallery.face;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.provider.FaceImageMap;
import com.teltario.gallery.provider.StampImages;
import com.teltario.gallery.provider.StampUtils;
import com.teltario.gallery.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FaceUtils {

	/**
	 * When true, enables the extra Log.d calls in detection and scanning; no other behaviour
	 * depends on it.
	 */
	private static boolean DEBUG = false;

	/**
	 * This engine is shared by detection, feature extraction and matching. It is created in
	 * initialize, so those methods expect initialize to have run first; detectFace uses its own
	 * per-thread engines instead.
	 */
	public static ArcSoftFace arcsoftface;
	/**
	 * Set from outside through setLoadLib; initialize links the engine only when this is already
	 * true.
	 */
	private static boolean LOAD_LIB_SUCCESS = false;
	/**
	 * True once linkLib succeeded. IsSoFileExist reports it, and it makes later initialize calls
	 * return early.
	 */
	private static boolean LINK_LIB_SUCCESS = false;
	/**
	 * Becomes true on the first initialize that gets past the early return, whether or not linking
	 * succeeded.
	 */
	private static boolean LINK_LIB_DONE = false;

	/**
	 * Pairs each image path with one face id. getRecommendPhotoMediaSetPath fills it and
	 * tagContactIDByPaths reads it, so the two must be called in that order. destroy sets it to
	 * null, and the next recommendation call creates it again.
	 */
	private static ArrayList<FaceInfoCache> mFaceInfoCache = new ArrayList<FaceInfoCache>();
	/**
	 * The contact that getRecommendPhotoMediaSetPath was called for. A value of 0 makes
	 * tagContactIDByPaths do nothing.
	 */
	private static int mFaceContactIdCache = 0;

	/**
	 * Guards against initialising or releasing the detection and recognition engines twice.
	 */
	private static boolean INITIALIZED_FACELIB = false;
	/**
	 * True while startDetect is in its main loop, which stops uninitArcsoftFace from releasing the
	 * engine in the middle of a pass.
	 */
	private static boolean FACE_DETECTION_PROCESSING = false;
	/**
	 * When true, each stored face sends a change notification on the face map URI.
	 */
	private static boolean FACE_NOTIFY_STATUS = true;

	/**
	 * Set and cleared only by handler messages 0 and 1 and by stopFaceDetect. Because the handler
	 * sets it, it turns true when the handler processes the message, not at the moment the thread
	 * starts.
	 */
	private static boolean FaceDetecting = false;
	/**
	 * Set and cleared by handler messages 2 and 3 and by stopFaceScan. scanFaceDB starts no new
	 * thread while it is true.
	 */
	private static boolean FaceScaning = false;	
	/**
	 * The activity whose Application detectFace reads to check whether face detection is switched
	 * on.
	 */
	private static AbstractEPhotoActivity mEPhoto = null;

	/**
	 * StartFaceDetect sets this and startDetect clears it at the start of each pass. A request
	 * that arrives during a pass therefore makes faceDetect run one more pass.
	 */
	private static boolean DETECT_AGAIN = true;
	/**
	 * Set through scanFaceAgain. When scanDB finishes and finds it true, scanDB clears it and runs
	 * once more.
	 */
	private static boolean SCAN_AGAIN = false;
	/**
	 * Detection threads that are still tracked. Access to the list is synchronized on the list
	 * itself in StartFaceDetect and stopFaceDetect.
	 */
	private static ArrayList<Thread> mFaceDetectThread = new ArrayList<Thread>();
	private static ArrayList<Thread> mFaceScanThread = new ArrayList<Thread>();
	/**
	 * Created without a Looper argument, so it posts to the thread that called initHandler. That
	 * thread needs a Looper, normally the main thread.
	 */
	private static Handler mHandler;
	private static Object lock = new Object();
	/**
	 * Serialises tagContactIDByPaths calls so that two taggings cannot interleave over the shared
	 * cache.
	 */
	private static Object taggedlock = new Object();

	/**
	 * Holds one engine per thread id for detectFace. Entries are added on first use by a thread
	 * and never removed here.
	 */
	public static HashMap<Long, ArcSoftFace> mArcSoftFacePoor = new HashMap<Long, ArcSoftFace>();

	/**
	 * The activity is stored even when the library is already linked. Only the first successful
	 * link creates the engine and the handler.
	 */
	public static void initialize(AbstractEPhotoActivity gallery) {
		synchronized (lock) {
			mEPhoto = gallery;
			if (LINK_LIB_SUCCESS)
				return;

			LINK_LIB_DONE = true;
			arcsoftface = new ArcSoftFace();
			if (LOAD_LIB_SUCCESS) {
				// linkLib is tried only if setLoadLib(true) came earlier; otherwise
				// LINK_LIB_SUCCESS stays false and later calls will retry.
				LINK_LIB_SUCCESS = arcsoftface.linkLib();
			}
			Log.d("Ed", "LINK_LIB_SUCCESS = " + LINK_LIB_SUCCESS);

			initHandler();
		}
		// Runs outside the lock. It reports the current face-detection switch to the analytics
		// tracker, but only when the library is linked.
		if (IsSoFileExist()) {
			AsusGalleryTracker.sendActionSwitchDefault(gallery, "Face Detection", EPhotoAppImpl.isOpenFaceDetection(gallery));
		}
	}

	private static void initHandler() {
		// Message codes: 0 and 1 mark detection started and finished, 2 and 3 mark scanning
		// started and finished. Message 3 also dismisses the ProgressDialog passed in obj. Because
		// the handler runs on its own thread, the dialog is dismissed on the UI thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {
					case 0:
						FaceDetecting = true;
					break;
		
					case 1:				
						FaceDetecting = false;
					break;

					case 2:
						FaceScaning = true;
					break;
		
					case 3:
						FaceScaning = false;
						if (msg.obj != null)
							((ProgressDialog) msg.obj).dismiss();
					break;
				}
			}
		};
	}

	/**
	 * Drops the activity reference and the recommendation cache. The thread lists are only
	 * emptied; stopFaceDetect and stopFaceScan are the methods that interrupt the threads.
	 */
	public static void destroy() {
		mEPhoto = null;
		if (mFaceInfoCache != null) {
			mFaceInfoCache.clear();
			mFaceInfoCache = null;
		}
		if (mFaceDetectThread != null) {
			mFaceDetectThread.clear();
		}

		if (mFaceScanThread != null) {
			mFaceScanThread.clear();
		}
	}

	/**
	 * Removes threads that have already ended, so the lists keep only running threads. It collects
	 * them first and removes them afterwards, which avoids changing the list while iterating over
	 * it.
	 */
	private static void clearstopthread(ArrayList<Thread> mthreads) {
		ArrayList<Thread> discardlist = new ArrayList<Thread>();
		Iterator<Thread> discardthreads = mthreads.iterator();

		while(discardthreads.hasNext()) {

			Thread mthread = discardthreads.next();
			if (!mthread.isAlive())
				discardlist.add(mthread);
		}
		if (!discardlist.isEmpty())
			mthreads.removeAll(discardlist);

		discardlist.clear();
	}

	public static void setLoadLib(boolean status) {
		LOAD_LIB_SUCCESS = status;
	}

	/**
	 * Copies the bitmap's ARGB pixels row by row into an array of w*h ints (640x480 gives 307200)
	 * and passes it to the shared engine. Any exception is logged and the method returns null.
	 * startDetect reads the result in groups of five ints per face.
	 */
	public static int[] getFaceInfo(Bitmap bitmap) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] mfaceinfo = null;
		int[] src_pix = new int[w * h];
		bitmap.getPixels(src_pix, 0, w, 0, 0, w, h);

		try {
			mfaceinfo = arcsoftface.getFaceInfo(src_pix, w, h);
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		}

		return mfaceinfo;
	}

	/**
	 * Idempotent: both engines are initialised only when the flag is false. Matching loops call it
	 * once per row at no extra cost.
	 */
	public static void initArcsoftFace() {
		if (!INITIALIZED_FACELIB) {
			arcsoftface.initArcsoftFaceDetection();
			arcsoftface.initArcsoftFaceRecognition();

			INITIALIZED_FACELIB = true;
		}
	}

	/**
	 * Does nothing while a detection pass is running. Matching code that finishes during a pass
	 * therefore leaves the engine in place for startDetect.
	 */
	public static void uninitArcsoftFace() {
		if (INITIALIZED_FACELIB && !FACE_DETECTION_PROCESSING) {
			arcsoftface.uninitArcsoftFaceDetection();
			arcsoftface.uninitArcsoftFaceRecognition();

			INITIALIZED_FACELIB = false;
		}
	}

	/**
	 * Uses the same pixel copy as getFaceInfo. The face is given by one five-int group in FaceRes,
	 * and the method returns null on any exception.
	 */
	public static byte[] extractFeature(Bitmap bitmap, int[] FaceRes) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] src_pix = new int[w * h];
		byte[] mfeature = null;

		bitmap.getPixels(src_pix, 0, w, 0, 0, w, h);

		try {
			mfeature = arcsoftface.extractFRFeature(src_pix, FaceRes, w, h);
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		}

		return mfeature;
	}

	/**
	 * Reports whether linking succeeded, not whether a file is present.
	 */
	public static boolean IsSoFileExist() {
		return LINK_LIB_SUCCESS;
	}

	public static boolean IsDoSoFileCheck() {
		return LINK_LIB_DONE;
	}

	/**
	 * Each pass first marks new photos as undetected, then detects them. It repeats while
	 * DETECT_AGAIN is true, which StartFaceDetect can set again during a pass.
	 */
	private static synchronized void faceDetect(EPhotoApp mApp) {
		do {
			scanAllPhoto(mApp);
			startDetect(mApp);
		} while (DETECT_AGAIN);
	}

	/**
	 * Collects every non-favorites item that the face database does not know by path and file
	 * path, then hands all their paths to the stamp manager in one call. startDetect later picks
	 * them up through isNeedDetectedByPath.
	 */
	private static synchronized void scanAllPhoto(EPhotoApp mApp) {

		MediaSet mMediaSet = mApp.getDataManager().getMediaSet("/local/all");
		synchronized (DataManager.LOCK) {
			// The reload happens under DataManager.LOCK so that it does not race other users of
			// the same media set.
			mMediaSet.reload();
		}

		Thread mRunningthread = Thread.currentThread();
		ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
		for (int i = 0; i < mMediaSet.getSubMediaSetCount(); i++) {

			MediaSet currentSet = mMediaSet.getSubMediaSet(i);
			if (!currentSet.isFavoritesAlbum()) {
				ArrayList<MediaItem> mItemlist = currentSet.getMediaItem(0, currentSet.getMediaItemCount());
				// The interrupt check stops only the inner loop; the outer loop still visits the
				// remaining albums, but their item loops end at once.
				for (int j = 0; j < mItemlist.size() && !mRunningthread.isInterrupted(); j++) {
					MediaItem mediaItem = mItemlist.get(j);

					if (!mApp.getEPhotoStampManager().isInFaceDBByPath(mediaItem.getPath(), mediaItem.getFilePath())) {
						mItems.add(mediaItem);
					} else {
						if (DEBUG)
							Log.d("FaceUtils", "path: " + mediaItem.getPath() + " is detected");
					}
				}
			}
		}

		Path[] paths = new Path[mItems.size()];
		for (int i = 0; i< mItems.size(); i++) {
			paths[i] = mItems.get(i).getPath();
		}

		// Called even when the array is empty.
		mApp.getEPhotoStampManager().setUndetectWithImagePathArray(paths);
	}

	private static synchronized void startDetect(EPhotoApp mApp) {
		if (DEBUG)
			Log.d("FaceUtils", "FaceDetection start");

		// Set before the engine is initialised so that matching code calling uninitArcsoftFace
		// cannot release it during the loop.
		FACE_DETECTION_PROCESSING = true;
		initArcsoftFace();

		MediaSet mMediaSet = mApp.getDataManager().getMediaSet("/local/all");
		synchronized (DataManager.LOCK) {
			mMediaSet.reload();
		}

		// Cleared after the reload, so only requests that arrive from here on cause another pass
		// in faceDetect.
		DETECT_AGAIN = false;
		Thread mRunningthread = Thread.currentThread();

		for (int i = 0; i < mMediaSet.getSubMediaSetCount() && !mRunningthread.isInterrupted(); i++) {

			MediaSet currentSet = mMediaSet.getSubMediaSet(i);
			if (!currentSet.isFavoritesAlbum()) {
				ArrayList<MediaItem> mItemlist = currentSet.getMediaItem(0, currentSet.getMediaItemCount());
				for (int j = 0; j < mItemlist.size() && !mRunningthread.isInterrupted(); j++) {
			
					MediaItem mediaItem = mItemlist.get(j);
					if (mApp.getEPhotoStampManager().isNeedDetectedByPath(mediaItem.getPath())) {

						String mimeType = mediaItem.getMimeType();
						if (mimeType == null)
							mimeType = "";

						// Videos (media type 4) and GIFs are marked as having no faces
						if (mediaItem.getMediaType() == 4 || mimeType.equalsIgnoreCase("image/gif")) {

							// Such items are marked as having no faces only if their media row
							// still points to a file on disk.
							if (checkImageExist(mApp, mediaItem.getContentUri())) {
								mApp.getEPhotoStampManager().setDetectWithImagePath(mediaItem.getPath(), false, true);
							}

						} else {

							ThreadPool mThreadPool = mApp.getFaceDetectThreadPool();
							boolean upsidedown = false;
							if (mediaItem.getRotation() == 180) {
								upsidedown = true;
							}

							// Decodes the image on the app's face detection pool and blocks this
							// thread until the bitmap is ready. A null bitmap leaves the item
							// unmarked, so a later pass tries it again.
							Bitmap tempBitmap = mThreadPool.submit(mediaItem.requestImage(5)).get();
							if (tempBitmap != null) {

								// Images with 180-degree rotation are turned upright before
								// detection. Both detection and feature extraction then work in
								// the rotated image's coordinates.
								if (upsidedown)
									tempBitmap = getUpsideDownBitmap(tempBitmap);

								int[] faceinfo = getFaceInfo(tempBitmap);

								// A one-element result means no face was found. Any longer result
								// holds five ints per face, so a result of length 10 yields two
								// faces.
								if (faceinfo != null && faceinfo.length != 1) {
									int[] FaceRes = new int[5];

									// The image's status is updated once, before its faces are
									// processed. Face rows are written only when this call returns
									// 1.
									int update = mApp.getEPhotoStampManager().setDetectWithImagePath(mediaItem.getPath(), true, true);
									for (int faceinfo_index = 0; faceinfo_index < faceinfo.length; faceinfo_index += 5) {

										// Copies one face's group of five into FaceRes, the layout
										// extractFeature expects.
										FaceRes[0] = faceinfo[faceinfo_index];
										FaceRes[1] = faceinfo[faceinfo_index + 1];
										FaceRes[2] = faceinfo[faceinfo_index + 2];
										FaceRes[3] = faceinfo[faceinfo_index + 3];
										FaceRes[4] = faceinfo[faceinfo_index + 4];

										byte[] feature = extractFeature(tempBitmap, FaceRes);
										// The existence check is repeated for each face, so an
										// image deleted during extraction stores no further faces.
										if (feature != null && checkImageExist(mApp, mediaItem.getContentUri())) {

											if (update == 1) {

												if (upsidedown) {
													// Coordinates are mapped back to the unrotated image
													// only for storage, after extraction has used the
													// rotated ones. FaceRes is replaced by a new array,
													// which the next face then fills.
													FaceRes = getUpsideDownFaceRes(FaceRes, tempBitmap.getWidth(), tempBitmap.getHeight());
												}

												// The stamp manager receives the coordinates with
												// each pair swapped: index 1 before 0 and 3 before
												// 2, followed by index 4 and the feature.
												mApp.getEPhotoStampManager().setFaceInfoToDB(mediaItem.getPath(), mediaItem.getFilePath(), FaceRes[1], FaceRes[0], FaceRes[3], FaceRes[2], FaceRes[4], feature);
											}

											if (FACE_NOTIFY_STATUS) {
												mApp.getContentResolver().notifyChange(FaceImageMap.CONTENT_URI, null);
											}
	
										} else {
											if (DEBUG)
												Log.d("FaceUtils", " extractFeature fail !!! ");

										}
									}

								} else if (faceinfo != null && checkImageExist(mApp, mediaItem.getContentUri())) {
									mApp.getEPhotoStampManager().setDetectWithImagePath(mediaItem.getPath(), false, true);
								}

								// The decoded (or rotated) bitmap is recycled only after every
								// face on it has been processed.
								tempBitmap.recycle();
							}
						}
	
					} else {
						if (DEBUG)
							Log.d("FaceUtils", "path: " + mediaItem.getPath() + " is detected");
					}
				}
			}
		}

		// Reached even after an interrupt, so the engine is released at the end of every pass that
		// leaves the loop normally.
		FACE_DETECTION_PROCESSING = false;
		uninitArcsoftFace();
		if (DEBUG)
			Log.d("FaceUtils", "FaceDetection done");
	}

	/**
	 * Turns a box found in an image rotated 180 degrees back into the original image's
	 * coordinates. Each corner becomes its opposite, so the x and y pairs swap. For width 400,
	 * height 300 and a box of 50,60,150,200, the result is 250,100,350,240, and index 4 is copied
	 * unchanged.
	 */
	private static int[] getUpsideDownFaceRes(int[] res, int width, int height) {

		int[] newFaceRes = new int[5];
		newFaceRes[0] = width - res[2];
		newFaceRes[1] = height - res[3];
		newFaceRes[2] = width - res[0];
		newFaceRes[3] = height - res[1];
		newFaceRes[4] = res[4];

		return newFaceRes;
	}

	/**
	 * Returns a new, filtered bitmap rotated 180 degrees. The source bitmap is left as it is.
	 */
	private static Bitmap getUpsideDownBitmap(Bitmap bmp) {

		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bmp , 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

		return rotatedBitmap;
	}

	/**
	 * Looks up the DATA column for the URI and returns true only if the row exists and its path
	 * names a file on disk. A missing cursor or any exception gives false.
	 */
	public static boolean checkImageExist(EPhotoApp mApp, Uri contentUri) {

		ContentResolver cr = mApp.getAndroidContext().getContentResolver();
		String[] proj = { MediaStore.Images.Media.DATA };

		boolean isImageExist = false;
		Cursor cursor = cr.query(contentUri, proj, null, null,null);
		try {
			if (cursor != null) {
				cursor.moveToFirst(); 
				if (cursor.getCount() > 0) {
					String filePath = cursor.getString(0);

					if ((new File(filePath)).exists())
						isImageExist = true;
				}
			}
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return isImageExist;
	}

	/**
	 * Returns the display name of the row matching the contact id. If there is no row, or the name
	 * is null, it returns the empty string.
	 */
	public static String getDisplayNameByContactID(Activity activity, long id) {

		String name = "";
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME};      
		ContentResolver cr = activity.getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + "=" + id, null, null);
		try {
			if (cursor != null && cursor.moveToFirst())  { 
				do {
					int i = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					if (cursor.getString(i) == null)
						name = "";
					else
						name = cursor.getString(i);           

				} while (cursor.moveToNext()); 
			}
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return name;
	}

	/**
	 * Same query and result as the Activity overload, but it takes any Context.
	 */
	public static String getDisplayNameByContactID(Context context, long id) {

		String name = "";
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME};      
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + "=" + id, null, null);
		try {
			if (cursor != null && cursor.moveToFirst())  { 
				do {
					int i = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					if (cursor.getString(i) == null)
						name = "";
					else
						name = cursor.getString(i);           

				} while (cursor.moveToNext()); 
			}
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return name;
	}	

	/**
	 * Returns up to three distinct contact ids whose tagged face feature scores above 0.6 against
	 * refFeature. Unused slots stay 0.
	 */
	public static long[] getRecommendContactIdByFeature(EPhotoApp mApp, byte[] refFeature) {

		long[] recommendID = new long[3];
		int i;
		int SEARCH_THRESHOLD = 100;
		int counter = 0;

		// Zero marks an empty slot in the filling logic below.
		for (i = 0; i < recommendID.length; i++)
			recommendID[i] = 0;

		Cursor cursor = mApp.getEPhotoStampManager().getTagedFaceInfoCursor();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					byte[] probeFeature;
					float res;

					i = cursor.getColumnIndex("feature");
					probeFeature = cursor.getBlob(i);

					// Initialised inside the loop because the call is idempotent. The finally
					// block releases the engine unless a detection pass is using it.
					initArcsoftFace();                                    
					res = arcsoftface.FacePairMatching(refFeature, probeFeature); 				
					if (res > 0.6f) {

						i = cursor.getColumnIndex("contact_id");
						long id = cursor.getLong(i);

						// Slots fill in the order matches are found. An id already in an earlier
						// slot is skipped, and filling the third slot ends the search.
						if (recommendID[0] == 0) {
							recommendID[0] = id;
						} else if (recommendID[1] == 0 && recommendID[0] != id){
							recommendID[1] = id;
						} else if (recommendID[2] == 0 && recommendID[0] != id && recommendID[1] != id){
							recommendID[2] = id;
							break;
						}
					}

					// Stops after 101 rows: the counter reaches 101 on the 101st row, whether or
					// not it matched.
					if (++counter > SEARCH_THRESHOLD)
						break;

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
				Log.d("FaceUtils", e.toString());
		} finally {
		    if (cursor != null)
		        cursor.close();
		    uninitArcsoftFace();
		}

		return recommendID;
	}

	/**
	 * Takes the feature of the face in the given image that is tagged with contact_id. It compares
	 * that feature with every face whose contact id is 0 and returns the distinct image paths that
	 * score above 0.6. For each path it caches the first matching face id for tagContactIDByPaths.
	 */
	public static ArrayList<Path> getRecommendPhotoMediaSetPath(EPhotoApp mApp, Path path, int contact_id) {

		// Each call replaces the previous recommendation, so the cache matches only the latest
		// contact.
		if (mFaceInfoCache != null)
			mFaceInfoCache.clear();
		else {
			mFaceInfoCache = new ArrayList<FaceInfoCache>();
		}

		byte[] mfeature = null;
		mFaceContactIdCache = contact_id;
		mFaceContactIdCache = contact_id;

		ArrayList<Path> mPath = new ArrayList<Path>();
		Cursor cursor = mApp.getEPhotoStampManager().getFaceInfoByImagePath(path);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int i = cursor.getColumnIndex("contact_id");
					long id = cursor.getLong(i);

					// The first face in this image tagged with the contact supplies the reference
					// feature.
					if (id == contact_id) {
						i = cursor.getColumnIndex("feature");
						mfeature = cursor.getBlob(i);
						break;
					}  
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		} finally {
			if (cursor != null)
			    cursor.close();
		}

		// With no reference feature, the method returns an empty list and the cache stays empty.
		if (mfeature != null) {
	
			Cursor fcursor = mApp.getEPhotoStampManager().getFaceInfoCursorByContactID(0);
			try {
				if (fcursor != null) {
					if (fcursor != null && fcursor.moveToFirst()) {
						do {
							int i = fcursor.getColumnIndex("feature");
							byte[] probeFeature = fcursor.getBlob(i);
							
							initArcsoftFace();							
							float res = arcsoftface.FacePairMatching(mfeature, probeFeature);
							if (res > 0.6f) { 
								
								i = fcursor.getColumnIndex("image_id");
								// The path parameter is reused here to hold each matching face's
								// image path.
								path = StampUtils.getImagePathFromId(fcursor.getLong(i));
								
								// Only the first matching face of an image is cached. A second
								// face in the same image is not tagged later.
								if (!mPath.contains(path)) {							
									mPath.add(path);

									i = fcursor.getColumnIndex("face_id");
									FaceInfoCache faceinfo = new FaceInfoCache(path, fcursor.getLong(i));
									mFaceInfoCache.add(faceinfo);
								}
							}
							
							
						} while (fcursor.moveToNext());
					}
				}
			} catch (Exception e) {
				Log.d("FaceUtils", e.toString());
			} finally {
			    if (fcursor != null)
			    	fcursor.close();
			}
		}

		uninitArcsoftFace();
		return mPath;
	}

	/**
	 * Tags the cached face of each given path with the cached contact, then refreshes each image's
	 * all-tagged flag. It does nothing unless getRecommendPhotoMediaSetPath has filled the cache
	 * for a non-zero contact.
	 */
	public static void tagContactIDByPaths(EPhotoApp mApp, ArrayList<Path> paths) {

		synchronized (taggedlock) {

			if (mFaceInfoCache != null && !mFaceInfoCache.isEmpty() && mFaceContactIdCache != 0) {

				for (int i = 0; i < paths.size(); i++) {
					// Paths that are not in the cache return 0 and are skipped.
					if (getID(paths.get(i)) != 0)
						mApp.getEPhotoStampManager().tagContactToFaceInfo(getID(paths.get(i)), mFaceContactIdCache);
				}

				for (Path path : paths) {
					mApp.getEPhotoStampManager().setFaceAllTaggedByPath(path, isAlltagged(mApp, path));
				}
			}
		}
	}

	/**
	 * Returns false as soon as any face of the image has contact id 0, and true if every face is
	 * tagged. It moves to the first row without checking the cursor.
	 */
	private static boolean isAlltagged(EPhotoApp mApp, Path path) {

		Cursor mFaceCursor = mApp.getEPhotoStampManager().getFaceInfoByImagePath(path);
		try {
		mFaceCursor.moveToFirst();
		do {
			
			int index = mFaceCursor.getColumnIndex("contact_id");
            long id = mFaceCursor.getLong(index);

            if (id == 0)
            	return false;

		} while (mFaceCursor.moveToNext());
		} finally {
			mFaceCursor.close();
		}

		return true;
	}

	/**
	 * Linear search of the cache by path string. Returns 0 when the path is not present.
	 */
	private static long getID(Path path) {

		for (int i = 0; i < mFaceInfoCache.size(); i++) {
			if (mFaceInfoCache.get(i).containPath(path))
				return mFaceInfoCache.get(i).getFaceIdByPath(path);
		}

		return 0;
	}

	/**
	 * Reads the contact's HAS_PHONE_NUMBER column as an integer. A missing contact, a null value
	 * or a parse error returns false.
	 */
	public static boolean hasPhoneNumber(EPhotoApp mApp, long contact_id) {

		Cursor cursor = mApp.getAndroidContext().getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				null, 
				ContactsContract.Contacts._ID + "=" + contact_id, 
				null,
				null);

		try {
			if (cursor != null && cursor.moveToFirst()) {  			
				int index = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
				String IsPhone = cursor.getString(index);
				if(Integer.parseInt(IsPhone) > 0)
					return true;
			}
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		} finally {
		    if (cursor != null)
			    cursor.close();
		}

		return false;
	}

	/**
	 * Returns null, not an empty list, when the contact has no phone number. Otherwise it lists
	 * the contact's numbers with their type and label.
	 */
	public static ArrayList<SimpleContact> getPhoneCallInfos(EPhotoApp mApp, long contact_id) {

		ArrayList<SimpleContact> data = new ArrayList<SimpleContact>();
		if (!hasPhoneNumber(mApp, contact_id)) {
			data = null;
		} else {

			Cursor cursor = mApp.getAndroidContext().getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null, 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contact_id, 
					null,
					null);
			try {
				if (cursor != null && cursor.moveToFirst()) {

					do {
						int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						String number =cursor.getString(index);

						index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
						int type = cursor.getInt(index);

						index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
						String label =cursor.getString(index);

						SimpleContact tmp = new SimpleContact(mApp, number, type, label);
						boolean duplicate = false;
						// Numbers are compared as exact strings. The first occurrence is kept and
						// later repeats are dropped.
						for (int i = 0; i < data.size(); i++) {
							if(data.get(i).mData.equals(tmp.mData)){
								duplicate = true;
							}
						}
						if (!duplicate) {
							data.add(tmp);
						}

					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				Log.d("FaceUtils", e.toString());
			} finally {
			    if (cursor != null)
				    cursor.close();
			}
		}

		return data;
	}

	/**
	 * Returns every email row of the contact without de-duplication. The list is empty, never
	 * null, when there are none.
	 */
	public static ArrayList<SimpleContact> getMailInfos(EPhotoApp mApp, long contact_id) {

		ArrayList<SimpleContact> data = new ArrayList<SimpleContact>();

		Cursor cursor = mApp.getAndroidContext().getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				null, 
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contact_id,
				null,
				null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do{
					int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
					String number = cursor.getString(index);

					index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
					int type = cursor.getInt(index);

					index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
					String label =cursor.getString(index);

					SimpleContact tmp = new SimpleContact(mApp, number, type, label);
					data.add(tmp);

				}while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		} finally {
			if (cursor != null)
			    cursor.close();
		}

		return data;
	}

	public static void PhoneCall(final Activity activity, final String number) {

		// Opens the dialer with the number filled in; it does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		activity.startActivity(intent);
	}

	/**
	 * Sends the image at path as an attachment to the number. The first installed messaging
	 * package found, in the order below, receives it; if none is installed, nothing is started.
	 */
	public static void SendMessage(final EPhotoActivity activity, String number, Path path) {

		Uri uri = activity.getDataManager().getContentUri(path);
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mmsto:" + number));
		intent.putExtra("address", number);
		intent.putExtra("subject", "");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("image/*");

		String mActivityPackageName = null;
		if (checkAPExist(Intent.ACTION_SEND, "com.android.mms", activity)){
			mActivityPackageName = "com.android.mms";
		}else if (checkAPExist(Intent.ACTION_SEND, "com.teltario.message", activity)) {
			mActivityPackageName = "com.teltario.message";
		}else if (checkAPExist(Intent.ACTION_SEND, "com.teltario.cnmessage", activity)){
			mActivityPackageName = "com.teltario.cnmessage";
		}

		if (mActivityPackageName != null){
			String mActivityInfoName =getActivityInfoName(activity,mActivityPackageName);

			// The target component is named explicitly, so the system chooser is not shown.
			ComponentName component= new ComponentName(mActivityPackageName, mActivityInfoName);
			intent.setComponent(component);
			activity.startActivity(intent);
		}
	}

	public static String getActivityInfoName(EPhotoActivity activity,String string) {

		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> infos = packageManager.queryIntentActivities(
				new Intent(Intent.ACTION_SEND).setType("image/*"), 0);

		String mActivityInfoName =  null;
		for (int i = 0; i < infos.size(); i++) {
			String mPackageName = infos.get(i).activityInfo.packageName;
			if(mPackageName .equals(string)){

				mActivityInfoName = infos.get(i).activityInfo.name;
				break;
			}
		}

		return mActivityInfoName;
	}

	/**
	 * Each setType call replaces the previous one, so the intent goes out with type
	 * message/rfc822. That type limits the choice to mail apps.
	 */
	public static void SendMail(final EPhotoActivity activity,String mail, Path path) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_STREAM, activity.getDataManager().getContentUri(path));
		intent.setType("image/*");
		intent.setType("application/octet-stream"); 
		intent.setType("message/rfc822"); 			
		activity.startActivity(intent);
	}

	/**
	 * Asks for another detection pass. It starts a new thread only when no detection is marked as
	 * running; otherwise the DETECT_AGAIN flag makes the running loop go round again.
	 */
	public static void StartFaceDetect(final EPhotoApp app) {

		if (mHandler == null)
			initHandler();

		DETECT_AGAIN = true;

		if (!FaceDetecting) {

			Thread thread = new Thread() {			
				@Override
				public void run() {
					try
				    {
						mHandler.sendEmptyMessage(0);
						// Waits two seconds before the pass. An interrupt during this wait ends
						// the thread through the catch block, and message 1 still clears the
						// running flag.
						sleep(2000);
						faceDetect(app);

				    } catch(Exception e) {
				    	e.printStackTrace();
				    } finally {
						mHandler.sendEmptyMessage(1);
				    }
				}

			};

			thread.start();

			// Dead threads are removed before the new one is recorded, so stopFaceDetect
			// interrupts only live ones.
			synchronized (mFaceDetectThread) {
				clearstopthread(mFaceDetectThread);
				mFaceDetectThread.add(thread);
			}
		}
	}

	public static boolean checkAPExist(String action,String apName,EPhotoActivity activity) {

		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> infos = packageManager.queryIntentActivities(
				new Intent(action).setType("image/*"), 0);
		for (int i = 0; i < infos.size(); i++) {
			String mPackageName = infos.get(i).activityInfo.packageName;
			if(mPackageName .equals(apName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the centre of the first detected face, or (0,0) when the bitmap is unusable, the
	 * feature is off or the library is missing, or when no face is found.
	 */
	public static Point detectFace(Bitmap bitmap) {

		Point p = new Point();
		if (bitmap == null || bitmap.isRecycled() || (mEPhoto == null)
				|| ((EPhotoAppImpl)mEPhoto.getApplication()) == null)
			return p;

		if (!IsSoFileExist()
				|| !((EPhotoAppImpl)mEPhoto.getApplication()).isOpenFaceDetection()) {
			p.x = 0;
			p.y = 0;
			return p; 
		}

		// One detector instance per calling thread
		long thread_id = Thread.currentThread().getId();
		ArcSoftFace arcsoftface;
		synchronized (mArcSoftFacePoor) {
		// Each thread reuses its own engine instead of the shared one, so calls from different
		// threads do not share engine state.
		arcsoftface = mArcSoftFacePoor.get(new Long(thread_id));

		if (arcsoftface == null) {
			arcsoftface = new ArcSoftFace();
			arcsoftface.linkLib();
			mArcSoftFacePoor.put(new Long(thread_id), arcsoftface);
		}
		}

		int[] mfaceinfo;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] src_pix = new int[w * h];
		bitmap.getPixels(src_pix, 0, w, 0, 0, w, h);

		try {
			mfaceinfo = arcsoftface.getFaceInfoThreadSafe(src_pix, w, h);
		} catch (Exception e) {
			// A one-element result takes the same no-face path as a detector result.
			mfaceinfo = new int[]{0};
			Log.d("FaceUtils", e.toString());
		}

		if (mfaceinfo.length >= 5) {
			// The centre is the average of each pair of bounds. Bounds of 40,60,120,180 give the
			// point (80,120).
			p.x = (mfaceinfo[0] + mfaceinfo[2]) / 2;
			p.y = (mfaceinfo[1] + mfaceinfo[3]) / 2;
		} else {
			p.x = 0;
			p.y = 0;
		}

		return p;
	}

	/**
	 * Builds a contact head framed by the frame drawable. A non-numeric userId uses the zoom-head
	 * drawable. A contact without a photo uses the no-face drawable, unmasked; a real photo is
	 * masked round first. The result has the frame's size, with the head drawn at its top-left
	 * corner.
	 */
	public static Bitmap getFriendHead(AbstractEPhotoActivity activity, String userId) {

		Bitmap photo = null;
		long contactId = -1;
		try {
			contactId = Long.parseLong(userId);
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		}

		if (contactId != -1) {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);
			if (input != null)
				photo = BitmapFactory.decodeStream(input);

		} else {
			// Unlike a missing photo, this drawable still goes through the round mask below.
			photo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.asus_friend_zoom_head);
		}

		if (photo == null)
			photo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.asus_friend_no_face);
		else
			photo = getRoundBitmap(activity, photo);

		Bitmap result;
		Bitmap background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.asus_friend_frame);
		result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(background, 0, 0, null);
		canvas.drawBitmap(photo, 0, 0, paint);

		// Both inputs are recycled, so callers must not keep the photo they passed in through the
		// contact lookup.
		background.recycle();
		photo.recycle();
		return result;
	}

	/**
	 * Scales the source to the mask's size, then draws the mask with DST_IN. The photo keeps only
	 * the pixels where the mask has alpha, and it takes the mask's alpha.
	 */
	private static Bitmap getRoundBitmap(AbstractEPhotoActivity activity, Bitmap src) {

		Bitmap mask = BitmapFactory.decodeResource(activity.getResources(), R.drawable.asus_friend_mask);
		Bitmap bitmap = Bitmap.createScaledBitmap(src, mask.getWidth(), mask.getHeight(), false);
		Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas resultCanvas = new Canvas(result);
		resultCanvas.drawBitmap(bitmap, 0, 0, null);
		resultCanvas.drawBitmap(mask, 0, 0, xferPaint);

		mask.recycle();
		bitmap.recycle();
		return result;
	}

	/**
	 * Returns the contact's photo, or the add-person drawable if there is none. A non-numeric
	 * userId returns null. No mask or frame is applied.
	 */
	public static Bitmap getContactHead(AbstractEPhotoActivity activity, String userId) {

		Bitmap photo = null;
		long contactId;
		try {
			contactId = Long.parseLong(userId);
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
			return null;
		}

		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);
		if (input != null)
			photo = BitmapFactory.decodeStream(input);

		if (photo == null)
			photo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.annotation_face_view_ic_add_person);
		
		return photo;
	}

	/**
	 * Starts a thread that prunes face rows whose image file is gone, unless a scan is already
	 * marked as running. The optional progress dialog is dismissed on the handler thread when the
	 * scan ends, even after an exception.
	 */
	public static void scanFaceDB(final EPhotoApp mApp, Activity context, boolean showprogressdialog) {

		if (mHandler == null)
			initHandler();

		if (!FaceScaning) {

			final ProgressDialog dialog;
			if (showprogressdialog) {
				dialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.gallery_scan_face_db));
			} else {
				dialog = null;
			}

			Thread thread = new Thread() {
			
				@Override
				public void run() {		
					try {
						mHandler.sendEmptyMessage(2);
						scanDB(mApp);
					} catch (Exception e) {
						Log.d("FaceUtils", e.toString());
					} finally {
						Message msg = mHandler.obtainMessage(3);
						msg.obj = dialog;
						msg.sendToTarget();
					}
				}
			};

			thread.start();

			// Unlike the detection list, this list is updated without a lock.
			clearstopthread(mFaceScanThread);
			mFaceScanThread.add(thread);
		}
	}

	/**
	 * Interrupts every tracked detection thread; the scan loops check the interrupt flag and stop.
	 * The running flag is cleared at once rather than through the handler.
	 */
	public static void stopFaceDetect(){

		synchronized (mFaceDetectThread) {
		for (Thread mFaceDetectthread : mFaceDetectThread) {
						
			if (mFaceDetectthread != null) {
				if (!mFaceDetectthread.isInterrupted()) {
					mFaceDetectthread.interrupt();
				}
			}
		}

		mFaceDetectThread.clear();
		}
		FaceDetecting = false;
	}

	/**
	 * Interrupts the tracked scan threads, which check the interrupt flag between rows, and clears
	 * the running flag directly.
	 */
	public static void stopFaceScan() {

		for (Thread mFaceScanthread : mFaceScanThread) {

			if (mFaceScanthread != null) {
				if (!mFaceScanthread.isInterrupted()) {
					mFaceScanthread.interrupt();
				}
			}
		}

		mFaceScanThread.clear();
		FaceScaning = false;
	}

	public static void scanFaceAgain(boolean isagain) {
		SCAN_AGAIN = isagain;
	}

	/**
	 * Deletes every face image row whose file path is null or no longer exists, then notifies
	 * observers of both face URIs. It runs again if scanFaceAgain(true) was called meanwhile.
	 */
	private static synchronized void scanDB(EPhotoApp mApp) {

		Cursor cursor = mApp.getContentResolver().query(StampImages.FaceImage.CONTENT_URI, StampImages.PROJECTION_FACE, null, null, null);
		Thread mRunningthread = Thread.currentThread();

		try {
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					int filepathColumn = cursor.getColumnIndex("image_file_path");
					int idColumn = cursor.getColumnIndex("image_id");
					do {
						if (mRunningthread.isInterrupted())
							break;
						
						String filePath = cursor.getString(filepathColumn);
						long imageId = cursor.getLong(idColumn);
	
						if (filePath == null) {
							Log.e("FaceUtils", "Delete DB path " + filePath);
							mApp.getEPhotoStampManager().deleteImageByImageId(imageId);
							// Deleting a row stops a running detection pass when no new pass is
							// pending, since the pass was built from the earlier list.
							if (!DETECT_AGAIN)
								stopFaceDetect(); 
						} else if (!(new File(filePath)).exists()) {
							Log.d("FaceUtils", "Delete DB path " + filePath);
							mApp.getEPhotoStampManager().deleteImageByImageId(imageId);
							if (!DETECT_AGAIN)
								stopFaceDetect();
						}

					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		} finally {
			if (cursor != null)
			    cursor.close();
		}

		mApp.getContentResolver().notifyChange(StampImages.FaceImage.CONTENT_URI, null);
		mApp.getContentResolver().notifyChange(FaceImageMap.CONTENT_URI, null);

		// The flag is cleared before the recursive call, so each request adds at most one extra
		// run.
		if (SCAN_AGAIN && !mRunningthread.isInterrupted()) {
			scanFaceAgain(false);
			scanDB(mApp);
		}
	}

	/**
	 * True when the contact has at least one email row.
	 */
	public static boolean canSendMail(EPhotoActivity activity, long contact_id) {

		ArrayList<SimpleContact> contact = getMailInfos(activity.getEPhotoApplication(), contact_id);
		if (contact == null || contact.size() <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Needs both a phone number and one of the three messaging packages, which are the same ones
	 * SendMessage tries.
	 */
	public static boolean canSendMessage(EPhotoActivity activity, long contact_id) {

		boolean isMessageExist = checkAPExist(activity, "com.android.mms");
		if (!isMessageExist) {
			isMessageExist = checkAPExist(activity, "com.teltario.message");
		}
		if (!isMessageExist) {
			isMessageExist = checkAPExist(activity, "com.teltario.cnmessage");
		}

		/*
		 * need to check the Contact's number:
		 * if Contact don't have number, can't open message
		 */
		if (!hasPhoneNumber(activity.getEPhotoApplication(), contact_id)) {
			return false;
		}
		if (!isMessageExist) {
			return false;
		}

		return true;
	}

	/**
	 * Calls TelephonyManager.isVoiceCapable through reflection. Any failure, or a non-Boolean
	 * result, counts as false.
	 */
	public static boolean isVoiceCapable(EPhotoActivity activity) {
		Object retObject = null;
		Context androidContext = activity.getAndroidContext();
		TelephonyManager tm = (TelephonyManager)androidContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class clazz = tm.getClass();
			Class[] paramTypes = getParamTypes(clazz, "isVoiceCapable");
			Method method = clazz.getMethod("isVoiceCapable", paramTypes);
			method.setAccessible(true);
			retObject = method.invoke(tm);
		} catch (Exception e) {
			Log.e("FaceUtils", e.toString());
		}
		return retObject instanceof Boolean && (Boolean) retObject;
	}

	/**
	 * Returns the parameter types of the last declared method with that name, or null if there is
	 * none. getMethod treats null as no parameters.
	 */
	public static Class[] getParamTypes(Class cls, String mName) {
		Class[] cs = null;
        Method[] mtd = cls.getDeclaredMethods();
        for (int i = 0; i < mtd.length; i++) {
            if (!mtd[i].getName().equals(mName)) {
                continue;
            }
            cs = mtd[i].getParameterTypes();
        }
        return cs;
    }

	/**
	 * Same check as the public overload, fixed to ACTION_SEND.
	 */
	private static boolean checkAPExist(EPhotoActivity activity, String apName) {
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> infos = packageManager.queryIntentActivities(
				new Intent(Intent.ACTION_SEND).setType("image/*"), 0);
		for (int i = 0; i < infos.size(); i++) {
			String mPackageName = infos.get(i).activityInfo.packageName;
			if (mPackageName.equals(apName))
				return true;
		}

		return false;
	}

	/**
	 * Returns the image size used for detection. Three device names get fixed sizes of 400 or 640;
	 * every other device uses the media item thumbnail size.
	 */
	public static int getDetectSize() {
		if (Build.DEVICE.equals("ASUS_T00E") || Build.DEVICE.equals("ASUS-T00S")) {
			return 400;
		} else if (Build.DEVICE.equals("ASUS_T00N")) {
			return 640;
		} else {
			return MediaItem.sThumbnailTargetSize;
		}
	}

	/**
	 * Finds the contact's first raw contact and writes the photo bytes to its display photo
	 * through a temporary cache file. The copy is done in 16 KB chunks. The activity must be an
	 * AbstractEPhotoActivity. If there is no raw contact, nothing is written.
	 */
	public static void writeDisplayPhoto(long contactId, Activity activity, byte[] photo) {
		long rawContactId = -1;
		Cursor c = null;
		try {
			c = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + " = " + contactId, null, null);
			if (c != null) {
				c.moveToFirst();
				if (c.getCount() > 0) {
					rawContactId = c.getLong(c.getColumnIndex(ContactsContract.RawContacts._ID));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (rawContactId != -1) {
			File file = null;
			try {
				file = ByteToFile(photo, (AbstractEPhotoActivity)activity);
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
			Uri rawContactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
					ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
			try {
				AssetFileDescriptor fd = activity.getContentResolver().openAssetFileDescriptor(rawContactPhotoUri, "rw");

				FileInputStream inputStream = null;
				OutputStream os = null;
				try {
				inputStream = new FileInputStream(file);

				os = fd.createOutputStream();

				int length = 0;
				byte[] buffer = new byte[16 * 1024];
				while ((length = inputStream.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
				} finally {
					if (os != null)
						os.close();
					if (inputStream != null)
						inputStream.close();

					// The descriptor is closed after both streams, inside the same finally block.
					fd.close();
				}

			} catch (IOException e) {
				Log.d("FaceUtils", e.toString());
			}
		}
	}

	/**
	 * Always writes to the same cache file named tmp, replacing what an earlier call wrote.
	 */
	private static File ByteToFile(byte[] data, AbstractEPhotoActivity activity) throws IOException {
		FileOutputStream fos = null;
		File file = new File(activity.getAndroidContext().getCacheDir(), "tmp");
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			fos = new FileOutputStream(file);
			fos.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null)
				fos.close();
		}
		return file;
	}

	/**
	 * If the contact has no raw contacts left, its images lose their all-tagged flag and its faces
	 * are reset through the stamp manager.
	 */
	public static void CheckContact(long contact_id, Activity activity, EPhotoApp mApp) {
		Cursor c = null;
		try {
            c = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + " = " + contact_id, null, null);
            if (c != null) {
            	c.moveToFirst();
            	if (c.getCount() == 0) {
            		//reset image of this contact from data base
            		resetHasFaceByContactId(contact_id, activity, mApp);
            		mApp.getEPhotoStampManager().resetFaceContanctID(contact_id);
            	} 
            }
        } catch (Exception e) {
            Log.d("FaceUtils", e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
	}

	/**
	 * Clears the all-tagged flag of every image the face map links to this contact. It looks
	 * images up by this contact id, so CheckContact calls it before the stamp manager resets that
	 * id.
	 */
	private static void resetHasFaceByContactId(long contact_id, Activity activity, EPhotoApp mApp) {
		Cursor c = null;
		try {
			c = activity.getContentResolver().query(FaceImageMap.CONTENT_URI,
					new String[] { "image_id" }, "contact_id=" + contact_id, null, null);
			if (c != null && c.getCount() > 0) {
				if (c.moveToFirst()) {
					int index = c.getColumnIndex("image_id");
					do{
						mApp.getEPhotoStampManager().ResetAllTaggedByImageID(c.getLong(index));
					}while(c.moveToNext());
				}
			}
		} catch (Exception e) {
			Log.d("FaceUtils", e.toString());
		} finally {
			if (c != null){
				c.close();
			}
		}
	}

	/**
	 * One cache entry: an image path and the face id chosen for it during recommendation.
	 */
	private static class FaceInfoCache {

		private Path mPath;
		private long faceID;

		public FaceInfoCache(Path path, long id) {
			mPath = path;
			faceID = id;
		}

		public boolean containPath(Path path) {
			// Paths are compared by their string form, not by reference.
			return (mPath.toString().equals(path.toString()))? true: false;
		}

		public long getFaceIdByPath(Path path) {
			return faceID;
		}
    }

	/**
	 * A phone number or email address with its type code and custom label, used for the contact
	 * action lists.
	 */
	public static class SimpleContact{
		private String mData = null;
		private int mType = 0;
		private String mLabel = null;
		EPhotoApp mApp;

		public SimpleContact(){
		}

		public SimpleContact(EPhotoApp app,String phone,int type,String label){
			mData = phone;
			mType = type;
			mLabel = label;
			mApp = app;
		}

		public String getData() {
			return mData;
		}

		public String getPhoneDisplayListItem() {
			String displayListItem = null;
			// Type 0 shows the stored custom label. Types 1, 2 and 3 show the home, mobile and
			// work strings, and any other type shows the "other" string. For example, type 2 gives
			// the mobile string, then ": ", then the data.
			switch (mType) {
			case 0:
				displayListItem = mLabel;
				break;
			case 1:
				displayListItem = mApp.getResources().getString(R.string.face_detail_phone_number_home);
				break;
			case 2:
				displayListItem = mApp.getResources().getString(R.string.face_detail_phone_number_mobile);
				break;
			case 3:
				displayListItem = mApp.getResources().getString(R.string.face_detail_phone_number_work);
				break;
			default:
				displayListItem = mApp.getResources().getString(R.string.face_detail_phone_number_other);
				break;
			}
			return displayListItem + ": " + mData;
		}
	}
}
