/*
 * Carries one cloud file row as public mutable fields that CloudSource's static getters read
 * directly. Equality covers the identity, size, geometry, dates, location, cache and title fields,
 * while hashing uses the id alone.
 */
package com.teltario.gallery.cloud;

import java.util.Objects;

/**
 * One cloud photo or video (a file row of the cloud data provider), as the cloud images read it.
 */
public class PhotoEntry {
    public long id;
    public String cloudId;
    public long albumId;
    public String title;
    public String contentType;
    public int mimeType;
    public long size;
    public int width;
    public int height;
    public int rotation;
    public long dateTaken;
    public long datePublished;
    public long dateEdited;
    public double latitude;
    public double longitude;
    public String thumbnailPath;
    public String cachePathname;
    public int cacheStatus;
    public String userAccount;
    public int webSrc;
    public String exifMake;
    public String exifModel;
    public int exifFlash;
    public float exifFocalLength;
    public float exifFstop;
    public float exifExposure;
    public int exifIso;

    @Override
    public boolean equals(Object o) {
        // Also false for null, since instanceof fails on null.
        if (!(o instanceof PhotoEntry)) return false;
        PhotoEntry e = (PhotoEntry) o;
        // cloudId, contentType, mimeType, datePublished, userAccount, webSrc and every exif field
        // are left out, so entries that differ only there count as equal.
        return id == e.id && albumId == e.albumId && size == e.size && width == e.width
                && height == e.height && rotation == e.rotation && dateTaken == e.dateTaken
                && dateEdited == e.dateEdited && cacheStatus == e.cacheStatus
                && latitude == e.latitude && longitude == e.longitude
                && Objects.equals(title, e.title) && Objects.equals(thumbnailPath, e.thumbnailPath)
                && Objects.equals(cachePathname, e.cachePathname);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which agrees with equals because equal entries share an id; e.g. id
        // 0x100000002 folds to 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }
}
