package com.teltario.socialnetwork.googleplus.type.google;

import com.teltario.socialnetwork.googleplus.type.Author;
import com.teltario.socialnetwork.googleplus.util.Utility;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The GoogleComment class.
 *
 */
public class GoogleComment {

    /** The m gphoto photo id. */
    private String mPhotoId;

    /** The m gphoto comment id. */
    private String mCommentId;

    /** The m atom published. */
    private Date mPublishedDate;

    /** The m atom updated. */
    private Date mUpdatedDate;

    /** The m app edited. */
    private Date mAppEditedDate;

    /** The m atom content. */
    private String mContent;

    /** The m atom author. */
    private Author mAuthor;

    /**
     * Instantiates a new google comment.
     */
    public GoogleComment() {
    }

    /**
     * Instantiates a new google comment.
     *
     * @param rootElement the root element
     */
    public GoogleComment(Element rootElement) {

        // "gphoto:photoid"
        mPhotoId = Utility.getXmlElementString(rootElement, "gphoto:photoid");

        // "gphoto:id"
        mCommentId = Utility.getXmlElementString(rootElement, "gphoto:id");

        // "atom:published"
        mPublishedDate = Utility.parseTimeStamp(Utility.getXmlElementString(rootElement, "published"));

        // "atom:updated"
        mUpdatedDate = Utility.parseTimeStamp(Utility.getXmlElementString(rootElement, "updated"));

        // "app:edited"
        String appEdited = Utility.getXmlElementString(rootElement, "app:edited");
        // app:edited is optional. Without it, mAppEditedDate stays null and parseTimeStamp is not
        // called.
        if (appEdited != null) {
            mAppEditedDate = Utility.parseTimeStamp(appEdited);
        }

        // "atom:content"
        mContent = Utility.getXmlElementString(rootElement, "content");

        // "atom:author"
        NodeList nodeList = rootElement.getElementsByTagName("author");

        // Only the first author element is used, searched among all descendants. With none,
        // mAuthor stays null.
        if (nodeList.getLength() > 0) {
            mAuthor = new Author((Element) nodeList.item(0));
        }

    }

    /**
     * Gets the photo id.
     *
     * @return the photo id
     */
    public String getPhotoId() {
        return mPhotoId;
    }

    /**
     * Gets the comment id.
     *
     * @return the comment id
     */
    public String getCommentId() {
        return mCommentId;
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
     * Gets the content.
     *
     * @return the content
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Gets the author.
     *
     * @return the author
     */
    public Author getAuthor() {
        return mAuthor;
    }
}
