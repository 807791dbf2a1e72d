package com.teltario.gallery.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CFS.dropbox.DropBoxAlbumSet;
import com.teltario.gallery.data.DataManager;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * With the AZS server installed, the gallery offers the clouds that the account helper's clouds
 * provider lists for it, Google Drive first, and the data layer serves their album sets.
 */
@RunWith(ProgramTestRunner.class)
public class CloudDataFactoryTest {

    @Test
    public void theCloudsListedForTheGalleryAreOfferedAndServed() {
        EPhotoAppImpl app = (EPhotoAppImpl) RuntimeEnvironment.getApplication();
        // before the server is installed, no cloud is offered
        app.getCloudDataFactory().refreshCloudData(app);
        assertEquals(0, app.getCloudDataFactory().getCloudData().size());

        PackageInfo azs = new PackageInfo();
        azs.packageName = "com.teltario.server.azs";
        azs.applicationInfo = new ApplicationInfo();
        azs.applicationInfo.packageName = azs.packageName;
        azs.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(azs);
        // the server's cloud storage service, as the start of the Application finds it on a device
        EPhotoAppImpl.CFS_PACKAGE_NAME = azs.packageName;
        Robolectric.setupContentProvider(CloudsProvider.class, "com.teltario.service.account.clouds");
        app.AZSVersionCheckForInit(app);
        app.getCloudDataFactory().refreshCloudData(app);

        List<String> offered = new ArrayList<String>();
        for (CloudDataFactory.CloudDataBase cloud : app.getCloudDataFactory().getCloudData()) {
            offered.add(app.getString(cloud.getStringResId()));
        }
        // Dropbox needs no sign-in app; Google Drive's (com.google.android.gsf.login) is not
        // installed, and au Cloud is offered to no caller in any region
        assertTrue(offered.toString(), offered.contains("Dropbox"));
        assertTrue(offered.toString(), !offered.contains("Google Drive"));
        assertTrue(offered.toString(), !offered.contains("au Cloud"));

        DataManager dataManager = new DataManager(app);
        dataManager.initializeSourceMap();
        assertTrue(dataManager.getMediaSet("/dropbox/all") instanceof DropBoxAlbumSet);
    }
}
