/*
 * Runs gender and age prediction on a bitmap with the TensorFlow Lite image classifier, and can
 * save debug images to external storage. The public predict checks the face SDK license, creates a
 * classifier when none is passed in, and calls the private predict. That method either detects
 * faces, crops the main face and classifies the crop, or scales the whole bitmap to 224 by 224 and
 * classifies it. Its result always holds three slots, and only slot 1 can carry a result. The
 * public predict wraps the three slots in a PredictResults object.
 */
package com.teltario.gallery.userprofile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.teltario.gallery.cluster.FaceSDK;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.filtershow.crop.CropUtils;
import com.teltario.gallery.settings.SettingUtils;
import com.sensetime.faceapi.model.FaceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ClassifyUtils {

    /**
     * A mean and std of 127.5 map channel values 0..255 onto -1..1, for example (0 - 127.5) /
     * 127.5 = -1 and (255 - 127.5) / 127.5 = 1; the result is null when the model file cannot be
     * loaded.
     */
    public static TensorFlowImageClassifier startClassifier(AssetManager assetManager) {
        String MODEL_FILE = "mobileNet_weights_v4_3size_no_quantize.tflite";
        int INPUT_SIZE = 224;
        float IMAGE_MEAN = 127.5f;
        float IMAGE_STD = 127.5f;


        return TensorFlowImageClassifier.create(assetManager, MODEL_FILE, INPUT_SIZE, INPUT_SIZE, IMAGE_MEAN, IMAGE_STD);
    }

    public static PredictResults predict(Context context,
                                         TensorFlowImageClassifier classifier,
                                         Bitmap bitmap,
                                         FaceSDK faceSDK,
                                         boolean needFaceDetection) {
        // The license result is only logged, and prediction goes ahead either way.
        boolean initFaceSDKSucceed = faceSDK.initLicense(context);
        if (!initFaceSDKSucceed) {
            Log.d("ClassifyUtils", "init faceSDK");
        }

        // A classifier created here is not handed back to the caller, so each call that passes
        // null loads the model again.
        if(classifier == null) {
            classifier = startClassifier(context.getAssets());
        }

        // classifier can still be null here if create failed to load the model, which gives a
        // result with all three slots null.
        if(bitmap != null && classifier != null) {
            ArrayList<GenderAge> genderAgeArrayList = predict(context, classifier, faceSDK, bitmap, needFaceDetection);
            // Indexes 0 to 2 are always present, because every branch of the private predict adds
            // exactly three entries.
            return new PredictResults(genderAgeArrayList.get(0), genderAgeArrayList.get(1), genderAgeArrayList.get(2));
        } else {
            return new PredictResults(null, null, null);
        }
    }

    //GenderAge[0]: origin face space result
    //GenderAge[1]: sense time default result
    //GenderAge[2]: sense time double result
    private static ArrayList<GenderAge> predict(Context context, TensorFlowImageClassifier classifier, FaceSDK faceSDK, Bitmap procBitmap, boolean needFaceDetection) {
        ArrayList<GenderAge> genderAgeArrayList = new ArrayList<>();

        Log.d("ClassifyUtils", "predict with needFaceDetection=" + needFaceDetection);
        // Each branch adds three entries: slots 0 and 2 are always null, and slot 1 is a result or
        // null.
        if (needFaceDetection) {
            //SenseTime face detect
            FaceInfo[] faceInfoArray = faceSDK.getFaceDetector().detect(procBitmap);

            //origin face space result, disabled
            genderAgeArrayList.add(null);

            if(faceInfoArray != null) {
                //get bitmap of default crop rect
                FaceInfo faceInfo = faceInfoArray[faceInfoArray.length > 1 ? CropUtils.chooseMainFace(faceInfoArray) : 0];
                Bitmap senseTimeBitmap = CropUtils.cropSenseTimeDefaultFace(procBitmap, faceInfo);
                // A developer setting saves the cropped face to external storage for inspection.
                if (SettingUtils.isDevelopUserProfileFaceImage(context)) {
                    saveBitmap(context, senseTimeBitmap, "crop_face.jpg");
                }
                long startTime = System.currentTimeMillis();
                genderAgeArrayList.add(new GenderAge(classifier.inferenceImage(senseTimeBitmap)));
                long endTime = System.currentTimeMillis();
                float costTime = (float)(endTime - startTime);
                Log.d("ClassifyUtils", "inferenceTime=" + costTime + " ms");

                //get bitmap of captured more area rect, disabled
                genderAgeArrayList.add(null);
            } else {
                // When detection returns null, both remaining slots are filled with null, so the
                // list still has three entries.
                Log.d("ClassifyUtils", "no face detected");
                genderAgeArrayList.add(null);
                genderAgeArrayList.add(null);
            }
        } else {
            // Scales the whole image to 224 by 224, the input size that startClassifier passes to
            // the classifier.
            Bitmap ModelBitmap = Bitmap.createScaledBitmap(procBitmap, 224, 224, true);
            //origin face space result, disabled
            genderAgeArrayList.add(null);

            //get Predicted gender & age
            genderAgeArrayList.add(new GenderAge(classifier.inferenceImage(ModelBitmap)));

            //get bitmap of captured more area rect, disabled
            genderAgeArrayList.add(null);
        }

        return genderAgeArrayList;
    }
    public static void saveBitmap(Context context, Bitmap bitmap, String fileName) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "face_unlock_image";
        File destPath = new File(path);
        // mkdirs also returns false when the folder already exists, so this log does not always
        // mean the folder is missing.
        boolean ret = destPath.mkdirs();
        if (!ret) {
            Log.i("ClassifyUtils", "Make dir failed");
        }
        File destImage = new File(destPath, fileName);
        // Removes any earlier file with the same name before writing the new one.
        if (destImage.exists()) {
            boolean delete = destImage.delete();
            Log.d("ClassifyUtils", "delete success=" + delete);
        }
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(destImage);
            // Writes PNG data whatever extension fileName has; the quality value of 100 has no
            // effect on the lossless PNG format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fs);
            fs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in every case, so the stream is closed even when compression throws.
            Utils.closeSilently(fs);
        }
        // Asks the media scanner to index the new file so that it appears in media queries.
        MediaScannerConnection.scanFile(context,
                new String[]{destImage.getAbsolutePath()}, null, null);
    }
}
