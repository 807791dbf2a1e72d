/*
 * Builds a media group from an XML element: its title, description, keywords and credit texts,
 * plus every media content and media thumbnail element beneath it. The texts are read through
 * Utility.getXmlElementString. Each content and thumbnail element is turned into a MediaContent or
 * MediaThumbnail, in document order.
 */
package com.teltario.socialnetwork.googleplus.type.media;

import com.teltario.socialnetwork.googleplus.util.Utility;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaGroup {
    
    private String mMediaTitle;
    private String mMediaDescription;
    private String mMediaKeywords;
    private String mMediaCredit;
    private Collection<MediaContent> mMediaContents;
    private Collection<MediaThumbnail> mMediaThumbnails;

    /**
     * Leaves both collections null, so the getters return null until something sets them.
     */
    public MediaGroup() {

    }

    public MediaGroup(Element element) {
        mMediaTitle = Utility.getXmlElementString(element, "media:title");
        mMediaDescription = Utility.getXmlElementString(element, "media:description");
        mMediaKeywords = Utility.getXmlElementString(element, "media:keywords");
        mMediaCredit = Utility.getXmlElementString(element, "media:credit");

        mMediaContents = new ArrayList<MediaContent>();
        // getElementsByTagName looks at all descendants, not just direct children. It matches the
        // literal qualified name "media:content", so elements that use another prefix are not
        // collected.
        NodeList nList = element.getElementsByTagName("media:content");
        // If there are no matches, the loop does nothing and the list stays empty rather than
        // null.
        for (int i = 0; i < nList.getLength(); i++) {
            mMediaContents.add(new MediaContent((Element) nList.item(i)));
        }

        mMediaThumbnails = new ArrayList<MediaThumbnail>();
        nList = element.getElementsByTagName("media:thumbnail");
        for (int i = 0; i < nList.getLength(); i++) {
            mMediaThumbnails.add(new MediaThumbnail((Element) nList.item(i)));
        }
    }

    /**
     * Returns the group's own list, so any changes the caller makes show up in this object.
     */
    public Collection<MediaContent> getMediaContents() {
        return mMediaContents;
    }

    public String getMediaDescription() {
        return mMediaDescription;
    }

    public Collection<MediaThumbnail> getMediaThumbnails() {
        return mMediaThumbnails;
    }

    public String getMediaTitle() {
        return mMediaTitle;
    }

    public void setMediaTitle(String meidaTitle) {
        this.mMediaTitle = meidaTitle;
    }
}
