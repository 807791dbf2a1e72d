/*
 * Tells whether an installed package is signed by a certificate whose SHA-1 hex digest matches the
 * given one; any failure, such as an unknown package, yields false.
 */
package com.teltario.microfilm.transcoder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;

/**
 * Checks that an installed app is signed with a known certificate (its SHA-1, in hex).
 */
public class SignatureUtils {
    private static final String TAG = "SignatureUtils";

    public static boolean hasValidSignature(Context context, String packageName, String sha1) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES);
            // Without signing info there is nothing to compare, so the check fails.
            if (info.signingInfo == null) {
                return false;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Signature signature : info.signingInfo.getApkContentsSigners()) {
                StringBuilder hex = new StringBuilder();
                // digest() also resets the MessageDigest, so the one instance serves every signer;
                // each byte becomes two hex digits, 40 in all.
                for (byte b : md.digest(signature.toByteArray())) {
                    hex.append(String.format("%02x", b));
                }
                if (hex.toString().equalsIgnoreCase(sha1)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "hasValidSignature " + packageName, e);
        }
        return false;
    }
}
