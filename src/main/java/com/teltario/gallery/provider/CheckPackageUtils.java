/*
 * Decides whether a calling package may use the provider. Two checks must both pass: the package
 * name must be on an allow-list, and the package must be signed with the same key as the system or
 * with a certificate whose SHA-1 digest equals a fixed value. Each failed check is logged and
 * reported as false.
 */
package com.teltario.gallery.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Process;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckPackageUtils {
    /**
     * Short-circuits, so the signature lookups run only for packages already on the chosen list.
     */
    public static boolean isCallingPackageSecure(Context context, String callingPackage,
            String[] publicPackages, String[] protectedPackages, boolean allowPublicAccess) {

        return checkCallingPackageValid(context, callingPackage, publicPackages, protectedPackages, allowPublicAccess)
                && checkCallingPackageKeyValid(context, callingPackage);
    }

    private static boolean checkCallingPackageValid(Context context, String callingPackage,
            String[] publicPackages, String[] protectedPackages, boolean allowPublicAccess) {
        if (context.getPackageManager() == null) {
            Log.e("CheckPackageUtils", "checkCallingPackageValid: invalid getPackageManager");
            return false;
        }

        if (callingPackage == null) {
            Log.e("CheckPackageUtils", "checkCallingPackageValid: invalid callingPackage");
            return false;
        }

        // allowPublicAccess picks which list applies. Names are compared exactly, and an empty
        // list rejects every caller.
        String[] packages = allowPublicAccess ? publicPackages : protectedPackages;

        for (String s : packages) {
            if (s.equals(callingPackage)) {
                return true;
            }
        }

        Log.e("CheckPackageUtils", "checkCallingPackageValid: invalid calling package=" + callingPackage);
        return false;
    }

    private static boolean checkCallingPackageKeyValid(Context context, String callingPackage) {
        // allow gallery key
        if (isAmaxKey(context, callingPackage)) {
            return true;
        }

        // allow platform key
        if (isPlatformKey(context, callingPackage)) {
            return true;
        }

        return false;
    }

    /**
     * Hashes only the first signature with SHA-1, hex-encodes it in lowercase and compares it to a
     * fixed 40-character digest. An unknown package or a missing SHA-1 algorithm is logged and
     * gives false.
     */
    private static boolean isAmaxKey(Context context, String callingPackage) {
        PackageManager packageManager = context.getPackageManager();
        try {
            if (callingPackage != null) {
                PackageInfo callingPackageInfo = packageManager.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES);
                Signature[] signatureList = callingPackageInfo.signatures;
                if (signatureList != null && signatureList.length > 0 && signatureList[0] != null) {
                    byte[] assetSha1 = signatureList[0].toByteArray();
                    MessageDigest md = MessageDigest
                            .getInstance("SHA1");
                    byte[] publicKey = md.digest(assetSha1);
                    StringBuilder hexString = new StringBuilder();

                    // OR-ing 0x100 forces a three-digit hex string whose first digit is then
                    // dropped, which keeps leading zeros. Byte 0x0A becomes 0x10a, then "10a",
                    // then "0a"; byte -1 masks to 255, then "1ff", then "ff".
                    for (byte aPublicKey : publicKey) {
                        // two lowercase hex digits per byte
                        String appendString = Integer.toHexString((0xFF & aPublicKey) | 0x100)
                                .substring(1, 3);

                        hexString.append(appendString);

                    }

                    String value = hexString.toString();

                    if ("6b16979905b73b62dc0aa4c038149cca5a1df0ad".equals(value)) {
                        return true;
                    }
                }
            }
        } catch (NameNotFoundException e) {
            Log.d("CheckPackageUtils", "NameNotFoundException: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.d("CheckPackageUtils", "NoSuchAlgorithmException: " + e.getMessage());
        }

        return false;
    }

    /**
     * Accepts the caller when PackageManager.checkSignatures reports that its certificates match
     * those of the system uid. An unknown package name gives false.
     */
    private static boolean isPlatformKey(Context context, String callingPackage) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int uid = packageManager.getPackageUid(callingPackage, PackageManager.GET_SIGNATURES);
            if (packageManager.checkSignatures(uid, Process.SYSTEM_UID) == PackageManager.SIGNATURE_MATCH) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
