/*
 * Loads a TensorFlow graph and a list of class labels from the system userclassifier folder, then
 * scores one sample given as two int arrays and returns one Recognition per class of the output
 * layer. The static create reads the labels, imports the model, logs the output and input
 * operations, and sizes an output array from the output shape. recognize feeds the two arrays to
 * the first two input names, runs the graph up to the output operation, fetches the scores into
 * that array and pairs each score with a label. The output array is overwritten by every call, and
 * close ends use of the instance.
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

public class TensorFlowGenderAppClassifier implements GenderAppClassifier {

    /**
     * Element count of each input, indexed like inputName; recognize uses entries 0 and 1 as the
     * second dimension of the tensor it feeds.
     */
    private int[] inputSize;
    private String[] inputName;
    private int outputSzie;
    private String outputName;

    /**
     * Label i names output slot i; filled once in create, in file order.
     */
    private Vector<String> labels = new Vector<>();
    private String[] outputNames;

    private TensorFlowInferenceInterface inferenceInterface;
    private boolean runStats = true;
    /**
     * Sized from the output layer in create and overwritten by each fetch in recognize.
     */
    private float[] outputs;

    private TensorFlowGenderAppClassifier() {
    }

    public static GenderAppClassifier create(
            String model,
            String labelFile,
            int[] inputSize,
            String[] inputName,
            String outputName)
            throws IOException {
        TensorFlowGenderAppClassifier c = new TensorFlowGenderAppClassifier();
        c.inputName = inputName;
        c.outputName = outputName;

        // Read the label names into memory.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/system/etc/userclassifier/" + labelFile)));
        String line;
        // Every line, empty ones included, becomes one label, so the line order has to match the
        // order of the model's output classes.
        while ((line = br.readLine()) != null) {
            c.labels.add(line);
        }
        br.close();

        long stamp = System.currentTimeMillis();
        FileInputStream modelStream = new FileInputStream("/system/etc/userclassifier/" + model);
        try {
            // The finally closes the stream whether or not importing the graph throws.
            c.inferenceInterface = new TensorFlowInferenceInterface(modelStream);
        } finally {
            modelStream.close();
        }
        Log.d("TFGenderClassifier", "Load model spent:" + (System.currentTimeMillis() - stamp));

        Operation graphop_out = c.inferenceInterface.graphOperation(outputName);
        if (graphop_out == null) {
            Log.d("TFGenderClassifier", "graphop_out == null");
        }
        Log.d("TFGenderClassifier", "graphop" + graphop_out.toString());
        Log.d("TFGenderClassifier", "name:" + graphop_out.name());
        Log.d("TFGenderClassifier", "type:" + graphop_out.type());
        Log.d("TFGenderClassifier", "number outputs:" + graphop_out.numOutputs());
        Log.d("TFGenderClassifier", "shape:" + graphop_out.output(0).shape().toString());

        // Logs each input operation for diagnosis; nothing read in this loop is stored.
        for (int i=0; i<inputName.length; i++) {
            Operation graphop = c.inferenceInterface.graph().operation(inputName[i]);
            Log.d("TFGenderClassifier", "graphop" + graphop.toString());
            Log.d("TFGenderClassifier", "name:" + graphop.name());
            Log.d("TFGenderClassifier", "type:" + graphop.type());
            Log.d("TFGenderClassifier", "number outputs:" + graphop.numOutputs());
            Log.d("TFGenderClassifier", "shape:" + graphop.output(0).shape().toString());
        }

        // The shape of the output is [N, NUM_CLASSES], where N is the batch size.
        int outputSize = (int) graphop_out.output(0).shape().size(1);
        Log.i("TFGenderClassifier", "Read " + c.labels.size() + " labels, output layer size is " + outputSize);

        c.inputSize = inputSize;
        c.outputSzie = outputSize;

        // Pre-allocate buffers.
        c.outputNames = new String[] {outputName};
        // One float per class: an output shape of [1, 2] gives size(1) = 2 and a two-element
        // array.
        c.outputs = new float[outputSize];

        return c;
    }

    @Override
    public List<Recognition> recognize(int[] rgbIntValues, int[] hsvValues) {
        TraceCompat.beginSection("recognize");

        TraceCompat.beginSection("feed");
        // Feeds a tensor of shape [1, inputSize[0]], a batch of one flat vector, so rgbIntValues
        // has to supply that many values; the hsv input below follows the same rule with
        // inputSize[1].
        inferenceInterface.feed(inputName[0], rgbIntValues, 1, inputSize[0]*1);
        TraceCompat.endSection();

        TraceCompat.beginSection("feed");
        inferenceInterface.feed(inputName[1], hsvValues, 1, inputSize[1]*1);
        TraceCompat.endSection();

        // Run the inference call.
        TraceCompat.beginSection("run");
        inferenceInterface.run(outputNames, runStats);
        TraceCompat.endSection();

        // Copy the output Tensor back into the output array.
        TraceCompat.beginSection("fetch");
        // Copies one float per class into the shared outputs array, replacing the previous call's
        // scores.
        inferenceInterface.fetch(outputName, outputs);
        TraceCompat.endSection();

        //Copy the results back out of the output array to Recognition object.
        List<Recognition> results = new ArrayList<>();
        // Builds one Recognition per output slot, with the slot index as a string id and the
        // slot's score; slots past the end of the label list are labelled "unknown", so two
        // outputs with one label give the labels [label 0, "unknown"].
        for (int i=0; i < outputs.length; i++) {
            results.add(
                    new Recognition("" + i,
                            labels.size() > i ? labels.get(i) : "unknown",
                            outputs[i],
                            null));
        }

        // Closes the outer "recognize" section; every begin in this method has a matching end,
        // which keeps the trace sections nested.
        TraceCompat.endSection();
        return results;
    }

    @Override
    public void close() {
        // Releases the graph and session, so recognize must not be called afterwards.
        inferenceInterface.close();
    }

    @Override
    public String getStatString() {
        // Always returns an empty string, whatever runStats is set to.
        return "";
    }
}
