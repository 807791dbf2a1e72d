/*
 * Keeps the explore window's state for one event album slot: the album's first media item, its
 * rotation and orientation, a thumbnail loader sized to rect, and two tiled textures. updateEntry
 * refreshes the slot only when the album's data version changes, releasing the old loader and
 * textures before building a new loader. init resizes and restarts that loader. Both upload
 * methods push whichever textures are present.
 */
package com.teltario.gallery.ui.survey;

import android.graphics.Rect;

import com.teltario.gallery.app.EventsAlbumSetDataLoader;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.glrenderer.TiledTexture;
import com.teltario.gallery.ui.ExploreSlidingWindow;

import java.util.ArrayList;

public class EventSurveyEntry extends ExploreSlidingWindow.ExploreEntry {

    private SurveyThumbnailLoader bitmapLoader;
    private MediaItem item;
    public Rect rect;
    private long albumDataVersion;
    int rotation;
    boolean isPort;
    TiledTexture textureOrigin;
    TiledTexture textureEnhanced;
    Texture contentOrigin;
    Texture contentEnhanced;

    @Override
    public ExploreSlidingWindow.Loader[] getBitmapLoaders() {
        // The single element is null until updateEntry has found an item.
        return new ExploreSlidingWindow.Loader[]{bitmapLoader};
    }

    @Override
    public void freeContent() {
        if (bitmapLoader != null) {
            bitmapLoader.recycle();
        }
        if (textureOrigin != null) {
            textureOrigin.recycle();
        }
        if (textureEnhanced != null) {
            textureEnhanced.recycle();
        }
    }

    @Override
    public void init(ExploreSlidingWindow source, int itemIndex) {
        super.init(source, itemIndex);
        if (bitmapLoader != null) {
            // Resizes the loader to the current rect before restarting it; both textures and
            // contents are cleared only when a loader exists.
            bitmapLoader.setBitmapSize(rect);
            bitmapLoader.init();
            if (textureOrigin != null) {
                textureOrigin.recycle();
                textureOrigin = null;
            }
            if (textureEnhanced != null) {
                textureEnhanced.recycle();
                textureEnhanced = null;
            }
            contentOrigin = null;
            contentEnhanced = null;
        }
    }

    @Override
    public void uploadForegroundTexture(ExploreSlidingWindow source) {
        if (textureOrigin != null) {
            source.uploadContent(textureOrigin);
        }
        if (textureEnhanced != null) {
            source.uploadContent(textureEnhanced);
        }
    }

    @Override
    public void uploadBackgroundTexture(ExploreSlidingWindow source) {
        if (textureOrigin != null) {
            source.uploadContent(textureOrigin);
        }
        if (textureEnhanced != null) {
            source.uploadContent(textureEnhanced);
        }
    }

    @Override
    public void updateEntry(ExploreSlidingWindow source, EventsAlbumSetDataLoader loader, int index) {
        MediaSet mediaSet = loader.getMediaSet(index);

        // An unchanged version means the slot already holds this album, so nothing is reloaded.
        if (getDataVersion(mediaSet) == albumDataVersion) {
            return;
        }

        ArrayList<MediaItem> listMediaItem = mediaSet.getMediaItem(0, 1);
        // An empty album returns before albumDataVersion is stored, so the next call checks it
        // again.
        if (listMediaItem.size() == 0) {
            return;
        }
        albumDataVersion = getDataVersion(mediaSet);
        item = listMediaItem.get(0);
        rotation = item.getRotation();
        isPort = item.isPort();
        // The old loader and its textures are released before super.updateEntry runs and before a
        // loader is created for the new item.
        if (bitmapLoader != null) {
            bitmapLoader.recycle();
            bitmapLoader = null;
            if (textureOrigin != null) {
                textureOrigin.recycle();
                textureOrigin = null;
            }
            if (textureEnhanced != null) {
                textureEnhanced.recycle();
                textureEnhanced = null;
            }

            contentOrigin = null;
            contentEnhanced = null;
        }
        super.updateEntry(source, loader, index);

        if (item != null) {
            // The new loader takes rect as it stands at this point, along with the slot index from
            // the window.
            bitmapLoader = createEnhanceThumbnailLoader(source, index, item, rect);
        }
    }

    @Override
    public Path getPath() {
        MediaObject mediaObject = item;
        // Null when no item has been loaded yet.
        return mediaObject == null ? null : mediaObject.getPath();
    }

    /**
     * Protected so a subclass can supply a different loader; updateEntry calls it for each new
     * item.
     */
    protected SurveyThumbnailLoader createEnhanceThumbnailLoader(ExploreSlidingWindow
                                                                         source, int slotIndex, MediaItem item,
                                                                 Rect bitmapSize) {
        return new SurveyThumbnailLoader(source, slotIndex, item, bitmapSize);
    }

}
