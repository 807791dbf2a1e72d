/*
 * Serves the "baidu" prefix. CloudSource.createMediaObject matches paths such as "/baidu/all",
 * "/baidu/image/42" or "/baidu/item/7", then calls the hook for that kind with the path's trailing
 * number as id, and each hook builds the matching Baidu object.
 */
package com.teltario.gallery.cloud.CFS.baidu;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

public class BaiduSource extends CloudSource {
    public BaiduSource(EPhotoApp application) {
        super("baidu", application);
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        return new BaiduAlbumSet(path, mApplication);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        return BaiduAlbum.find(path, mApplication, id, mediaType);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return BaiduImage.find(path, mApplication, id);
    }
}
