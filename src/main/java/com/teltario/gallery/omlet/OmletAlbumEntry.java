package com.teltario.gallery.omlet;

import android.util.SparseArray;

/** One Omlet feed (a chat) as an album: the row of OmletAPI.FEED_URI and its photo count. */
public class OmletAlbumEntry {
    public long id;
    public String title;
    public int numPhotos;
    public int unread;
    /** Per feed id, its three unread counts. */
    public SparseArray<int[]> feedIdToUnread;
    public String feedIdentifier;
    public String coverUrl;
    public boolean isReadOnly;
    public int firstPictureId = -1;
    public int linkingTokenId = -1;
    public int cacheFlag;
}
