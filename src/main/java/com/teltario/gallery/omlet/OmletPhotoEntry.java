/*
 * Plain holder of one posted object's values, filled from a provider row and read by OmletItem.
 */
package com.teltario.gallery.omlet;

/** One picture, animated GIF or video posted in an Omlet feed (a row of OmletAPI.OBJECT_URI). */
public class OmletPhotoEntry {
    public long id;
    public long albumId;
    public long senderID;
    public String title;
    /**
     * The URL OmletItem opens to show the content; originalContentUrl is what gets downloaded.
     */
    public String contentUrl;
    public String originalContentUrl;
    public String contentType;
    public String extension;
    public String thumbnailUrl;
    public String originalThumbnailUrl;
    public String screennailUrl;
    public String cachePathname;
    public int width;
    public int height;
    public long datePublished;
    public long dateUpdated;
    /**
     * The date OmletItem reports to the gallery.
     */
    public long dateTaken;
    public String syncAccount;
    public double latitude;
    public double longitude;
    public int totalLikes;
    public long[] likeIDs;
    public long[] likeCounts;
    /**
     * Above zero marks the item as a favourite.
     */
    public int myLikes;
    /**
     * When true, OmletItem offers only details, not the like.
     */
    public boolean isFeedReadOnly;
}
