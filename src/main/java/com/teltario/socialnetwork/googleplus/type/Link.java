/*
 * Copies the rel, type and href attributes of a DOM link element; only rel and href can be read
 * back.
 */
package com.teltario.socialnetwork.googleplus.type;

import org.w3c.dom.Element;

public class Link {
  private String mAttrRel = null;
  private String mAttrType = null;
  private String mAttrHref = null;
  
  public Link() {
  }
  
  public Link(Element entryElem) {
    this.mAttrRel = entryElem.getAttribute("rel");
    this.mAttrType = entryElem.getAttribute("type");
    this.mAttrHref = entryElem.getAttribute("href");
  }
  
  public String getAttrRel() {
    return mAttrRel;
  }
  
  public String getAttrHref() {
    return mAttrHref;
  }
}
