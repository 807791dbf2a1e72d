// The device's XML parser behind android.util.Xml.parse(InputStream, Encoding, ContentHandler): the platform's
// Expat reader is native code, which Robolectric lacks. A Robolectric shadow that ProgramTestRunner registers (so
// also for ./start); it hands the stream to the JVM's SAX parser, namespace-aware as the platform's, in the given
// encoding.
package com.teltario.host;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class DeviceXml {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // US_ASCII, UTF_8, UTF_16, ISO_8859_1: the charset names with '-'
        source.setEncoding(encoding.name().replace('_', '-'));
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
