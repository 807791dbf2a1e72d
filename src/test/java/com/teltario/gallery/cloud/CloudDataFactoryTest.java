package com.teltario.gallery.cloud;

import static org.junit.Assert.assertTrue;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CFS.dropbox.DropBoxAlbumSet;
import com.teltario.gallery.data.DataManager;
import com.teltario.host.ProgramTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * With the AZS server installed, the gallery offers the clouds that the account helper's clouds
 * provider lists for it, Google Drive first, and the data layer serves their album sets.
 */
@RunWith(ProgramTestRunner.class)
public class CloudDataFactoryTest {

    @Test
    public void theCloudsListedForTheGalleryAreOfferedAndServed() {
        // the host's device has the AZS server: the Application found its cloud storage service at its start
        EPhotoAppImpl app = (EPhotoAppImpl) RuntimeEnvironment.getApplication();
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
