/*
 * Maps each path under the "omlet" prefix to a new object: the path matcher picks one of four
 * kinds, and the matching branch reads whatever rows it needs through the album classes before
 * building the object. Nothing is cached here, so every call builds a new object.
 */
package com.teltario.gallery.omlet;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSource;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.data.PathMatcher;

/**
 * The Omlet app's media, prefix "omlet": the chats /omlet/chat, one chat /omlet/chat/FEED, all
 * media /omlet/all and the items /omlet/item/ID.
 */
public class OmletSource extends MediaSource {
    private static final int OMLET_CHAT_ALBUMSET = 0;
    private static final int OMLET_CHAT_ALBUM = 1;
    private static final int OMLET_ALL_ALBUM = 2;
    private static final int OMLET_ITEM = 3;

    private final EPhotoApp mApplication;
    private final PathMatcher mMatcher;

    public OmletSource(EPhotoApp application) {
        super("omlet");
        mApplication = application;
        mMatcher = new PathMatcher();
        mMatcher.add("/omlet/chat", OMLET_CHAT_ALBUMSET);
        mMatcher.add("/omlet/chat/*", OMLET_CHAT_ALBUM);
        mMatcher.add("/omlet/all", OMLET_ALL_ALBUM);
        mMatcher.add("/omlet/item/*", OMLET_ITEM);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
            case OMLET_CHAT_ALBUMSET:
                return new OmletChatsAlbumSet(path, mApplication);
            case OMLET_CHAT_ALBUM: {
                // The feed id is the path's single wildcard segment.
                long id = mMatcher.getLongVar(0);
                OmletAlbumEntry entry = OmletChatsAlbumSet.getAlbumData(mApplication, id);
                // When the chat has no feed row, the album is still built with just its id, so its
                // selection on FeedId still works but title and cover stay empty.
                if (entry == null) {
                    entry = new OmletAlbumEntry();
                    entry.id = id;
                }
                return new OmletChatsAlbum(path, mApplication, entry);
            }
            case OMLET_ALL_ALBUM:
                // The all-media album's selection uses no feed id, so an empty entry is enough.
                return new OmletAllAlbum(path, mApplication, new OmletAlbumEntry());
            case OMLET_ITEM: {
                OmletPhotoEntry entry = OmletAlbum.getPhotoEntry(mApplication,
                        mApplication.getContentResolver(), mMatcher.getLongVar(0));
                // An item whose object row is gone yields null instead of an item with empty
                // values.
                return entry == null ? null : new OmletItem(path, mApplication, entry);
            }
            default:
                // Any path that matches none of the four patterns is a caller error.
                throw new RuntimeException("bad path: " + path);
        }
    }
}
