/*
 * Captures an entry's author as five strings copied from the name, uri, gphoto:user,
 * gphoto:nickname and gphoto:thumbnail children of a DOM element; the no-argument constructor
 * leaves all of them null.
 */
package com.teltario.socialnetwork.googleplus.type;

import com.teltario.socialnetwork.googleplus.util.Utility;

import org.w3c.dom.Element;

public class Author {
  private String mName = null;
  private String mUri = null;
  private String mGphotoUser = null;
  private String mGphotoNickname = null;
  private String mGphotoThumbnail = null;
  
  public Author() {
  }
  
  public Author(Element entryElem) {
    mName = Utility.getXmlElementString(entryElem, "name");
    mUri = Utility.getXmlElementString(entryElem, "uri");
    mGphotoUser = Utility.getXmlElementString(entryElem, "gphoto:user");
    mGphotoNickname = Utility.getXmlElementString(entryElem, "gphoto:nickname");
    mGphotoThumbnail = Utility.getXmlElementString(entryElem, "gphoto:thumbnail");
  }
  
  /**
   * Only name, user and thumbnail have getters; uri and nickname are stored but not exposed.
   */
  public String getName() {
    return mName;
  }
  
  public String getGphotoUser() {
    return mGphotoUser;
  }

  public String getGphotoThumbnail() {
    return mGphotoThumbnail;
  }
}
