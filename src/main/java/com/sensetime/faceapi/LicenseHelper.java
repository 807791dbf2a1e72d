/*
 * Passes a license, as a string or raw bytes, to the native library and returns its status code.
 */
package com.sensetime.faceapi;

public class LicenseHelper {

    public static int initLicense(String licenseStr) {
        return FaceLibrary.initLicenceStr(licenseStr);
    }

    public static int initLicense(byte[] licenseData) {
        return FaceLibrary.initLicence(licenseData);
    }

}
