/*
 * Reads the account server's XML reply into a numeric status and an array of AttachableArea
 * objects. The status counts as success only when it is 0, yet the areas are read whatever the
 * status is. The package-level text helper is also used by ListProfileResult to read child
 * elements.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The areas the user may attach (status 0), each one <attachablearea> element.
 */
public class ListAttableAreaResult extends HcRequestResult {
    private final AttachableArea[] mAreas;

    private ListAttableAreaResult(int status, boolean successful, AttachableArea[] areas) {
        super(status, successful);
        mAreas = areas;
    }

    public AttachableArea[] getAttachableAreas() {
        return mAreas;
    }

    public static ListAttableAreaResult parse(String stringResponse) throws IOException {
        Document doc = XmlResponseHandler.INSTANCE.handleResponse(stringResponse);
        if (doc == null) {
            // A reply that does not parse gives status 999 and an empty array instead of an
            // exception, so callers always get a non-null array.
            return new ListAttableAreaResult(999, false, new AttachableArea[0]);
        }
        int status;
        try {
            status = Integer.parseInt(XmlResponseHandler.INSTANCE.getStringElement(doc, "status"));
        } catch (Exception e) {
            throw new IOException(e.getLocalizedMessage());
        }
        NodeList nodes = doc.getElementsByTagName("attachablearea");
        AttachableArea[] areas = new AttachableArea[nodes.getLength()];
        for (int i = 0; i < areas.length; i++) {
            Element e = (Element) nodes.item(i);
            AttachableArea area = new AttachableArea();
            area.mAreaGuid = text(e, "areaguid");
            area.mAccessCode = text(e, "accesscode");
            area.mDeviceManagerHost = text(e, "devicemanagerhost");
            area.mOwnerUserId = text(e, "owneruserid");
            area.mAttachableAreaId = text(e, "attachableareaid");
            areas[i] = area;
        }
        return new ListAttableAreaResult(status, status == 0, areas);
    }

    /**
     * Returns the text of the first matching descendant, or null when there is none. The search
     * goes to any depth, so a nested element with the same name would also match.
     */
    static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }
}
