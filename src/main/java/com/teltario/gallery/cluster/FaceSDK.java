/*
 * Owns the native face engines the gallery shares: a detector, a verifier that turns a face into
 * feature bytes, a cluster engine and an attribute engine that gives cover and quality.
 * initLicense copies the three models and imports the licence, setting the flag that isReady
 * reports. The initFaceSDK and initFaceSdk* methods, or the getters lazily, create the engines,
 * and the release methods free them. extractImageFeatures runs detection, then feature and
 * attribute extraction per face, and faceCluster regroups the cluster engine's labels into
 * ClusterResult objects.
 */
package com.teltario.gallery.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.sensetime.faceapi.FaceAttribute;
import com.sensetime.faceapi.FaceCluster;
import com.sensetime.faceapi.FaceDetect;
import com.sensetime.faceapi.FaceLibrary;
import com.sensetime.faceapi.FaceVerify;
import com.sensetime.faceapi.LicenseHelper;
import com.sensetime.faceapi.model.CvPixelFormat;
import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceConfig;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.FaceOrientation;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.ResultCode;
import com.sensetime.faceapi.utils.ColorConvertUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceSDK {
    private static final String TAG = FaceSDK.class.getSimpleName();

    private FaceDetect mFaceDetector = null;
    private FaceVerify mFaceVerifier = null;
    private FaceCluster mFaceCluster = null;
    private FaceAttribute mFaceAttribute = null;
    private boolean mLicensed = false;

    /**
     * Created lazily by getFaceSDK under the class lock. release frees the engines but keeps this
     * instance.
     */
    private static FaceSDK sFaceSDK;

    /**
     * The SDK instance the gallery's pages share.
     */
    public static synchronized FaceSDK getFaceSDK() {
        if (sFaceSDK == null) {
            sFaceSDK = new FaceSDK();
        }
        return sFaceSDK;
    }

    /**
     * Whether the licence check has passed, so that faces can be detected and clustered.
     */
    public boolean isReady() {
        return mLicensed;
    }

    // Check and import license
    //-----------------------------------------------------------------------
    public boolean initLicense(Context context) {
        // Returns false as soon as a model copy fails or the licence import gives a nonzero
        // result. mLicensed becomes true only when all three models are in place and the licence
        // is accepted. The engines later read these models from getModelDirPath.
        if (!FileUtils.copyModelIfNeed(context, "M_Verify_MimicG2Pruned_Surveillance_3.25.0.model")) return false;
        if (!FileUtils.copyModelIfNeed(context, "M_Cluster_L2G_Common_MLP_3.25.0.model")) return false;
        if (!FileUtils.copyModelIfNeed(context, "M_Attribute_Muti_Quality_Cover.1.1.0.model")) return false;

        if (LicenseHelper.initLicense(FileUtils.readFileFromAssets(context, "license.lic")) != 0) {
            Log.e(TAG, "License expired!");
            return false;
        }
        FaceDetect.showInsideModel();
        mLicensed = true;
        return true;
    }

    // Init APIs
    //-----------------------------------------------------------------------
    public void initFaceSDK(Context context) {
        // The verifier is built before the cluster engine, so initFaceCluster attaches this
        // verifier rather than creating its own.
        initFaceDetector();
        initFaceVerifier(context);
        initFaceCluster(context);
        initFaceAttribute(context);

        Log.i(TAG, "init done");
        Log.i(TAG, "face threshold: " + mFaceDetector.getFaceThreshold());
        Log.i(TAG, mFaceVerifier.getVersion());
        setDebugMode();
    }

    public void initFaceSdkDetector() {
        // Each initFaceSdk* method creates its engine only while the field is null, so repeated
        // calls keep the existing instance.
        if(mFaceDetector == null) {
            initFaceDetector();
            setDebugMode();
            FaceDetect.showInsideModel();
        }
    }

    public void initFaceSdkVerifier(Context context) {
        if(mFaceVerifier == null) {
            initFaceVerifier(context);
            setDebugMode();
            Log.i(TAG, mFaceVerifier.getVersion());
        }
    }

    public void initFaceSdkCluster(Context context) {
        if (mFaceCluster == null) {
            initFaceCluster(context);
            setDebugMode();
        }

    }

    public void initFaceSdkAttribute(Context context) {
        if (mFaceAttribute == null) {
            initFaceAttribute(context);
            setDebugMode();
        }
    }

    private void setDebugMode() {
        Log.i(TAG, "setDebugMode, setDebug to FALSE");
        FaceLibrary.setDebug(false);
    }

    // Initialize face detector, verifier, cluster and attribute
    //-----------------------------------------------------------------------
    private void initFaceDetector() {
        mFaceDetector = new FaceDetect();
    }

    private void initFaceVerifier(Context context) {
        mFaceVerifier = new FaceVerify(FileUtils.getModelDirPath(context)+"M_Verify_MimicG2Pruned_Surveillance_3.25.0.model");
    }

    /**
     * Uses the same lock as releaseSdkCluster and breakCluster. A missing verifier is created here
     * because setVerifyInstance is given one.
     */
    private synchronized void initFaceCluster(Context context) {
        mFaceCluster = new FaceCluster(FileUtils.getModelDirPath(context)+"M_Cluster_L2G_Common_MLP_3.25.0.model");
        if (mFaceVerifier == null) {
            initFaceVerifier(context);
            Log.e(TAG, "get face verifier without initialization?");
        }
        mFaceCluster.setVerifyInstance(mFaceVerifier);
    }

    private void initFaceAttribute(Context context) {
        mFaceAttribute = new FaceAttribute(FileUtils.getModelDirPath(context)+"M_Attribute_Muti_Quality_Cover.1.1.0.model", FaceConfig.FaceImageResize.DEFAULT_CONFIG);
    }

    // Get initialized instances
    //-----------------------------------------------------------------------
    public FaceDetect getFaceDetector() {
        // Every getter creates its engine on first use and logs an error, so callers get an engine
        // even when no init method ran.
        if (mFaceDetector == null) {
            initFaceDetector();
            Log.e(TAG, "get face detector without initialization?");
        }
        return mFaceDetector;
    }

    public FaceVerify getFaceVerifier(Context context) {
        if (mFaceVerifier == null) {
            initFaceVerifier(context);
            Log.e(TAG, "get face verifier without initialization?");
        }
        return mFaceVerifier;
    }

    public FaceCluster getFaceCluster(Context context) {
        if (mFaceCluster == null) {
            initFaceCluster(context);
            Log.e(TAG, "get face cluster without initialization?");
        }
        return mFaceCluster;
    }

    public FaceAttribute getFaceAttribute(Context context) {
        if (mFaceAttribute == null) {
            initFaceAttribute(context);
            Log.e(TAG, "get face attribute without initialization?");
        }
        return mFaceAttribute;
    }

    /**
     * Detects the faces in a given bitmap and extracts a feature and attributes for each of them.
     *
     * @param mediaStoreID id of the image, logged and stored in each ImageFeature
     * @param inSampleSize sample size the bitmap was decoded with, used to rescale the face rects
     * @param originalBitmap the decoded image
     *
     * @return  A list of ImageFeature of the current bitmap, or null if no face was found.
     */
    public List<IFaceFeatureInfo> extractImageFeatures(Context context, int mediaStoreID, String imagePath, String title, long dateTaken, Bitmap originalBitmap,
                                                final int inSampleSize, FaceOrientation initOrientation) {
        long tStart = System.currentTimeMillis();

        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // Odd sizes are trimmed to even ones for the BGR buffer. For example, 1001*750 becomes
        // 1000*750, which needs 2,250,000 bytes with a row stride of 3*1000.
        if (width % 2 == 1) width--;
        if (height % 2 == 1) height--;
        byte[] imageColor = new byte[width * height * 3];
        List<IFaceFeatureInfo> imageFeature = new ArrayList<IFaceFeatureInfo>();

        Log.i(TAG, "extracting " + mediaStoreID + " (path = " + imagePath + "): " + width + "*" + height);
        try {
            // createBitmap with this matrix resizes the bitmap to width*height (scale 1000/1001 in
            // the example), so the BGR copy matches imageColor. With even sizes the scale is 1.
            float scaleWidth = ((float) width) / originalBitmap.getWidth();
            float scaleHeight = ((float) height) / originalBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            ColorConvertUtil.getBGRFromBitmap(Bitmap.createBitmap(originalBitmap, 0, 0,
                    originalBitmap.getWidth(), originalBitmap.getHeight(),
                    matrix, true), imageColor);
            FaceDetect fd = getFaceDetector();
            FaceInfo[] faceInfo = fd.detect(imageColor, CvPixelFormat.BGR888, width, height, 3*width, initOrientation);

            if (faceInfo != null && faceInfo.length > 0) {
                for (FaceInfo oneFace : faceInfo) {
                    // The verifier and attribute engines come through their getters for each face,
                    // so they are created on demand if this is their first use.
                    byte[] tmpFeature = getFaceVerifier(context).getFeature(imageColor, CvPixelFormat.BGR888, width, height, 3*width, oneFace);

                    FaceAttrInfo faceAttrInfo = getFaceAttribute(context).attribute(
                            imageColor, CvPixelFormat.BGR888, width, height, 3 * width, oneFace);

                    int faceCover = faceAttrInfo.cover;
                    // The attribute quality is divided by 100, so 85 becomes 0.85. It becomes the
                    // feature's getQuality, while the qual argument is passed as 0.
                    float faceQuality = faceAttrInfo.quality / 100f;

                    ImageFeature feature = new ImageFeature(mediaStoreID, imagePath, title, dateTaken,
                            tmpFeature, inSampleSize, oneFace, 0, faceCover, faceQuality);

                    imageFeature.add(feature);
                }
            } else {
                Log.e(TAG, "no face in this one");
                // With no face the result is null, not an empty list.
                return null;
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        long tEnd = System.currentTimeMillis();
        long tDelta = tEnd - tStart;
        float elapsedSeconds = tDelta / 1000.0F;
        Log.i(TAG, "id " + mediaStoreID + " extracted, cost time = " + elapsedSeconds + "sec");

        return imageFeature;
    }


    /**
     * Each element must be an ImageFeature, because qualities and members are read through casts.
     * The method returns null when the engine call fails. Otherwise it returns one ClusterResult
     * per distinct label, in order of first appearance.
     */
    public List<ClusterResult> faceCluster(Context context, List<IFaceFeatureInfo> allFeatures) {
        // Serves as input (the current group ids) and as the labels read below after
        // faceClusterEx.
        int[] clusterResult = new int[allFeatures.size()];
        float[] faceQualities = new float[allFeatures.size()];
        int idx = 0;
        for (IFaceFeatureInfo feature : allFeatures) {
            // group ids 1 and 2 are passed to the cluster as 0
            clusterResult[idx] = (feature.getGroupId() == 2
                    || feature.getGroupId() == 1) ? 0 : feature.getGroupId();
            faceQualities[idx] = ((ImageFeature) feature).getQuality();
            idx++;
        }

        int faceClusterRet = -1;
        // If either call throws, faceClusterRet stays -1 and goes through the same result checks.
        try {
            getFaceCluster(context).loadQualityThreshold(faceQualities);
            faceClusterRet = getFaceCluster(context).faceClusterEx(allFeatures, clusterResult);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // E_FAIL and every other non-OK code both give null, so a caller cannot tell them apart.
        if (faceClusterRet == ResultCode.E_FAIL.getValue()) {
            Log.w(TAG, "initialization fail, retry");
            return null;
        }

        if (faceClusterRet != ResultCode.OK.getValue()) {
            Log.e(TAG, "cluster fail, result = " + ResultCode.getDescription(faceClusterRet));
            return null;
        }

        Log.w(TAG, "start rearranging group");
        List<ClusterResult> clusterResults = new ArrayList<ClusterResult>();
        // Each feature does a linear search over the groups found so far. For example, labels [5,
        // 3, 5] give group 5 with features 0 and 2, then group 3 with feature 1.
        for (int i = 0; i < clusterResult.length; i++) {
            ClusterResult tmpClusterRet = null;
            for(ClusterResult oneClusterResult : clusterResults) {
                if (oneClusterResult.getGroupId() == clusterResult[i]) {
                    tmpClusterRet = oneClusterResult;
                    break;
                }
            }
            if (tmpClusterRet == null) {
                tmpClusterRet = new ClusterResult(clusterResult[i]);
                clusterResults.add(tmpClusterRet);
            }
            tmpClusterRet.addFaceFeature((ImageFeature) allFeatures.get(i));
        }

        return clusterResults;
    }

    public void release() {
        // The verifier is also released inside releaseSdkCluster, and the null check makes that
        // second call do nothing.
        releaseSdkDetector();
        releaseSdkVerifier();
        releaseSdkCluster();
        releaseSdkAttribute();
        Log.w(TAG, "release");
    }

    public void releaseSdkDetector() {
        if (mFaceDetector != null) {
            mFaceDetector.release();
            mFaceDetector = null;
        }
    }

    public void releaseSdkVerifier() {
        if (mFaceVerifier != null) {
            mFaceVerifier.release();
            mFaceVerifier = null;
        }
    }

    public synchronized void releaseSdkCluster() {
        // The verifier was attached to the cluster engine through setVerifyInstance, and it is
        // freed here as well. The getters recreate both lazily.
        releaseSdkVerifier();
        if (mFaceCluster != null) {
            mFaceCluster.release();
            mFaceCluster = null;
        }
    }

    public void releaseSdkAttribute() {
        if (mFaceAttribute != null) {
            mFaceAttribute.release();
            mFaceAttribute = null;
        }
    }

    public synchronized void breakCluster() {
        // Does nothing when the cluster engine has not been created or was released.
        if (mFaceCluster != null) {
            mFaceCluster.breakCluster();
        }
    }


}
