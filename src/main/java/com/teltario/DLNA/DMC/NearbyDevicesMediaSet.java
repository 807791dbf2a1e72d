package com.teltario.DLNA.DMC;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

import java.lang.ref.WeakReference;

/**
 * Set with no items of its own; reload always reports version 0.
 */
public class NearbyDevicesMediaSet extends MediaSet {

    private final WeakReference<EPhotoApp> mRefApp;


    public NearbyDevicesMediaSet(EPhotoApp app, Path path) {
        super(path, MediaObject.nextVersionNumber());

        mRefApp = new WeakReference<>(app);

    }

    @Override
    public String getName() {
        EPhotoApp app = mRefApp.get();
        // Gives an empty name once the app has been collected.
        return app==null? "" : app.getAndroidContext().getString(R.string.drawer_nearby_source);
    }

    @Override
    public int getAlbumType() {
        return 67108868;
    }

    @Override
    public long reload() {
        return 0;
    }
}
