/*
 * Holds one cloud album's fields as plain public values. equals compares ids, type, counts, dates,
 * cache values, title, user and cover, while hashCode uses only id, so equal entries always hash
 * alike.
 */
package com.teltario.gallery.cloud;

import java.util.Objects;

/**
 * One cloud album (a folder row of the cloud data provider), as the album sets read it.
 */
public class AlbumEntry {
    public long id;
    public String cloudId;
    public String title;
    public String userId;
    public int cloudType;
    public long dateCreated;
    public long dateEdited;
    public String coverCloudId;
    public int numPhotos;
    public int cacheFlag;
    public int cacheStatus;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlbumEntry)) return false;
        AlbumEntry e = (AlbumEntry) o;
        return id == e.id && cloudType == e.cloudType && numPhotos == e.numPhotos
                && dateCreated == e.dateCreated && dateEdited == e.dateEdited
                && cacheFlag == e.cacheFlag && cacheStatus == e.cacheStatus
                && Objects.equals(title, e.title) && Objects.equals(userId, e.userId)
                && Objects.equals(coverCloudId, e.coverCloudId);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, for example id 0x100000002 gives 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }
}
