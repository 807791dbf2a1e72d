package com.teltario.socialnetwork.googleplus.type.google;

import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.googleplus.type.Content;
import com.teltario.socialnetwork.googleplus.type.ExifTags;
import com.teltario.socialnetwork.googleplus.type.GeorssWhere;
import com.teltario.socialnetwork.googleplus.type.media.MediaGroup;
import com.teltario.socialnetwork.googleplus.util.Utility;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * The GooglePhoto class.
 *
 */
public class GooglePhoto {

    /** The m atom published. */
    private Date mPublishedDate;

    /** The m atom updated. */
    private Date mUpdatedDate;

    /** The m atom title. */
    private String mTitle;

    /** The m atom summary. */
    private String mSummary;

    /** The m atom content. */
    private Content mContent;

    /** The m gphoto id. */
    private String mGphotoId;

    /** The m gphoto album id. */
    private String mAlbumId;

    /** The m true album id. */
    private String mTrueAlbumId;

    /** The m gphoto access. */
    private Constants.Privacy mGphotoAccess;

    /** The m gphoto geometric width. */
    private int mGphotoWidth = -1;

    /** The m gphoto geometric height. */
    private int mGphotoHeight = -1;

    /** The m gphoto photo file byte size. */
    private int mGphotoSize = -1;

    /** The m gphoto photo upload client. */
    private String mGphotoClient;

    /** The m gphoto photo MD5. */
    private String mGphotoChecksum;

    /** The m gphoto timestamp. */
    private long mGphotoTimestamp = -1;

    /** The m exif tags. */
    private ExifTags mExifTags;

    /** The m geo media group. */
    private MediaGroup mMediaGroup;

    /** The m geo georss where. */
    private GeorssWhere mGeorssWhere;

    /**
     * Added for remember sequence number for each photo feed.
     */
    private int mSequenceNum = -1;

    /** The m gphoto position. */
    private String mGphotoPosition;

    /** The m gphoto comment count. */
    private int mGphotoCommentCount = -1;

    /**
     * Instantiates a new google photo.
     */
    public GooglePhoto() {
    }

    /**
     * Instantiates a new google photo.
     *
     * @param rootElement the root element
     */
    public GooglePhoto(Element rootElement) {

        // "atom:published"
        mPublishedDate = Utility.parseTimeStamp(Utility.getXmlElementString(rootElement, "published"));

        // "atom:updated"
        mUpdatedDate = Utility.parseTimeStamp(Utility.getXmlElementString(rootElement, "updated"));

        // "atom:title"
        mTitle = Utility.getXmlElementString(rootElement, "title");

        // "atom:summary"
        mSummary = Utility.getXmlElementString(rootElement, "summary");

        // "atom:content"
        mContent = new Content((Element) rootElement.getElementsByTagName("content").item(0));

        // "gphoto:id"
        mGphotoId = Utility.getXmlElementString(rootElement, "gphoto:id");

        // "gphoto:position"
        mGphotoPosition = Utility.getXmlElementString(rootElement, "gphoto:position");

        // "gphoto:albumid"
        mAlbumId = Utility.getXmlElementString(rootElement, "gphoto:albumid");
        // mTrueAlbumId keeps the album id parsed from the feed. A later setAlbumId changes only
        // mAlbumId, so the original album id stays readable.
        mTrueAlbumId = mAlbumId;

        // "gphoto:access"
        mGphotoAccess = Utility.parsePrivacy(Utility.getXmlElementString(rootElement, "gphoto:access"));

        // "gphoto:width"
        try {
            // Integer.valueOf throws NumberFormatException for a null, empty or non-numeric value.
            // Then -1 marks the width as absent or unparsable.
            mGphotoWidth = Integer.valueOf(Utility.getXmlElementString(rootElement, "gphoto:width"));
        } catch (NumberFormatException e) {
            mGphotoWidth = -1;
        }

        // "gphoto:height"
        try {
            mGphotoHeight = Integer.valueOf(Utility.getXmlElementString(rootElement, "gphoto:height"));
        } catch (NumberFormatException e) {
            mGphotoHeight = -1;
        }

        // "gphoto:size"
        try {
            // The size is parsed as an int. A byte count above Integer.MAX_VALUE (2147483647,
            // about 2 GB) overflows, throws, and also becomes -1.
            mGphotoSize = Integer.valueOf(Utility.getXmlElementString(rootElement, "gphoto:size"));
        } catch (NumberFormatException e) {
            mGphotoSize = -1;
        }

        // "gphoto:client"
        mGphotoClient = Utility.getXmlElementString(rootElement, "gphoto:client");

        // "gphoto:checksum"
        mGphotoChecksum = Utility.getXmlElementString(rootElement, "gphoto:checksum");

        // "gphoto:timestamp"
        try {
            // The timestamp is parsed as a long, so large values fit. A missing or non-numeric
            // value gives -1.
            mGphotoTimestamp = Long.valueOf(Utility.getXmlElementString(rootElement, "gphoto:timestamp"));
        } catch (NumberFormatException e) {
            mGphotoTimestamp = -1;
        }

        // "gphoto:commentCount"
        try {
            // -1 means the count was missing or unparsable, which keeps it distinct from a real
            // count of zero.
            mGphotoCommentCount = Integer.valueOf(Utility.getXmlElementString(rootElement, "gphoto:commentCount"));
        } catch (NumberFormatException e) {
            mGphotoCommentCount = -1;
        }

        // "exif:tags"
        mExifTags = new ExifTags((Element) rootElement.getElementsByTagName("exif:tags").item(0));

        // "media:group"
        mMediaGroup = new MediaGroup((Element) rootElement.getElementsByTagName("media:group").item(0));

        // "georss:where"
        mGeorssWhere = new GeorssWhere((Element) rootElement.getElementsByTagName("georss:where").item(0));
    }

    /**
     * Gets the album id.
     *
     * @return the album id
     */
    public String getAlbumId() {
        return mAlbumId;
    }

    /**
     * Gets the gphoto comment count.
     *
     * @return the gphoto comment count
     */
    public int getGphotoCommentCount() {
        // Returns -1 when the feed had no parsable gphoto:commentCount.
        return mGphotoCommentCount;
    }

    /**
     * Gets the gphoto id.
     *
     * @return the gphoto id
     */
    public String getGphotoId() {
        return mGphotoId;
    }

    /**
     * Gets the media group.
     *
     * @return the media group
     */
    public MediaGroup getMediaGroup() {
        return mMediaGroup;
    }

    /**
     * Gets the publish date.
     *
     * @return the publish date
     */
    public Date getPublishedDate() {
        return mPublishedDate;
    }

    /**
     * Gets the sequence number.
     *
     * @return the sequence number
     */
    public int getSequenceNum() {
        // Returns -1 until setSequenceNum has been called. The XML never sets it.
        return mSequenceNum;
    }

    /**
     * Gets the photo title.
     *
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Gets the updated date.
     *
     * @return the date
     */
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    /**
     * Sets the album id.
     *
     * @param id the new album id
     */
    public void setAlbumId(String id) {
        // Only mAlbumId changes here. getTrueAlbumId still returns the album id from the feed.
        mAlbumId = id;
    }

    /**
     * Sets the sequence number.
     *
     * @param seq the new sequence number
     */
    public void setSequenceNum(int seq) {
        mSequenceNum = seq;
    }

    /**
     * Gets the true album id.
     *
     * @return the true album id
     */
    public String getTrueAlbumId() {
        return mTrueAlbumId;
    }
}
