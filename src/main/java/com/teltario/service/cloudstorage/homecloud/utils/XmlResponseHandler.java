/*
 * Parses a response string into a W3C DOM Document and reads text from it by tag name, through the
 * single shared INSTANCE. handleResponse comes first, and its Document is then passed to
 * getElementsByTag or getStringElement. Parser setup and syntax failures surface as IOException. A
 * null or empty response yields a null Document, which callers must check before any lookup.
 */
package com.teltario.service.cloudstorage.homecloud.utils;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlResponseHandler {

	public static final XmlResponseHandler INSTANCE = new XmlResponseHandler();
	public Document handleResponse(String response) throws IOException {
        Document doc = null;
        if (response != null && !TextUtils.isEmpty(response)) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities out of the parsed response where the parser allows it
                dbf.setExpandEntityReferences(false);
                // A parser that does not support one of these features throws
                // ParserConfigurationException here; it is ignored so parsing still goes ahead.
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder db;

                db = dbf.newDocumentBuilder();
                doc = db.parse(new ByteArrayInputStream(response.getBytes("UTF-8")));
                // Merges adjacent text nodes and drops empty ones across the whole tree.
                doc.getDocumentElement().normalize();
            } catch (ParserConfigurationException e) {
                // Both parser exceptions are rewrapped as IOException carrying only their message,
                // so callers handle a single checked type.
                throw new IOException(e.getLocalizedMessage());
            } catch (SAXException e) {
                throw new IOException(e.getLocalizedMessage());
            }
        }
        return doc;
    }
	public NodeList getElementsByTag(Document doc, String name){
		return doc.getElementsByTagName(name);
	}

	public String getStringElement(Document doc, String tag){
		String string = null;
		NodeList nList = doc.getElementsByTagName(tag);
		if(nList.getLength()==0){
			if(DBG)
				Log.d("XmlResponseHandler", "can't find the element named : " + tag);
			return null;
		}
		// Returns the first matching element whose text is non-empty. For three matches with texts
		// "", "a" and "b", the result is "a"; if all are empty, it is null.
		for(int i=0; i<nList.getLength(); i++){
			string = nList.item(i).getTextContent();
			if (string != null && !TextUtils.isEmpty(string)){
				return string;
			}
		}
    	return null;

	}
	private XmlResponseHandler(){};
	/**
	 * Gates the debug log in getStringElement.
	 */
	public static final boolean DBG = HcConstants.DBG;
}
