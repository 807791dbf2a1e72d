/*
 * Predicts gender and age from a bitmap with a TensorFlow Lite model that is memory-mapped from
 * the system userclassifier folder. create builds the interpreter and allocates the input and
 * output buffers, which every inferenceImage call then reuses. Each call packs the bitmap's pixels
 * into normalized RGB floats, runs the model, which writes two gender probabilities and a 21-bin
 * age distribution, and returns three Recognitions in the order male, female, age. The bitmap has
 * to be inputSizeX by inputSizeY, because getPixels fills mIntValues, which holds exactly that
 * many pixels.
 */
package com.teltario.gallery.userprofile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.tensorflow.lite.Interpreter;

/**
 * A classifier that predicts gender and age from face images using TensorFlow Lite.
 */
public class TensorFlowImageClassifier{

    private float mImageMean;
    private float mImageStd;

    // Pre-allocated buffers.
    private Vector<String> mLabels = new Vector<String>();
    /**
     * Pixel scratch array of inputSizeX × inputSizeY ARGB ints, refilled on each call.
     */
    private int[] mIntValues;
    /**
     * Index 0 is the female probability and index 1 the male probability, matching mLabels.
     */
    private float[] mOutputsGender;
    private float[] mOutputsAgePin;

    private ByteBuffer mInputData;
    private Interpreter mInterpreter;
    private int mInputSizeX;
    private int mInputSizeY;

    private TensorFlowImageClassifier() {

    }

    /**
     * Initializes a TensorFlow Lite interpreter for classifying images.
     *
     * @param assetManager  Not used; the model is read from the system folder.
     * @param modelFilename The file name of the model in the system folder.
     * @param inputSizeX    The input width.
     * @param inputSizeY    The input height.
     * @param imageMean     The assumed mean of the image values.
     * @param imageStd      The assumed std of the image values.
     * @return the classifier, or null if the model could not be loaded
     */
    public static TensorFlowImageClassifier create(
            AssetManager assetManager,
            String modelFilename,
            int inputSizeX,
            int inputSizeY,
            float imageMean,
            float imageStd) {

        TensorFlowImageClassifier c = new TensorFlowImageClassifier();
        // Label order female, male follows the order of the model's gender output.
        c.mLabels.add("female");
        c.mLabels.add("male");

        try {
            c.mInterpreter = new Interpreter(loadModelFile(assetManager, modelFilename));
            Log.d("TensorFlowImageClassifier", modelFilename + " model load success");
        } catch (IOException e) {
            Log.d("TensorFlowImageClassifier", modelFilename + " model load fail: "+
                    e.getClass().getSimpleName());
            // Returns null when the model cannot be read, so callers have to check the result.
            return null;
        }

        c.mInputSizeX = inputSizeX;
        c.mInputSizeY = inputSizeY;
        c.mImageMean = imageMean;
        c.mImageStd = imageStd;

        c.mIntValues = new int[inputSizeX * inputSizeY];
        // Pre-allocate buffers.
        c.mInputData = ByteBuffer.allocateDirect(1 * 4 * inputSizeX * inputSizeY * 3);
        // The buffer allocated above holds 4 bytes × 3 channels × X × Y, which for 224 × 224 is
        // 602,112 bytes; native byte order is the order in which the interpreter reads a direct
        // buffer.
        c.mInputData.order(ByteOrder.nativeOrder());
        c.mOutputsGender = new float[2];
        // Twenty-one age bins, which getAgeValue weights by their index.
        c.mOutputsAgePin = new float[21];

        return c;
    }

    private static MappedByteBuffer loadModelFile(AssetManager assetManager, String modelFilename)
            throws IOException {
        String actualFilename = "/system/etc/userclassifier/" + modelFilename;
        RandomAccessFile f = new RandomAccessFile(new File(actualFilename), "r");
        try {
            FileChannel riteFC = (f).getChannel();
            // The file is opened read-only and the entire file is mapped; the mapping remains
            // valid after the file is closed in the finally.
            return riteFC.map(FileChannel.MapMode.READ_ONLY, 0, riteFC.size());
        } finally {
            f.close();
        }
    }


    List<Classifier.Recognition> inferenceImage(Bitmap bitmap) {

        convertBitmapToByteBuffer(bitmap);

        Map<Integer, Object> outputMap = new HashMap<>();
        // Each field is wrapped as the single row of a [1][n] array, so the interpreter writes its
        // results straight into mOutputsGender and mOutputsAgePin.
        outputMap.put(0, new float[][]{mOutputsGender});
        outputMap.put(1, new float[][]{mOutputsAgePin});

        // Run the inference call.
        mInterpreter.runForMultipleInputsOutputs(new Object[]{mInputData}, outputMap);


        Log.d("TensorFlowImageClassifier", mLabels.get(0) + " prob:" + mOutputsGender[0]
                + " / " + mLabels.get(1) + " prob:" + mOutputsGender[1] +
                " / age=" + getAgeValue(mOutputsAgePin));

        final List<Classifier.Recognition> recognitions = new ArrayList<>();

        // The order male, female, age is what GenderAge reads by index 0, 1 and 2.
        recognitions.add(new Classifier.Recognition("Male", mLabels.get(1), mOutputsGender[1], null));
        recognitions.add(new Classifier.Recognition("Female", mLabels.get(0), mOutputsGender[0], null));
        recognitions.add(new Classifier.Recognition("age", "age", ((float) getAgeValue(mOutputsAgePin)), null));

        return recognitions;
    }

    private void convertBitmapToByteBuffer(Bitmap bitmap) {
        if (mInputData == null) {
            return;
        }
        // Rewinding makes each call overwrite the buffer from position 0 instead of writing after
        // the previous image.
        mInputData.rewind();

        bitmap.getPixels(mIntValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        long startTime = SystemClock.uptimeMillis();
        int pixel = 0;
        // pixel advances once per inner step, so the buffer receives the pixels in the same
        // row-major order getPixels produced; i and j only bound the count at X × Y.
        for (int i = 0; i < mInputSizeX; ++i) {
            for (int j = 0; j < mInputSizeY; ++j) {
                final int val = mIntValues[pixel++];
                // Takes red, green and blue from the ARGB int and drops alpha; for example, a red
                // value of 255 becomes (255 - 127.5) / 127.5 = 1.0.
                mInputData.putFloat((((val >> 16) & 0xFF) - mImageMean) / mImageStd);
                mInputData.putFloat((((val >> 8) & 0xFF) - mImageMean) / mImageStd);
                mInputData.putFloat(((val & 0xFF) - mImageMean) / mImageStd);
            }
        }
        long endTime = SystemClock.uptimeMillis();
        Log.d("TensorFlowImageClassifier", "Timecost to put values into ByteBuffer: " + Long.toString(endTime - startTime));
    }
    /**
     * Weights bin i by i, so the dot product gives the expected bin index.
     */
    private int getAgeValue(float[] outputsAgePin) {
        float[] tmp = new float[21];
        for (int i = 0; i<21; i++)
            tmp[i] = Float.valueOf(i);
        return MatrixDot(outputsAgePin, tmp);
    }
    private int MatrixDot(float[] probs, float[] tmp) {
        float result = 0.0f;
        for (int i=0; i< 21; i++){
            result += probs[i] * tmp[i];
        }
        // The expected index is multiplied by 4.76 and truncated, for example 5.5 × 4.76 = 26.18
        // gives 26; if the probabilities sum to 1, the result is at most 20 × 4.76 = 95.2, which
        // gives 95.
        return (int) (result * 4.76);
    }
}
