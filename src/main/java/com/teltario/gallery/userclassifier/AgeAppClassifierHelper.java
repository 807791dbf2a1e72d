/*
 * Predicts an age class from the device's installed packages. The constructor loads JSON token
 * tables from the system classifier directory. Each runTensorflow call then lists the installed
 * packages in name order, maps each package name to an integer token, and feeds up to 232 tokens
 * to a TensorFlow graph, returning its scored labels. The graph is created and closed within each
 * call, so calls do not share model state, and any exception makes the call return null.
 */
package com.teltario.gallery.userclassifier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.teltario.gallery.common.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AgeAppClassifierHelper {
    private static final String TAG = "AgeAppClassifierHelper";
    /**
     * Model input length: only the first 232 package names in sorted order are encoded, and a
     * shorter list leaves the trailing slots at 0.
     */
    private static final int[] INPUT_SIZE = {232};
    private static final String[] INPUT_NODE = {"install_apps"};

    private final Context mContext;
    private AgeAppClassifier mAgeAppClassifier;

    /**
     * Maps a package name to its token as a string; if the file failed to load, this is null and
     * the first lookup throws, so runTensorflow returns null.
     */
    private JSONObject mInstallAppsTokenizer = null;
    private JSONObject mMappingTable = null;

    public AgeAppClassifierHelper(final Context context) {
        mContext = context;
        loadTestFile();
    }

    public List<AgeAppClassifier.Recognition> runTensorflow() {
        List<AgeAppClassifier.Recognition> results = null;
        try {
            // The finally block always resets this to null, so the check is true on every call and
            // the graph is reloaded from disk each time.
            if (mAgeAppClassifier == null) {
                mAgeAppClassifier = TensorFlowAgeAppClassifier.create(
                        "age_app_model.pb",
                        "age_label.txt",
                        INPUT_SIZE,
                        INPUT_NODE,
                        "output/Softmax");
            }
            Log.d(TAG, "Load model Success:" + mAgeAppClassifier.getStatString());

            List<PackageInfo> packageInfoList = ClassifierUtil.getSortPackageList(mContext);
            Log.d(TAG, "Package name:===============================================");

            String[] apps = new String[packageInfoList.size()];
            for (int i = 0; i < packageInfoList.size(); i++) {
                apps[i] = packageInfoList.get(i).packageName;
                Log.d(TAG, packageInfoList.get(i).packageName);
            }

            int[] inputvalues = new int[INPUT_SIZE[0]];
            Log.d(TAG, "convert app to index");

            int count = Math.min(apps.length, INPUT_SIZE[0]);
            for (int i = 0; i < count; i++) {
                try {
                    // A package missing from the table raises JSONException and is encoded as 0
                    // instead of aborting the run.
                    inputvalues[i] = Integer.parseInt(
                            mInstallAppsTokenizer.getString(String.valueOf(apps[i])));
                } catch (JSONException e) {
                    inputvalues[i] = 0;
                    Log.w(TAG, e.getMessage());
                }
                Log.d(TAG, apps[i] + ": " + inputvalues[i]);
            }

            long startTime = System.currentTimeMillis();
            results = mAgeAppClassifier.recognize(inputvalues);

            long endTime   = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            Log.d(TAG, "recognize spent:" + totalTime);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            results = null;
        } finally {
            Utils.closeSilently(mAgeAppClassifier);
            mAgeAppClassifier = null;
        }

        return results;
    }

    private void loadTestFile() {
        String origin_install_apps_tokenizer = "age_app_apps_tokenizer.json";
        mInstallAppsTokenizer = ClassifierUtil.createTokenizerFromFile(origin_install_apps_tokenizer);
        String origin_mapping_table = "age_app_mapping_table.json";
        mMappingTable = ClassifierUtil.createTokenizerFromFile(origin_mapping_table);
    }

}
