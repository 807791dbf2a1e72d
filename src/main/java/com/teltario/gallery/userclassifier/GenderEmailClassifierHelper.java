/*
 * Predicts gender from the default locale's country and an email address. The constructor loads a
 * JSON model config (graph input nodes, output node, input sizes) and three tables: country
 * tokens, email character tokens and a character mapping table. runTensorflow lowercases the
 * email, rewrites each character through the mapping table, turns the result into character
 * tokens, and runs a TensorFlow graph on them together with the country token. The graph is loaded
 * and closed within each call, and any exception, including a character absent from either table,
 * makes it return null.
 */
package com.teltario.gallery.userclassifier;

import android.content.Context;
import android.util.Log;

import com.teltario.gallery.common.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenderEmailClassifierHelper {
    private static final String TAG = "GenderEmailClassifierHelper";

    private String[] INPUT_NODE = null;
    private String OUTPUT_NODE = null;
    private int[] INPUT_SIZE = null;

    private final Context mContext;
    private GenderEmailClassifier mGenderEmailClassifier;

    private JSONObject mModelConfig = null;
    private JSONObject mEmailTokenizer = null;
    private JSONObject mCountryTokenizer = null;
    /**
     * Maps a single lowercase character to a string whose first character replaces it before
     * tokenizing.
     */
    private JSONObject mMappingTable = null;

    public GenderEmailClassifierHelper(final Context context) {
        mContext = context;
        loadTestFile();
    }

    public List<GenderEmailClassifier.Recognition> runTensorflow(String email) {
        List<GenderEmailClassifier.Recognition> results = null;
        try {
            if (mGenderEmailClassifier == null) {
                mGenderEmailClassifier = TensorFlowGenderEmailClassifier.create(
                        "gender_email_model.pb",
                        "gender_label.txt",
                        INPUT_SIZE,
                        INPUT_NODE,
                        OUTPUT_NODE);

            }
            Log.d(TAG, "Load model Success:" + mGenderEmailClassifier.getStatString());

            // Only slot 0 of the country input is set; the other slots stay 0, and so does slot 0
            // for an unknown country.
            int[] inputvalues_country = new int[INPUT_SIZE[0]];
            int[] inputvalues_email = new int[INPUT_SIZE[1]];

            String country = Locale.getDefault().getISO3Country();
            Log.d(TAG, "country: " + country);

            if (mCountryTokenizer.has(country)) {
                inputvalues_country[0] = mCountryTokenizer.getInt(country);
            }
            Log.d(TAG, "inputvalues_country:" + Arrays.toString(inputvalues_country));

            char[] test = email.toLowerCase().toCharArray();
            Log.d(TAG, "Before convert:");
            for (int j = 0; j < test.length; j++) {
                // getString throws JSONException for an unmapped character, which aborts the whole
                // run with a null result rather than skipping the character.
                test[j] = mMappingTable.getString(String.valueOf(test[j])).charAt(0);
            }
            Log.d(TAG, "After convert:");

            // Take N = INPUT_SIZE[1]. An email no longer than N is right-aligned: for N = 50 and a
            // 10-character email, j runs 40 to 49 over characters 0 to 9, and slots 0 to 39 stay
            // 0. A longer email keeps only its first N characters.
            if (email.length() <= INPUT_SIZE[1]) {
                for (int j = INPUT_SIZE[1] - email.length(); j < INPUT_SIZE[1]; j++) {
                    inputvalues_email[j] = Integer.parseInt(mEmailTokenizer.getString(String.valueOf(test[j - (INPUT_SIZE[1] - email.length())])));
                }
            } else {
                for (int j = 0; j < INPUT_SIZE[1]; j++) {
                    // Each mapped character is looked up as a one-character key, and its token
                    // string must parse as an integer.
                    inputvalues_email[j] = Integer.parseInt(mEmailTokenizer.getString(String.valueOf(test[j])));
                }
            }
            Log.d(TAG, "inputvalues email:" + Arrays.toString(inputvalues_email));

            long startTime = System.currentTimeMillis();
            results = mGenderEmailClassifier.recognize(inputvalues_country, inputvalues_email);

            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            Log.d(TAG, "recognize spent:" + totalTime);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            results = null;
        } finally {
            Utils.closeSilently(mGenderEmailClassifier);
            mGenderEmailClassifier = null;
        }
        return results;
    }

    /**
     * Parsing stops at the first missing or mistyped config key, leaving that field and the later
     * ones null; the three table files are loaded regardless.
     */
    private void loadTestFile() {
        mModelConfig = ClassifierUtil.createTokenizerFromFile("gender_email_model_config.json");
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
                INPUT_SIZE[i] = (Integer) ja_in_size.get(i);
                Log.d(TAG, "Input Size: " + INPUT_SIZE[i]);
            }
            // The origin_* values are only logged; the files loaded are named literally in this
            // class.
            String origin_pb = mModelConfig.getString("origin_pb");
            Log.d(TAG, "origin_pb: " + origin_pb);
            String origin_email_token = mModelConfig.getString("origin_email_token");
            Log.d(TAG, "origin_email_token: " + origin_email_token);
            String origin_country_token = mModelConfig.getString("origin_country_token");
            Log.d(TAG, "origin_country_token: " + origin_country_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mEmailTokenizer = ClassifierUtil.createTokenizerFromFile("gender_email_email_tokenizer.json");
        mCountryTokenizer = ClassifierUtil.createTokenizerFromFile("gender_email_country_tokenizer.json");
        mMappingTable = ClassifierUtil.createTokenizerFromFile("gender_email_mapping_table.json");
    }
}
