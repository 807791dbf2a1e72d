/*
 * Reads an optional geographic position from a GeoRSS where element: a single GML point, a GML
 * envelope given by two corners, or both. Each coordinate text is split on a space, and its first
 * two tokens become a GmlLatLng. Fields with no matching element, or a null element, stay null.
 */
package com.teltario.socialnetwork.googleplus.type;

import com.teltario.socialnetwork.googleplus.type.gml.GmlEnvelope;
import com.teltario.socialnetwork.googleplus.type.gml.GmlLatLng;
import com.teltario.socialnetwork.googleplus.type.gml.GmlPoint;
import com.teltario.socialnetwork.googleplus.util.Utility;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GeorssWhere {
  // For GeoPoint
  GmlPoint mGmlPoint = null;
  
  // For GeoLocation
  GmlEnvelope mGmlEnvelope = null;
  
  public GeorssWhere() {
  }
  
  public GeorssWhere(Element entryElem) {
    if (entryElem != null) {
      // Parsing mGmlPoint
      NodeList nodeList = entryElem.getElementsByTagName("gml:Point");
      if (nodeList.getLength() > 0) {
        String pos = 
            Utility.getXmlElementString((Element) nodeList.item(0), "gml:pos");
        // Splits on a single space, so "12.5 -3.25" gives "12.5" and "-3.25".
        String[] latLng = pos.split(" ");
        mGmlPoint = new GmlPoint(new GmlLatLng(latLng[0], latLng[1]));
      }
      
      // Parsing mGmlEnvelope
      nodeList = entryElem.getElementsByTagName("gml:Envelope");
      if (nodeList.getLength() > 0) {
        Element env = (Element) nodeList.item(0);
        String lowerCorner = Utility.getXmlElementString(env, "gml:lowerCorner");
        String[] lowerCornerLatLng = lowerCorner.split(" ");
        String upperCorner = Utility.getXmlElementString(env, "gml:upperCorner");
        String[] upperCornerLatLng = upperCorner.split(" ");
        mGmlEnvelope = new GmlEnvelope(
            new GmlLatLng(lowerCornerLatLng[0], lowerCornerLatLng[1]),
            new GmlLatLng(upperCornerLatLng[0], upperCornerLatLng[1]));
      }
    }
  }
  
  
}
