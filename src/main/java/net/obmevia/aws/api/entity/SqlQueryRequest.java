/*
 * Collects the parameters of a paged query and serializes them with Android's XmlSerializer into a
 * UTF-8 standalone XML document rooted at sqlquery. The constructor fixes the user id, kind and
 * offset, and defaults the keyword and ext to empty and the page size to 10. The optional setters
 * take effect only if they run before toXml.
 */
package net.obmevia.aws.api.entity;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SqlQueryRequest {
	private String _userId;
	private String _keyword;
	private String _markId;
	private int    _kind;
	private String _ancestorId;
	private int    _pageSize;
	private int    _offset;
	private String _ext;

	public SqlQueryRequest(String userId, int kind, int offset) {
		_keyword     = "";
		_ext         = "";
		_pageSize    = 10;
		_userId      = userId;
		_kind        = kind;
		_offset      = offset;
	}
	
	public void setKeyword(String keyword) { _keyword  = keyword; }
	public void setMarkId(String markId) { _markId = markId; }
	public void setAncestorId(String ancestorId) { _ancestorId = ancestorId; }
	public void setPageSize(int pageSize) { _pageSize = pageSize; }
	public void setExtensions(String extensions) { _ext = extensions; }	
	
	/**
	 * With only the constructor run, for example with kind 2 and offset 20, the elements come out
	 * as userid, keyword (empty), kind 2, pagesize 10, offset 20 and ext (empty), with no
	 * ancestorid.
	 */
	public String toXml() {

		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			// start <sqlquery>
			serializer.startTag("", "sqlquery");

			// start <userid>
			serializer.startTag("", "userid");
			serializer.text(_userId);
			serializer.endTag("", "userid");

			// start <keyword>, or <markid> when a mark id is set
			if (_markId == null) {
				// Setting any mark id, even an empty one, drops the keyword entirely, so the two
				// elements never appear together.
				serializer.startTag("", "keyword");
				serializer.text(_keyword);
				serializer.endTag("", "keyword");
			}
			else {
				serializer.startTag("", "markid");
				serializer.text(_markId);
				serializer.endTag("", "markid");			
			}

			// start <kind>
			serializer.startTag("", "kind");
			serializer.text(Integer.toString(_kind));
			serializer.endTag("", "kind");

			// start <ancestorid>
			if (_ancestorId != null) {
				// Unlike keyword or ext, this element is left out altogether while no ancestor id
				// is set.
				serializer.startTag("", "ancestorid");
				serializer.text(_ancestorId);
				serializer.endTag("", "ancestorid");
			}

			// start <pagesize>
			serializer.startTag("", "pagesize");
			serializer.text(Integer.toString(_pageSize));
			serializer.endTag("", "pagesize");

			// start <offset>
			serializer.startTag("", "offset");
			serializer.text(Integer.toString(_offset));
			serializer.endTag("", "offset");

			// start <ext>
			serializer.startTag("", "ext");
			// Because ext starts as an empty string, this element is written even when no
			// extensions were set.
			serializer.text(_ext);
			serializer.endTag("", "ext");

			// end </sqlquery>
			serializer.endTag("", "sqlquery");		
			
			serializer.endDocument();
			return writer.toString();
		}
		catch(Exception e) {
			// Any serializer failure is printed and swallowed, so callers get an empty string
			// instead of an exception.
			e.printStackTrace();
		}
		return "";
	}
}
