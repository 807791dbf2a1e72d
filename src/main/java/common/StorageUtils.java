package common;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.teltario.gallery.app.EPhotoAppImpl;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Finds the storage volume a file is on.
 */
public class StorageUtils {

    public static class VolumeInfo {
        public final StorageVolume volume;

        VolumeInfo(StorageVolume volume) {
            this.volume = volume;
        }
    }

    public static VolumeInfo getVolumeInfo(String path) throws FileNotFoundException {
        StorageManager sm = EPhotoAppImpl.getAppContext().getSystemService(StorageManager.class);
        StorageVolume volume = sm.getStorageVolume(new File(path));
        if (volume == null) {
            throw new FileNotFoundException("no volume for " + path);
        }
        return new VolumeInfo(volume);
    }
}
