/*
 * Adds an account segment to the paths of the base CloudSource. Its own matcher is tried first,
 * and only the paths it rejects fall back to the base class, which then resolves items alone. The
 * base album-set and album hooks throw, so a Google Drive album path without an account fails
 * instead of being served.
 */
package com.teltario.gallery.cloud.CFS.googledrive;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSAlbumSet;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.data.PathMatcher;

/**
 * Google Drive holds one album set per account: "/googledrive/all/ACCOUNT" (the account as
 * CloudUtils.Encrytor gives it), its albums ".../ACCOUNT/ALBUM_ID", and the items
 * "/googledrive/item/FILE_ID".
 */
public class GoogleDriveSource extends CloudSource {
    private static final int ACCOUNT_ALBUMSET = 0;
    private static final int ACCOUNT_ALBUM = 1;
    private final PathMatcher mAccountMatcher = new PathMatcher();

    public GoogleDriveSource(EPhotoApp application) {
        super("googledrive", application);
        for (String type : new String[] { "all", "image", "video" }) {
            mAccountMatcher.add("/googledrive/" + type + "/*", ACCOUNT_ALBUMSET);
            mAccountMatcher.add("/googledrive/" + type + "/*/*", ACCOUNT_ALBUM);
        }
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mAccountMatcher.match(path)) {
            case ACCOUNT_ALBUMSET:
                return new GoogleDriveAlbumSet(path, mApplication, mAccountMatcher.getVar(0));
            case ACCOUNT_ALBUM:
                // Variable 0 is the account and variable 1 the album id; for
                // "/googledrive/video/ACC/42" the album is found by id 42, with the media type
                // read from the path.
                return GoogleDriveAlbum.find(path, mApplication, mAccountMatcher.getLongVar(1),
                        CFSAlbumSet.getTypeFromPath(path), mAccountMatcher.getVar(0));
            default:
                // Reached by item paths and by account-less ones such as "/googledrive/all", which
                // lands in createAlbumSet below and throws.
                return super.createMediaObject(path);
        }
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        throw new RuntimeException("no account in path: " + path);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        throw new RuntimeException("no account in path: " + path);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return GoogleDriveImage.find(path, mApplication, id);
    }
}
