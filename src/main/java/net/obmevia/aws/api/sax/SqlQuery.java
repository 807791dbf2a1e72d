/*
 * Parses a search result XML stream into a SqlQueryResponse. startElement opens a new EntryInfo or
 * Attribute and raises a flag. endElement then uses those two flags to route the text collected in
 * builder to attribute fields, entry fields, or the top-level status and total. A finished entry
 * is appended to the response list when its closing tag arrives. Tag names are compared by local
 * name, ignoring case.
 */
package net.obmevia.aws.api.sax;

import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.Attribute;
import net.obmevia.aws.api.entity.EntryInfo;
import net.obmevia.aws.api.entity.SqlQueryResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@SuppressWarnings({
		"unused", "deprecation"
})
public class SqlQuery extends BaseSaxHandler {

	// One response is built per handler instance, so a handler should parse a single document.
	private SqlQueryResponse	response	= new SqlQueryResponse();
	private EntryInfo			entry;
	Attribute					attr;

	// isEntry and isAttr record whether parsing is inside an entry element and inside an attribute
	// element of that entry.
	private boolean				isEntry		= false;
	private boolean				isAttr		= false;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("entry")) {
			entry = new EntryInfo();
			isEntry = true;
		} else if (localName.equalsIgnoreCase("attribute")) {
			attr = new Attribute();
			isAttr = true;
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (isEntry) {
			// Inside an attribute, only the three time fields are read, so an id or kind nested
			// there is ignored.
			if (isAttr) {
				// The closing attribute tag attaches the object to the current entry and returns
				// to reading entry-level fields.
				if (localName.equalsIgnoreCase("attribute")) {
					entry.setAttribute(attr);
					isAttr = false;
				} else if (localName.equalsIgnoreCase("creationtime")) {
					attr.setCreationtime(builder.toString().trim());
				} else if (localName.equalsIgnoreCase("lastaccesstime")) {
					attr.setLastaccesstime(builder.toString().trim());
				} else if (localName.equalsIgnoreCase("lastwritetime")) {
					attr.setLastwritetime(builder.toString().trim());
				}
			} else {
				// The closing entry tag appends the entry and clears isEntry, so later status or
				// total tags update the response.
				if (localName.equalsIgnoreCase("entry")) {
					response.getEntryList().add(entry);
					isEntry = false;
				} else if (localName.equalsIgnoreCase("id")) {
					entry.setId(builder.toString().trim());
				} else if (localName.equalsIgnoreCase("parent")) {
					entry.setParent(builder.toString().trim());
				} else if (localName.equalsIgnoreCase("rawentryname")) {
					entry.setRawentryname(builder.toString().trim());
				} else if (localName.equalsIgnoreCase("kind")) {
					// Integer.parseInt throws NumberFormatException if the kind text is empty or
					// not numeric.
					EntryInfo.KIND kind = EntryInfo.KIND.getKind(Integer
							.parseInt(builder.toString().trim()));
					entry.setKind(kind);
				} else if (localName.equalsIgnoreCase("time")) {
					entry.setTime(builder.toString().trim());
				} else if (localName.equalsIgnoreCase("ispublic")) {
					// The flag is true only for the text "1"; values such as "0", "true" or empty
					// give false.
					entry.setIspublic("1".equalsIgnoreCase(builder.toString()
							.trim()));
				} else if (localName.equalsIgnoreCase("isorigdeleted")) {
					entry.setIsorigdeleted("1".equalsIgnoreCase(builder
							.toString().trim()));
				} else if (localName.equalsIgnoreCase("marks")) {
					entry.setMarks(builder.toString().trim());
				} else if (localName.equalsIgnoreCase("size")) {
					// Long.valueOf fails in the same way as the kind parse on empty or non-numeric
					// size text.
					entry.setSize(Long.valueOf(builder.toString().trim()));
				}
			}

		} else {
			// Status and total are read only outside entries, so tags with those names inside an
			// entry are dropped.
			if (localName.equalsIgnoreCase("status")) {
				response.setStatus(Integer.parseInt(builder.toString().trim()));
			}else if (localName.equalsIgnoreCase("total")) {
				response.setTotal(Integer.parseInt(builder.toString().trim()));
			}
		}
		// Clearing builder after every closing tag makes each element's value start empty. Without
		// it, text from earlier elements would be joined onto the next value.
		builder.setLength(0);

	}

	@Override
	public ApiResponse getResponse() {

		return response;
	}

}
