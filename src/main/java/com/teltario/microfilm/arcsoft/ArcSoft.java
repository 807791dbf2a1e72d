/*
 * Loads the native face library once, when the class is first used, and records success in a
 * static flag that IsLoad reports; the native methods depend on that load.
 */
package com.teltario.microfilm.arcsoft;

public class ArcSoft{
	
	private final String TAG = "ArcSoft";
	private static boolean LOAD_LIB_SUCCESS = false;
	
	static {
		try {
			System.loadLibrary("jni_face_detection_microfilm");
			LOAD_LIB_SUCCESS = true;
		} catch (UnsatisfiedLinkError e){
			System.err.println("WARNING: Could not load library!");
		}
	}
	
	public boolean IsLoad(){
		return LOAD_LIB_SUCCESS;
	}
	
	public ArcSoft(){

	}
	public native boolean linkLib();
	public native void initArcsoftFaceDetection();
	public native void initArcsoftFaceRecognition();
	public native int[] getFaceInfo(int[] ibuf, int nWidth, int nHeight);
	
}
