/*
 * Reads the device manager's XML reply into a status and a DeviceNode array, taking each profile
 * element's fields with ListAttableAreaResult.text. Only status 0 counts as success, but the
 * profiles are read whatever the status is.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The device profiles of an area (status 0), each one <profile> element.
 */
public class ListProfileResult extends HcRequestResult {
    private final DeviceNode[] mNodes;

    private ListProfileResult(int status, boolean successful, DeviceNode[] nodes) {
        super(status, successful);
        mNodes = nodes;
    }

    public DeviceNode[] getDeviceNodes() {
        return mNodes;
    }

    public static ListProfileResult parse(String stringResponse) throws IOException {
        Document doc = XmlResponseHandler.INSTANCE.handleResponse(stringResponse);
        if (doc == null) {
            // A reply that does not parse becomes status 999 with no nodes instead of an
            // exception.
            return new ListProfileResult(999, false, new DeviceNode[0]);
        }
        int status;
        try {
            status = Integer.parseInt(XmlResponseHandler.INSTANCE.getStringElement(doc, "status"));
        } catch (Exception e) {
            // A missing or non-numeric status becomes an IOException, and so error 999 in execute.
            throw new IOException(e.getLocalizedMessage());
        }
        NodeList nodes = doc.getElementsByTagName("profile");
        DeviceNode[] devices = new DeviceNode[nodes.getLength()];
        for (int i = 0; i < devices.length; i++) {
            Element e = (Element) nodes.item(i);
            DeviceNode node = new DeviceNode();
            node.mID = ListAttableAreaResult.text(e, "deviceid");
            String state = ListAttableAreaResult.text(e, "devicestatus");
            // An absent or empty devicestatus counts as 0, and " 3" trims to 3. A non-numeric
            // value throws NumberFormatException out of parse.
            node.mStatus = state != null && state.length() > 0 ? Integer.parseInt(state.trim()) : 0;
            node.mName = ListAttableAreaResult.text(e, "devicename");
            node.mService = ListAttableAreaResult.text(e, "deviceservice");
            node.mNat = ListAttableAreaResult.text(e, "devicenat");
            node.mDesc = ListAttableAreaResult.text(e, "devicedesc");
            node.mIp = ListAttableAreaResult.text(e, "deviceip");
            devices[i] = node;
        }
        return new ListProfileResult(status, status == 0, devices);
    }
}
