/*
 * Classifies one sample, given as two int arrays, with a TensorFlow graph and a label file that
 * are both read from the system userclassifier folder. create imports the labels line by line,
 * loads the model, logs the operations named as output and inputs, and reserves a float array
 * whose length equals the class count of the output layer. Each recognize call feeds byteCodes to
 * the first input name and intCodes to the second, runs the graph, fetches the class scores into
 * that reused array, and wraps every score in a Recognition. After close, the inference interface
 * is released and the instance can no longer classify.
 */
package com.teltario.gallery.userclassifier;

import android.util.Log;

import androidx.core.os.TraceCompat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.tensorflow.Operation;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorFlowGenderEmailClassifier implements GenderEmailClassifier {

    /**
     * Length of each input vector; index 0 belongs to inputName[0] and index 1 to inputName[1].
     */
    private int[] inputSize;
    private String[] inputName;
    private int outputSzie;
    private String outputName;

    /**
     * Class labels, where position i labels output slot i.
     */
    private Vector<String> labels = new Vector<>();
    private String[] outputNames;

    private TensorFlowInferenceInterface inferenceInterface;
    private boolean runStats = true;
    /**
     * Class-score buffer reused by every recognize call.
     */
    private float[] outputs;

    private TensorFlowGenderEmailClassifier() {
    }

    public static GenderEmailClassifier create(
            String model,
            String labelFile,
            int[] inputSize,
            String[] inputName,
            String outputName)
            throws IOException {
        TensorFlowGenderEmailClassifier c = new TensorFlowGenderEmailClassifier();
        c.inputName = inputName;
        c.outputName = outputName;

        // Read the label names into memory.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/system/etc/userclassifier/" + labelFile)));
        String line;
        // Each line, empty or not, is appended as a label, so the file has to list classes in the
        // model's output order.
        while ((line = br.readLine()) != null) {
            c.labels.add(line);
        }
        br.close();

        long stamp = System.currentTimeMillis();
        FileInputStream modelStream = new FileInputStream("/system/etc/userclassifier/" + model);
        try {
            // The finally releases the file stream even when importing the graph fails.
            c.inferenceInterface = new TensorFlowInferenceInterface(modelStream);
        } finally {
            modelStream.close();
        }
        Log.d("TensorFlowGenderEmailClassifier", "Load model spent:" + (System.currentTimeMillis() - stamp));

        Operation graphop_out = c.inferenceInterface.graphOperation(outputName);
        if (graphop_out == null) {
            Log.d("TensorFlowGenderEmailClassifier", "graphop_out == null");
        }
        Log.d("TensorFlowGenderEmailClassifier", "graphop" + graphop_out.toString());
        Log.d("TensorFlowGenderEmailClassifier", "name:" + graphop_out.name());
        Log.d("TensorFlowGenderEmailClassifier", "type:" + graphop_out.type());
        Log.d("TensorFlowGenderEmailClassifier", "number outputs:" + graphop_out.numOutputs());
        Log.d("TensorFlowGenderEmailClassifier", "shape:" + graphop_out.output(0).shape().toString());

        // Only logs name, type, output count and shape of each input operation; none of it is
        // kept.
        for (int i=0; i<inputName.length; i++) {
            Operation graphop = c.inferenceInterface.graph().operation(inputName[i]);
            Log.d("TensorFlowGenderEmailClassifier", "graphop" + graphop.toString());
            Log.d("TensorFlowGenderEmailClassifier", "name:" + graphop.name());
            Log.d("TensorFlowGenderEmailClassifier", "type:" + graphop.type());
            Log.d("TensorFlowGenderEmailClassifier", "number outputs:" + graphop.numOutputs());
            Log.d("TensorFlowGenderEmailClassifier", "shape:" + graphop.output(0).shape().toString());
        }

        // The shape of the output is [N, NUM_CLASSES], where N is the batch size.
        int outputSize = (int) graphop_out.output(0).shape().size(1);
        Log.i("TensorFlowGenderEmailClassifier", "Read " + c.labels.size() + " labels, output layer size is " + outputSize);

        c.inputSize = inputSize;
        c.outputSzie = outputSize;

        // Pre-allocate buffers.
        c.outputNames = new String[] {outputName};
        // The class count comes from dimension 1 of the output shape [N, classes]; for a shape of
        // [1, 3] this array holds 3 floats.
        c.outputs = new float[outputSize];

        return c;
    }

    @Override
    public List<Recognition> recognize(int[] byteCodes, int[] intCodes) {
        TraceCompat.beginSection("recognize");

        TraceCompat.beginSection("feed");
        // Shape [1, inputSize[0]]: one row holding the whole byteCodes vector, whose length has to
        // match inputSize[0]; intCodes is fed to the second input the same way with inputSize[1].
        inferenceInterface.feed(inputName[0], byteCodes, 1, inputSize[0]*1);
        TraceCompat.endSection();

        TraceCompat.beginSection("feed");
        inferenceInterface.feed(inputName[1], intCodes, 1, inputSize[1]*1);
        TraceCompat.endSection();

        // Run the inference call.
        TraceCompat.beginSection("run");
        inferenceInterface.run(outputNames, runStats);
        TraceCompat.endSection();

        // Copy the output Tensor back into the output array.
        TraceCompat.beginSection("fetch");
        // Overwrites the shared outputs array with this call's class scores.
        inferenceInterface.fetch(outputName, outputs);
        TraceCompat.endSection();

        //Copy the results back out of the output array to Recognition object.
        List<Recognition> results = new ArrayList<>();
        // Adds one Recognition per class, using the index as its id; when there are fewer labels
        // than outputs, for example three outputs and two labels, slot 2 is labelled "unknown".
        for (int i=0; i < outputs.length; i++) {
            results.add(
                    new Recognition("" + i,
                            labels.size() > i ? labels.get(i) : "unknown",
                            outputs[i],
                            null));
        }

        // Ends the outer "recognize" trace section opened at the top of the method.
        TraceCompat.endSection();
        return results;
    }

    @Override
    public void close() {
        // Frees the session and graph; no recognize call may follow.
        inferenceInterface.close();
    }

    @Override
    public String getStatString() {
        // Returns an empty string on every call.
        return "";
    }
}
