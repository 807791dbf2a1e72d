/*
 * Base for an album whose data comes from a cloud AlbumEntry held in mData, which must be set
 * before any call here. updateContent replaces the entry and advances mDataVersion only when the
 * new entry differs, so anyone comparing versions sees a change just then. The name and cache
 * queries read straight from the current entry.
 */
package com.teltario.gallery.cloud;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

public abstract class CloudAlbum extends MediaSet {
    protected AlbumEntry mData;

    public CloudAlbum(Path path, long version) {
        super(path, version);
    }

    public void updateContent(AlbumEntry entry) {
        if (!mData.equals(Utils.checkNotNull(entry))) {
            mData = entry;
            mDataVersion = nextVersionNumber();
        }
    }

    @Override
    public String getName() {
        return mData.title;
    }

    @Override
    public int getSupportedOperations() {
        return 1280;
    }

    @Override
    public int getCacheFlag() {
        // Cache flag codes other than 1 and 2 collapse to 0; for example, a stored 5 reports 0.
        return mData.cacheFlag == 2 ?
                2 : mData.cacheFlag == 1 ? 
                        1 : 0;
    }

    @Override
    public int getCacheStatus() {
        switch (mData.cacheStatus) {
            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            default:
                return 0;
        }
    }

    @Override
    public long getCacheSize() {
        return 0;
    }
}
