/*
 * Holds string constants for the AAE web service: the sso_flag values, the XML tag names used in
 * request and response bodies, and the status codes the server returns. They are protected and
 * static, so classes in this package use them by plain name; AAEGetServiceArea matches the
 * getservicearea, status and servicearea names against its response.
 */
package com.teltario.service.asuscloud.client;

public class AAEConstData {
	// value for 'sso_flag'
    protected static String SSOFLAG_ASUS =                             "0";     // ASUS SSO
    protected static String SSOFLAG_AWS =                              "1";     // Amazon AWS SSO
	
	// TAG for 'RequestXML' & 'ResponseXML'
    protected static String RESPONSE_REGIST_TAG_RESULTCODE =             "ResultCode"; // For all regist response
    protected static String RESPONSE_REGIST_TAG_RESULTDESC =             "ResultDesc";	// For all regist response
    protected static String RESPONSE_REGIST_TAG_RETURNDATATYPE =         "ReturnDataType"; 
    protected static String RESPONSE_REGIST_TAG_RETURNDATA =             "ReturnData"; 
    protected static String RESPONSE_REGIST_TAG_WSRESULT =               "WSResult"; 
	// element
    protected static String RESPONSE_ELEMENT_TAG_PROFILE =               "profile";
    protected static String RESPONSE_ELEMENT_TAG_UPDATEPROFILE =         "updateprofile";
    protected static String RESPONSE_ELEMENT_TAG_LOGIN =                 "login";     
    protected static String RESPONSE_ELEMENT_TAG_LOGOUT =                "logout";
    protected static String RESPONSE_ELEMENT_TAG_LISTPROFILE =           "listprofile";
    protected static String RESPONSE_ELEMENT_TAG_UNREGISTER =            "unregister";
    protected static String RESPONSE_ELEMENT_TAG_GETSERVICEAREA =        "getservicearea";
	// atribute
    protected static String RESPONSE_ATTRIBUTE_TAG_STATUS =              "status";    
    protected static String RESPONSE_ATTRIBUTE_TAG_TIME =                "time";
    protected static String RESPONSE_ATTRIBUTE_TAG_USERSVCLEVEL =        "usersvclevel";
    protected static String RESPONSE_ATTRIBUTE_TAG_USERTICKET =          "userticket";
    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICEID =            "deviceid";
    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICETICKET =        "deviceticket";
    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICESERVICE =       "deviceservice";
    protected static String RESPONSE_ATTRIBUTE_TAG_SERVICEAREA =         "servicearea";
    protected static String RESPONSE_ATTRIBUTE_TAG_UCSID =               "cusid";
    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICESTATUS =        "devicestatus";
    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICESNAME =         "devicename" ;
    protected static String RESPONSE_ATTRIBUTE_TAG_STUNINFO =            "stuninfo";    
    protected static String RESPONSE_ATTRIBUTE_TAG_TURNINFO =            "turninfo";
    protected static String RESPONSE_ATTRIBUTE_TAG_RELAYINFO =           "relayinfo";
    protected static String RESPONSE_ATTRIBUTE_TAG_RELAYIP =             "relayip";
    protected static String RESPONSE_ATTRIBUTE_TAG_SSOFLAG =             "ssoflag";
	
	// string value for 'server_status' & 'server_message' defined in SERVER
    protected static String SERVER_STATUS_SUCCESS =                    "0";    
    protected static String SERVER_STATUS_AUTH_FAILED =                "1";  
    protected static String SERVER_STATUS_INVALID_SERVICE_ID =         "2";     
    protected static String SERVER_STATUS_NO_DEVICE_EXIT =             "3";
    protected static String SERVER_STATUS_NO_RIGHT =                   "4";     
    protected static String SERVER_STATUS_NO_USER_EXIST =              "5";
    protected static String SERVER_STATUS_SERVICE_ERROR =              "6";     
    protected static String SERVER_STATUS_INVALID_XML =                "7";
    protected static String SERVER_STATUS_UNSUPPORTED_AREA =           "10";

}
