/*
 * Parses a token acquisition answer with SAX into an AcquireTokenResponse. It fills one field each
 * time a known element ends and returns that object from getResponse.
 */
package net.obmevia.aws.api.sax;

import net.obmevia.aws.api.entity.AcquireTokenResponse;
import net.obmevia.aws.api.entity.ApiResponse;

import org.xml.sax.SAXException;

public class AcquireToken extends BaseSaxHandler {

    private AcquireTokenResponse response = new AcquireTokenResponse();

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // builder was cleared when this element started, so text holds the element's content with
        // surrounding whitespace trimmed.
        String text = builder.toString().trim();
        if (localName.equalsIgnoreCase("status")) {
            // Integer.parseInt throws NumberFormatException if status holds anything but an
            // integer.
            response.setStatus(Integer.parseInt(text));
        } else if (localName.equalsIgnoreCase("token")) {
            response.setToken(text);
        } else if (localName.equalsIgnoreCase("inforelay")) {
            response.setInforelay(text);
        } else if (localName.equalsIgnoreCase("webrelay")) {
            response.setWebrelay(text);
        } else if (localName.equalsIgnoreCase("searchserver")) {
            response.setSearchserver(text);
        } else if (localName.equalsIgnoreCase("display")) {
            // Element names match without regard to case. display fills the package display field,
            // and any other element is ignored.
            response.setPackageDisplay(text);
        }
    }

    @Override
    public ApiResponse getResponse() {
        return response;
    }
}
