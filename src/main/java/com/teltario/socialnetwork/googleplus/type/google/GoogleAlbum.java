package com.teltario.socialnetwork.googleplus.type.google;

import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.googleplus.type.AlbumBasicInfo;
import com.teltario.socialnetwork.googleplus.type.Link;
import com.teltario.socialnetwork.googleplus.type.media.MediaGroup;
import com.teltario.socialnetwork.googleplus.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The GoogleAlbum class.
 *
 */
public class GoogleAlbum {

    /// added for remember sequence number for each album feed!
    private int mSequenceNum = -1;

    /** The m atom published. */
    private Date mPublishedDate;

    /** The m atom updated. */
    private Date mUpdatedDate;

    /** The m atom rights. */
    private Constants.Privacy mRights = Constants.Privacy.PRIVATE;

    /** The m atom links. */
    private Collection<Link> mLinks;

    /** The m gphoto album basic info. */
    private AlbumBasicInfo mAlbumBasicInfo;

    /** The m geo media group. */
    private MediaGroup mMediaGroup;

    /**
     * Instantiates a new google album.
     */
    public GoogleAlbum() {
    }

    /**
     * Instantiates a new google album.
     *
     * @param rootElement the root element
     */
    public GoogleAlbum(Element rootElement) {

        // "atom:published"
        mPublishedDate = Utility.parseTimeStamp(Utility.getXmlElementString(rootElement, "published"));

        // "atom:updated"
        mUpdatedDate = Utility.parseTimeStamp(Utility.getXmlElementString(rootElement, "updated"));

        // "atom:rights"
        String rights = Utility.getXmlElementString(rootElement, "rights");
        // A missing rights element keeps the PRIVATE default. Any value other than exactly
        // "public", including different case, also maps to PRIVATE.
        if (rights != null) {
            mRights = rights.equals("public") ? Constants.Privacy.PUBLIC : Constants.Privacy.PRIVATE;
        }

        // "atom:link"
        NodeList linkNodeList = rootElement.getElementsByTagName("link");

        // With no link elements, mLinks stays null rather than empty. Callers of getLinks must
        // check for null.
        if (linkNodeList.getLength() > 0) {

            mLinks = new ArrayList<Link>();
            // getElementsByTagName searches all descendants, so link elements nested deeper inside
            // the entry are collected too, in document order.
            for (int i = 0; i < linkNodeList.getLength(); i++) {
                Element link = (Element) linkNodeList.item(i);
                mLinks.add(new Link(link));
            }
        }

        // gphoto album basic info
        mAlbumBasicInfo = new AlbumBasicInfo(rootElement);
        // item(0) returns null when there is no media:group, so MediaGroup is handed null in that
        // case. Only the first match is used.
        mMediaGroup = new MediaGroup((Element) rootElement.getElementsByTagName("media:group").item(0));
    }

    /**
     * Sets the sequence num.
     *
     * @param seq the new sequence num
     */
    public void setSequenceNum(int seq) {
        // The sequence number starts at -1 and changes only through this setter, never from the
        // XML.
        mSequenceNum = seq;
    }

    /**
     * Gets the published date.
     *
     * @return the published date
     */
    public Date getPublishedDate() {
        return mPublishedDate;
    }

    /**
     * Gets the updated date.
     *
     * @return the updated date
     */
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    /**
     * Gets the rights.
     *
     * @return the rights
     */
    public Constants.Privacy getRights() {
        return mRights;
    }

    /**
     * Gets the links.
     *
     * @return the links
     */
    public Collection<Link> getLinks() {
        return mLinks;
    }

    /**
     * Gets the album basic info.
     *
     * @return the album basic info
     */
    public AlbumBasicInfo getAlbumBasicInfo() {
        return mAlbumBasicInfo;
    }

    /**
     * Sets the album basic info.
     *
     * @param b the new album basic info
     */
    public void setAlbumBasicInfo(AlbumBasicInfo b) {
        mAlbumBasicInfo = b;
    }

    /**
     * Gets the media group.
     *
     * @return the media group
     */
    public MediaGroup getMediaGroup() {
        return mMediaGroup;
    }

}
