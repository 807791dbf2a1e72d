/*
 * Asks the AAE web service which service area serves a user: fnStart posts the user id and
 * password as a getservicearea XML request to the fixed aae-spweb host and parses the reply.
 * Results live in static fields that fnStart clears first, so callers read fnIsSuccess and
 * fneGetServerAreaURL only after fnStart returns, and each new call, including a concurrent one,
 * replaces them. A failure to connect, to get a reply or to parse it leaves the fields null.
 */
package com.teltario.service.asuscloud.client;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AAEGetServiceArea extends AAEHttp {
	private final static String TAG = AAEGetServiceArea.class.getSimpleName();

	/**
	 * Shared by all callers; written by getProperties and reset by clearData.
	 */
	private static String mServerStatus = null;
	private static String mServiceAreaURL = null;
	private static String mPayLoadTimeStamp = null;

	private static void clearData() {
		mServerStatus = null;
		mServiceAreaURL = null;
		mPayLoadTimeStamp = null;
	}

	public static void fnStart(String userName, String userPass) {
		clearData();

        HttpURLConnection httpClient = (HttpURLConnection) getHttpClient(
        		"https://aae-spweb.asuscloud.com", "/aae/getservicearea");
        
		if (httpClient == null) {
			Log.e(TAG, "start(), Error!! failed to getHttpClient()...");
			return;
		}

		// Connect and get the return XML body
		String xmlBody = tryConnect(httpClient,
				generateXMLBody(userName, userPass));
		if (xmlBody == null) {
			Log.e(TAG, "start(), Error!! failed to tryConnect()...");
			return;
		}

		// Deal with result XML body
		parseResponseXML(xmlBody);

		return;
	}

	public static int fnIsSuccess() {
		// Passes the raw status string, which may be null, to IsResultSuccess for judging.
		return IsResultSuccess(mServerStatus);
	}

	public static String fneGetServerAreaURL() {
		return mServiceAreaURL;
	}

	private static String generateXMLBody(String userId, String userPass) {
		// Values are escaped first, e.g. a password a<b is sent as a&lt;b; a null value is written
		// by String.format as the text null.
		String XMLBODY = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<getservicearea>\n"
				+ "  <userid>%s</userid>\n"
				+ "  <passwd>%s</passwd>\n" + "</getservicearea>\n", escapeXml(userId),
				escapeXml(userPass));
		return XMLBODY;
	}

	// Escapes markup characters so user input cannot alter the request XML.
	private static String escapeXml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	private static void parseResponseXML(String xmlBody) {
		try {
			DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = dBuilder.parse(new ByteArrayInputStream(xmlBody
					.getBytes("UTF-8")));
			doc.getDocumentElement().normalize();
			// top-level element
			NodeList node = getElementsByTag(doc,
					RESPONSE_ELEMENT_TAG_GETSERVICEAREA);
			if (node.getLength() == 0) {
				Log.e(TAG, "parseResponseXML(), "
						+ "no elements for this TAG: "
						+ RESPONSE_ELEMENT_TAG_GETSERVICEAREA);
				return;
			}
			getProperties(node.item(0));

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static void getProperties(Node curNode) {
		NodeList childList = curNode.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			// Only children with a first child are read, which skips empty elements and the
			// whitespace text between tags; the value is that child's text, e.g.
			// <status>0</status> gives "0".
			if(child.getFirstChild() != null){
				String nodeName = child.getNodeName();
				String nodeValue = child.getFirstChild().getNodeValue();
	
				// Names are compared ignoring case, and unknown children are ignored.
				if (nodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_STATUS)) {
					mServerStatus = nodeValue;
				} else if (nodeName
						.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_SERVICEAREA)) {
					mServiceAreaURL = nodeValue;
				} else if (nodeName
						.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_SERVICEAREA)) {
					mPayLoadTimeStamp = nodeValue;
				}
			}
		}
	}
}
