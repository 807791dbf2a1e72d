/*
 * Stores a content element's type and src attributes plus a message taken from its child node.
 */
package com.teltario.socialnetwork.googleplus.type;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Content {
  private String mAttrType = null;
  private String mAttrSrc = null;
  private String mMessage = null;
  
  public Content() {
  }
  
  public Content(Element entryElem) {
    this.mAttrType = entryElem.getAttribute("type");
    this.mAttrSrc = entryElem.getAttribute("src");
    Node childNode = entryElem.getFirstChild();
    // Only the first child is read; if that child is an element rather than text, DOM returns a
    // null node value.
    if (childNode != null) {
      mMessage = childNode.getNodeValue();
    }
  }
  
}
