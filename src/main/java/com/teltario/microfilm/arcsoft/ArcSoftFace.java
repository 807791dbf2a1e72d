/*
 * Static entry point to native face detection: ArcSoftInit loads, links and initializes the
 * library, and getFaceInfo runs under one lock, returning null until initialization has fully
 * succeeded.
 */
package com.teltario.microfilm.arcsoft;

import android.graphics.Bitmap;
import android.util.Log;

public class ArcSoftFace{
	
	private final static String TAG = "ArcSoft";
	
	private static ArcSoft mArcSoft;
	
	private static boolean LINK_LIB_SUCCESS = false;
	private static boolean INITIALIZED_FACELIB = false;
	private static Object mObject = new Object();
	
	public static void ArcSoftInit(){
		
		mArcSoft = new ArcSoft();
		
		if(mArcSoft.IsLoad()){
			LINK_LIB_SUCCESS = mArcSoft.linkLib();
			
			if(LINK_LIB_SUCCESS){
				mArcSoft.initArcsoftFaceDetection();
				mArcSoft.initArcsoftFaceRecognition();
				INITIALIZED_FACELIB = true;
			}
		}
		
		Log.e(TAG, "LOAD_LIB_SUCCESS:" + mArcSoft.IsLoad() + 
				", LINK_LIB_SUCCESS:" + LINK_LIB_SUCCESS);
	}
	
	/**
	 * Copies the bitmap's w * h pixels row by row into an int array, so 640x480 gives 307,200
	 * entries, and passes them to the native call; a thrown Exception is logged and yields null.
	 */
	public static int[] getFaceInfo( Bitmap bitmap){
		synchronized(mObject){
			if( !INITIALIZED_FACELIB || mArcSoft == null)
				return null;
			
			int[] drawtable = null;

			synchronized (mObject) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				int[] pix = new int[w * h];
				bitmap.getPixels(pix, 0, w, 0, 0, w, h);
				try {
					drawtable = mArcSoft.getFaceInfo(pix, w, h);
				} catch (Exception e) {
					Log.d(TAG, e.toString());
					drawtable = null;
				}
			}
			
			return drawtable;
		}
	}
}
