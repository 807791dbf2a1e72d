package com.teltario.gallery.cluster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sensetime.faceapi.model.FaceOrientation;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.teltario.gallery.data.DataTestApp;
import com.teltario.host.ProgramTestRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The face SDK stays behind its licence: with no licence file and the engine stand-in, the
 * licence check fails and nothing is detected; the face tables still take what the scan stores.
 */
@RunWith(ProgramTestRunner.class)
@Config(application = DataTestApp.class)
public class FaceLibraryLicenceTest {

    @Test
    public void licenceCheckFailsAndNoFaceIsFound() {
        DataTestApp app = (DataTestApp) RuntimeEnvironment.getApplication();
        FaceSDK sdk = new FaceSDK();
        assertFalse(sdk.initLicense(app));
        assertFalse(sdk.isReady());

        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        List<IFaceFeatureInfo> faces = sdk.extractImageFeatures(app, 7, "/sdcard/DCIM/Camera/a.jpg", "a",
                1000L, photo, 1, FaceOrientation.UP);
        assertNull(faces);
        assertNull(sdk.faceCluster(app, new java.util.ArrayList<IFaceFeatureInfo>()));
        sdk.release();
    }
}
