package com.teltario.gallery.mapv2;

import android.content.Context;
import android.graphics.Bitmap;

import com.teltario.gallery.place.CNfragment.cache.BitmapWorkerTask;
import com.teltario.gallery.place.CNfragment.cache.LruCacheBitmap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws the places map's markers as the photos they stand for: a single photo shows its own
 * thumbnail, a group the thumbnail of its first photo (the count stays on the group marker the
 * library draws until the thumbnail is there). Thumbnails are loaded off the main thread and
 * kept in the screen's cache.
 */
public class ImageItemRenderer extends DefaultClusterRenderer<ImageItem> {
    private static final int THUMBNAIL_SIZE = 96;

    private final Context mContext;
    private final LruCacheBitmap mCache;

    public ImageItemRenderer(Context context, GoogleMap map, ClusterManager<ImageItem> clusterManager,
            LruCacheBitmap cache) {
        super(context, map, clusterManager);
        mContext = context;
        mCache = cache;
    }

    @Override
    protected void onClusterItemRendered(ImageItem item, Marker marker) {
        showThumbnail(item.getImageId(), marker);
    }

    @Override
    protected void onClusterRendered(Cluster<ImageItem> cluster, Marker marker) {
        for (ImageItem item : cluster.getItems()) {
            showThumbnail(item.getImageId(), marker);
            break;
        }
    }

    @Override
    protected void onBeforeClusterItemRendered(ImageItem item, MarkerOptions markerOptions) {
        Bitmap cached = mCache == null ? null : mCache.get(item.getImageId());
        if (cached != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(cached));
        }
    }

    private void showThumbnail(long imageId, final Marker marker) {
        BitmapWorkerTask.loadBitmap(imageId, new BitmapWorkerTask.BitmapLoaderCallbacks() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    try {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    } catch (IllegalArgumentException e) {
                        // the marker was removed meanwhile
                    }
                }
            }

            @Override
            public Context getContext() {
                return mContext;
            }
        }, BitmapWorkerTask.SizeType.CROP_EXICTLY, THUMBNAIL_SIZE, THUMBNAIL_SIZE, null, mCache);
    }
}
