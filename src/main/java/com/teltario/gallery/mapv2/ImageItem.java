package com.teltario.gallery.mapv2;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One geotagged photo on the places map: its media store id and where it was taken.
 */
public class ImageItem implements ClusterItem {
    private final long mImageId;
    private final LatLng mPosition;

    public ImageItem(long imageId, LatLng position) {
        mImageId = imageId;
        mPosition = position;
    }

    public long getImageId() {
        return mImageId;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
