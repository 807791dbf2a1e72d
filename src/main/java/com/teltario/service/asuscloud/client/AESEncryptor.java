/*
 * Encrypts and decrypts strings with an AES key derived on the device, producing and reading
 * single-line Base64 text; both directions return null on any failure instead of throwing. The key
 * is rebuilt from the same inputs on each construction, so text encrypted by one instance decrypts
 * with another instance on the same device and package. convertToMD5 is a separate hex-digest
 * helper.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the stored account password unreadable off the device: AES with a key made from the
 * device's id and this package.
 */
public class AESEncryptor {
    private static final String TAG = "AESEncryptor";

    private final SecretKeySpec mKey;

    public AESEncryptor(Context context) {
        // A null id still concatenates, as the text "null", so key derivation does not fail on it.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] seed = sha256(context.getPackageName() + ":" + id);
        // The first 16 of the 32 SHA-256 bytes form a 128-bit AES key.
        byte[] key = new byte[16];
        System.arraycopy(seed, 0, key, 0, key.length);
        mKey = new SecretKeySpec(key, "AES");
    }

    public String encryption(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            // NO_WRAP yields one line with no newlines, and decryption must decode with the same
            // flag.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encryption: " + e);
            return null;
        }
    }

    public String decryption(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKey);
            // A wrong key or altered text usually fails the padding check; that is caught and null
            // is returned.
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "decryption: " + e);
            return null;
        }
    }

    /**
     * MD5 as 32 lower-case hex digits.
     */
    public static String convertToMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so the byte -1
                // prints as "ff" and every byte as exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are required by the Java platform, so this checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
