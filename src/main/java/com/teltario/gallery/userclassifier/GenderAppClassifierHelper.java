/*
 * Predicts gender from the device's country and its installed packages. The constructor reads a
 * JSON model config that supplies the graph's input node names, output node and input sizes, then
 * loads the package and country token tables. runTensorflow encodes the three-letter country into
 * the first input and the name-sorted package list into the second, right-aligned. It runs a
 * TensorFlow graph that is created and closed within the call, and any exception yields null.
 */
package com.teltario.gallery.userclassifier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.teltario.gallery.common.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenderAppClassifierHelper {
    private static final String TAG = "GenderAppClassifierHelper";

    /**
     * Filled from the config by loadTestFile; a config missing a key stops parsing at that key,
     * leaving that field and the later ones null, and runTensorflow then fails and returns null.
     */
    private String[] INPUT_NODE = null;
    private String OUTPUT_NODE = null;
    private int[] INPUT_SIZE = null;

    private final Context mContext;
    private GenderAppClassifier mGenderAppClassifier;

    private JSONObject mModelConfig = null;
    private JSONObject mAppTokenizer = null;
    private JSONObject mCountryTokenizer = null;

    public GenderAppClassifierHelper(final Context context) {
        mContext = context;
        loadTestFile();
    }

    public List<GenderAppClassifier.Recognition> runTensorflow() {
        List<GenderAppClassifier.Recognition> results = null;
        try {
            if (mGenderAppClassifier == null) {
                mGenderAppClassifier = TensorFlowGenderAppClassifier.create(
                        "gender_app_model.pb",
                        "gender_label.txt",
                        INPUT_SIZE,
                        INPUT_NODE,
                        OUTPUT_NODE);

            }
            Log.d(TAG, "Load model Success:" + mGenderAppClassifier.getStatString());

            // The country input has INPUT_SIZE[0] slots, but only slot 0 receives the country
            // token; the other slots stay 0.
            int[] inputvalues_country = new int[INPUT_SIZE[0]];
            int[] inputvalues_app = new int[INPUT_SIZE[1]];

            // The three-letter country code of the default locale; if it is not in the table, the
            // country token stays 0.
            String country = Locale.getDefault().getISO3Country();
            Log.d(TAG, "country: " + country);
            List<PackageInfo> packageInfoList = ClassifierUtil.getSortPackageList(mContext);
            Log.d(TAG, "Package name:===============================================");
            for (int i = 0; i < packageInfoList.size(); i++) {
                Log.d(TAG, packageInfoList.get(i).packageName);
            }

            // Packages fill the app input right-aligned. Take N = INPUT_SIZE[1] = 232. With 100
            // packages, i runs 132 to 231 over list items 0 to 99, leaving leading zeros. With 300
            // packages, i runs 0 to 231 over items 68 to 299, so only the last N names in sort
            // order are kept.
            for (int i = Math.max(0, INPUT_SIZE[1] - packageInfoList.size()); i < INPUT_SIZE[1]; i++) {
                // A package missing from the token table keeps 0 in its slot.
                if (mAppTokenizer.has(String.valueOf(packageInfoList.get(i - (INPUT_SIZE[1] - packageInfoList.size())).packageName))) {
                    inputvalues_app[i] = Integer.parseInt(mAppTokenizer.getString(String.valueOf(packageInfoList.get(i - (INPUT_SIZE[1] - packageInfoList.size())).packageName)));
                }
                Log.d(TAG, "" + inputvalues_app[i]);
            }

            if (mCountryTokenizer.has(country)) {
                inputvalues_country[0] = mCountryTokenizer.getInt(country);
            }
            Log.d(TAG, "inputvalues_country:" + Arrays.toString(inputvalues_country));
            Log.d(TAG, "inputvalues_app:" + Arrays.toString(inputvalues_app));
            long startTime = System.currentTimeMillis();
            results = mGenderAppClassifier.recognize(inputvalues_country, inputvalues_app);

            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            Log.d(TAG, "recognize spent:" + totalTime);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            results = null;
        } finally {
            Utils.closeSilently(mGenderAppClassifier);
            mGenderAppClassifier = null;
        }
        return results;
    }

    private void loadTestFile() {
        mModelConfig = ClassifierUtil.createTokenizerFromFile("gender_app_model_config.json");
        try {
            JSONArray ja_in_node = mModelConfig.getJSONArray("input_node");
            INPUT_NODE = new String[ja_in_node.length()];
            for (int i = 0; i < ja_in_node.length(); i++) {
                INPUT_NODE[i] = (String) ja_in_node.get(i);
                Log.d(TAG, "Input Node: " + INPUT_NODE[i]);
            }
            OUTPUT_NODE = mModelConfig.getString("output_node");
            Log.d(TAG, "Output Node: " + OUTPUT_NODE);

            JSONArray ja_in_size = mModelConfig.getJSONArray("input_size");
            INPUT_SIZE = new int[ja_in_size.length()];
            for (int i = 0; i < ja_in_size.length(); i++) {
                // Sizes must be plain JSON integers, since each value is cast to Integer.
                INPUT_SIZE[i] = (Integer) ja_in_size.get(i);
                Log.d(TAG, "Input Size: " + INPUT_SIZE[i]);
            }
            // These origin_* entries are only read and logged; the files actually loaded are named
            // literally in this class.
            String origin_pb = mModelConfig.getString("origin_pb");
            Log.d(TAG, "origin_pb: " + origin_pb);
            String origin_app_token = mModelConfig.getString("origin_app_token");
            Log.d(TAG, "origin_app_token: " + origin_app_token);
            String origin_country_token = mModelConfig.getString("origin_country_token");
            Log.d(TAG, "origin_country_token: " + origin_country_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAppTokenizer = ClassifierUtil.createTokenizerFromFile("gender_app_apps_tokenizer.json");
        mCountryTokenizer = ClassifierUtil.createTokenizerFromFile("gender_app_country_tokenizer.json");
    }
}
