/*
 * Shared helpers for the classifier helpers. One reads a JSON object from a file in
 * /system/etc/userclassifier/, and the other lists installed packages in a fixed name order so
 * their positions in the model input are repeatable.
 */
package com.teltario.gallery.userclassifier;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.teltario.gallery.common.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ClassifierUtil {
    /**
     * Reads the whole file line by line, rejoins the lines with newlines and parses one JSON
     * object; any I/O or parse failure is printed and yields null, so callers must expect null.
     */
    static JSONObject createTokenizerFromFile(String origin_token) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        JSONObject json = null;

        try {
            try {
                fis = new FileInputStream("/system/etc/userclassifier/" + origin_token);
                reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while((line=reader.readLine()) != null){
                    sb.append(line).append("\n");
                }
                String result = sb.toString();
                JSONTokener jsonTokener = new JSONTokener(result);
                json = new JSONObject(jsonTokener);
            } finally {
                Utils.closeSilently(fis);
                Utils.closeSilently(reader);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Returns each package reported by the package manager with no extra flags, sorted in place by
     * case-sensitive String.compareTo on the package name, so "com.b" comes before "org.a".
     */
    public static List<PackageInfo> getSortPackageList(Context context) {
        List<PackageInfo> packageInfoList = context.getApplicationContext().getPackageManager().getInstalledPackages(0);

        Collections.sort(packageInfoList, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo x, PackageInfo y) {
                return x.packageName.compareTo(y.packageName);
            }
        });

        return packageInfoList;
    }
}
