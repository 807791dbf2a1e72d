/*
 * Wraps a frozen TensorFlow graph for the age model behind AgeAppClassifier. create reads the
 * label file line by line, loads the graph from the same system directory, logs the output and
 * input operations, and sizes the output buffer from the output's second dimension. recognize then
 * feeds one row of integer tokens, runs the graph up to the output node, fetches the scores and
 * pairs each score with a label. Instances come only from create, and close releases the graph.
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

public class TensorFlowAgeAppClassifier implements AgeAppClassifier {
    private static final String TAG45 = "TFAge45Classifier";

    private float[] outputs;
    private String[] outputNames;

    /**
     * Passed to every run call so that TensorFlow collects run statistics.
     */
    private boolean runStats = true;

    private TensorFlowInferenceInterface inferenceInterface;

    private int[] inputSize;
    private int outputSize;
    /**
     * Labels in file order: label i names output score i.
     */
    private Vector<String> labels = new Vector<String>();
    private String[] inputName;
    private String outputName;

    private TensorFlowAgeAppClassifier() {
    }

    public static AgeAppClassifier create(
            String modelFilename,
            String labelFilename,
            int[] inputSize,
            String[] inputName,
            String outputName) throws IOException {

        TensorFlowAgeAppClassifier fc = new TensorFlowAgeAppClassifier();
        fc.inputName = inputName;
        fc.outputName = outputName;

        // Each line of the label file becomes one label, blank lines included.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
                "/system/etc/userclassifier/" + labelFilename)));
        String line;
        while ((line = br.readLine()) != null) {
            fc.labels.add(line);
        }
        br.close();

        long startTime = System.currentTimeMillis();
        FileInputStream modelStream = new FileInputStream(
                "/system/etc/userclassifier/" + modelFilename);
        try {
            fc.inferenceInterface = new TensorFlowInferenceInterface(modelStream);
        } finally {
            modelStream.close();
        }

        long endTime   = System.currentTimeMillis();
        long totalTime = endTime - startTime;
        Log.d(TAG45, "Load model spent:"+ totalTime);
        final Operation operation_out = fc.inferenceInterface.graphOperation(outputName);
        if (operation_out == null) {
            Log.d(TAG45, "graphop_out == null");
        }
        Log.d(TAG45, "graphop" + operation_out.toString());
        Log.d(TAG45, "name:" + operation_out.name());
        Log.d(TAG45, "type:" + operation_out.type());
        Log.d(TAG45, "number outputs:" + operation_out.numOutputs());
        Log.d(TAG45, "shape:" + operation_out.output(0).shape().toString());

        for (int i = 0 ; i < inputName.length; i ++) {
            final Operation operation_in = fc.inferenceInterface.graph().operation(inputName[i]);
            Log.d(TAG45, "graphop" + operation_in.toString());
            Log.d(TAG45, "name:" + operation_in.name());
            Log.d(TAG45, "type:" + operation_in.type());
            Log.d(TAG45, "number outputs:" + operation_in.numOutputs());
            Log.d(TAG45, "shape:" + operation_in.output(0).shape().toString());
        }

        // Treats the output shape as [batch, classes], so dimension 1 is the number of scores; a
        // [1, 5] softmax output gives five scores and a five-element buffer.
        int numClasses = (int) operation_out.output(0).shape().size(1);
        Log.i(TAG45, "Read " + fc.labels.size() + " labels, output layer size is " + numClasses);

        // Pre-allocate buffers.
        fc.inputSize = inputSize;
        fc.outputSize = numClasses;
        fc.outputNames = new String[] {outputName};

        // The output buffer is allocated once here and overwritten by every recognize call.
        fc.outputs = new float[numClasses];

        return fc;
    }
    @Override
    public List<Recognition> recognize(final int[] data) {

        TraceCompat.beginSection("recognize");

        TraceCompat.beginSection("feed");
        // Feeds the data as a 1 x inputSize[0] tensor, so data is expected to hold inputSize[0]
        // values; only the first input name is used.
        inferenceInterface.feed(inputName[0], data, 1L, inputSize[0] * 1);
        TraceCompat.endSection();

        TraceCompat.beginSection("run");
        inferenceInterface.run(outputNames, runStats);
        TraceCompat.endSection();

        TraceCompat.beginSection("fetch");
        inferenceInterface.fetch(outputName, outputs);
        TraceCompat.endSection();

        // Pair every output score with its label.
        ArrayList<Recognition> recognitions = new ArrayList<>();
        // If the label file has fewer lines than there are scores, the extra scores are labelled
        // "unknown"; each id is the score's index as a string, and no location is attached.
        for (int i = 0; i < outputs.length; i++) {
            recognitions.add(
                    new Recognition(
                            "" + i, labels.size() > i ? labels.get(i) : "unknown", outputs[i], null));
        }

        // Closes the outer section; sections must end in reverse order of beginning, on the same
        // thread.
        TraceCompat.endSection(); // "recognize"

        return recognitions;
    }

    @Override
    public void close() {
        inferenceInterface.close();
    }

    @Override
    public String getStatString() {
        return "";
    }
}
