/*
 * Base for SAX handlers that collect element text. Each start element clears builder and each
 * characters call appends to it, so subclasses read the text in endElement and give the result
 * through getResponse.
 */
package net.obmevia.aws.api.sax;

import net.obmevia.aws.api.entity.ApiResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses one WebStorage answer. builder holds the text of the element that is ending.
 */
public abstract class BaseSaxHandler extends DefaultHandler {
    protected StringBuilder builder = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        builder.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // The parser may deliver one element's text in several calls, so each chunk is appended
        // rather than assigned.
        builder.append(ch, start, length);
    }

    public abstract ApiResponse getResponse();
}
