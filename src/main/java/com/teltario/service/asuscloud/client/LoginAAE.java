/*
 * Logs a device in at /aae/login and keeps the parsed reply in static fields. fnStart resets every
 * field, posts an XML body built from the user id, password, MAC value and device model, and
 * passes the reply to parseResponseXML. parseResponseXML walks the children of the first login
 * element and copies each recognised tag into a field. The fn* getters then read those fields, so
 * they reflect only the most recent fnStart call. All state belongs to the class, so every caller
 * shares one result.
 */
package com.teltario.service.asuscloud.client;

import android.os.Build;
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

public class LoginAAE extends AAEHttp
{
	/**
	 * Status text from the reply. It stays null until a status tag is parsed, and it is what
	 * fnIsSuccess checks.
	 */
	private static String mServerStatus = null;
	private static String mUserSVClevel = null;
    private static String mCUSID = null;
    private static String mUserTicket = null;
    private static String mDeviceID = null;
    private static String mDeviceTicket = null;
    /**
     * Server lists are filled in reply order. The matching count field gives how many leading
     * slots are set; the remaining slots stay null.
     */
    private static String[] mRelayInfo = null;
    private static String[] mStunInfo = null;
    private static String[] mTurnInfo = null;
    private static String mPayLoadTimeStamp = null;
    private static String mSSOFlag = null;
    private static int mRelayCount = 0;
    private static int mStunCount = 0;
    private static int mTurnCount = 0;
    
    /**
     * Returns every field to its initial value, including null for the three arrays, so tickets
     * from an earlier login cannot leak into a later one.
     */
    private static void clearData()
    {
		mServerStatus = null;
		mUserSVClevel = null;
	    mCUSID = null;
	    mUserTicket = null;
	    mDeviceID = null;
	    mDeviceTicket = null;
	    mRelayInfo = null;
	    mStunInfo = null;
	    mTurnInfo = null;
	    mPayLoadTimeStamp = null;
	    mSSOFlag = null;
	    mRelayCount = 0;
	    mStunCount = 0;
	    mTurnCount = 0;
    }
    
    static public void fnStart(String serverIP,
            String mac_address, String user_id, String passwd)
    {
    	// The reset comes first so that an early return below leaves no stale values: the status
    	// is null and every count is zero.
    	clearData();
    	
    	// Each list holds at most eight entries, because getProperties writes at index count and
    	// never grows the array.
    	mRelayInfo = new String[8];
    	mStunInfo = new String[8];
		mTurnInfo = new String[8];
		
    	HttpURLConnection httpsClient = (HttpURLConnection)getHttpClient(serverIP, "/aae/login");
        if (null == httpsClient)
        {
        	Log.e("LoginAAE", "start(), Error!! failed to getHttpClient()...");
            return;
        }
        
        String requestBody = generateXMLBody(user_id, passwd, mac_address);
        String responseXML = null;

        // A null reply ends the call with the fields still in their cleared state.
        responseXML = tryConnect(httpsClient, requestBody);
        if (null == responseXML)
        {
        	Log.e("LoginAAE", "start(), Error!! failed to tryConnect()...");
            return;
        }

        parseResponseXML(responseXML);
    }
    
    /**
     * Passes the stored status to IsResultSuccess from AAEHttp, so it reflects only the last
     * fnStart call.
     */
    static public int fnIsSuccess()
    {
		return IsResultSuccess(mServerStatus);
    }
    
    static public String fnGetCUSID()
    {
    	return mCUSID;
    }
    
    static public String fnGetUserTicket()
    {
    	return mUserTicket;
    }
    
    static public String fnGetDeviceID()
    {
    	return mDeviceID;
    }
    
    static public String fnGetDeviceTicket()
    {
    	return mDeviceTicket;
    }
    
    /**
     * Returns the whole eight-slot array. Read only the first fnGetSIPCount entries: for example,
     * two relay tags fill slots 0 and 1 and leave slots 2 to 7 null.
     */
    static public String[] fnGetSIPServer()
    {
    	return mRelayInfo;
    }
    
    static public String[] fnGetSTUNServer()
    {
    	return mStunInfo;
    }
    
    static public String[] fnGetTURNServer()
    {
    	return mTurnInfo;
    }
    
    static public String fnGetSSOFlag()
    {
    	return mSSOFlag;
    }
    
    static public int fnGetSIPCount()
    {
    	return mRelayCount;
    }
    
    static public int fnGetSTUNCount()
    {
    	return mStunCount;
    }
    
    static public int fnGetTURNCount()
    {
    	return mTurnCount;
    }
    
    /**
     * Builds the login request with fixed client type and permission values and Build.MODEL as the
     * device name. The user id and password pass through escapeXml so that characters such as & or
     * < keep the XML well formed.
     */
    static private String generateXMLBody(String userId, String passwd, String MACAddr)
    {
        String ClientType = "13";
        String Permission = "0";

        // make and return xml body
		String xmlString = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><login>\n" +
    			"  <userid>%s</userid>\n" + "  <passwd>%s</passwd>\n" +
    			"  <devicemd5mac>%s</devicemd5mac>\n" + "  <devicename>%s</devicename>\n" +
    			"  <deviceservice></deviceservice>\n" + "  <devicetype>%s</devicetype>\n" +
    			"  <permission>%s</permission>\n" + "</login>\n",
    			escapeXml(userId), escapeXml(passwd), MACAddr, Build.MODEL, ClientType, Permission);
    	
		return xmlString;
    }
    
    /**
     * Escapes the five XML special characters. & is replaced first so the ampersands added by
     * later replacements are not escaped again: "<" becomes "&lt;", not "&amp;lt;". A null input
     * returns null, which String.format prints as the text null.
     */
    static private String escapeXml(String s)
    {
    	if (s == null)
    		return null;
    	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    /**
     * Parses the reply as UTF-8 and hands the first login element to getProperties. Parse errors
     * are printed and swallowed, leaving the fields as fnStart cleared them. A reply without that
     * element changes nothing.
     */
    static private void parseResponseXML(String xmlString)
    {
		try
		{
	    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    	// refuse DOCTYPE declarations so external entities are never resolved
	    	try
	    	{
	    		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	}
	    	catch (ParserConfigurationException e)
	    	{
	    		// Fallback for parsers that reject the feature: entity references are then left
	    		// unexpanded instead of being replaced by their content.
	    		dbFactory.setExpandEntityReferences(false);
	    	}
	    	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    	Document doc = dBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
	
	    	//optional, but recommended
	    	doc.getDocumentElement().normalize();
	    	
	    	NodeList nList = getElementsByTag(doc, RESPONSE_ELEMENT_TAG_LOGIN);
	    	if(nList.getLength() == 0)
	    		return;
	    	
	    	Node nNode = nList.item(0);
	    	
	    	getProperties(nNode);
	
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Copies each child element's first-child value into the field for its tag name, compared
     * ignoring case. Children with no first child, such as empty elements or whitespace text nodes
     * between elements, are skipped. A repeated single-value tag overwrites the earlier value,
     * while relay, STUN and TURN tags append to their arrays and raise their counts.
     */
    static private void getProperties(Node node)
    {
		NodeList nodeList = node.getChildNodes();
		for(int temp = 0; temp < nodeList.getLength(); temp++)
		{
			Node nNode = nodeList.item(temp);
			
			if(nNode.getFirstChild() == null)
				continue;
			
			String textNodeName = nNode.getNodeName();
			// Only the first child's value is used. Because normalize merged adjacent text nodes
			// beforehand, plain element text arrives whole.
			String textNodeValue = nNode.getFirstChild().getNodeValue();
			
			if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_STATUS))
			{
				mServerStatus = textNodeValue;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_USERSVCLEVEL))
			{
				mUserSVClevel = textNodeValue;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_UCSID))
			{
				mCUSID = textNodeValue;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_USERTICKET))
			{
				mUserTicket = textNodeValue;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_DEVICEID))
			{
				mDeviceID = textNodeValue;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_DEVICETICKET))
			{
				mDeviceTicket = textNodeValue;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_RELAYINFO))
			{
				// mRelayCount is both the next free slot and the number of slots filled, so at
				// most eight relay tags fit.
				mRelayInfo[mRelayCount] = textNodeValue;
				mRelayCount++;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_STUNINFO))
			{
				mStunInfo[mStunCount] = textNodeValue;
				mStunCount++;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_TURNINFO))
			{
				mTurnInfo[mTurnCount] = textNodeValue;
				mTurnCount++;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_TIME))
			{
				mPayLoadTimeStamp = textNodeValue;
			}
			else if(textNodeName.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_SSOFLAG))
			{
				mSSOFlag = textNodeValue;
			}
		}
    }
}
