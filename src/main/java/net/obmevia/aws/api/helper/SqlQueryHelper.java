/*
 * Holds the parameters for a search query and turns them into a request sent to the search server
 * in doApi. The constructor sets the user-chosen terms, and the setters may change the optional
 * ones before the call. Only non-null strings and a positive page size are copied onto the
 * request.
 */
package net.obmevia.aws.api.helper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.SearchServerApi;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.SqlQueryRequest;

import org.xml.sax.SAXException;

public class SqlQueryHelper extends BaseHelper {
	// required
	private String	keyword;
	private String	markId;
	private int		kind;
	private int		offset;
	// optional
	private String	ancestorId;
	private String	extensions;
	/**
	 * The default of 10 is sent unless setPageSize replaces it.
	 */
	private int		pageSize	= 10;

	public SqlQueryHelper(String keyword, String markId, int kind, int offset) {

		this.keyword = keyword;
		this.markId = markId;
		this.kind = kind;
		this.offset = offset;

	}

	public void setAncestorId(String ancestorId) {

		this.ancestorId = ancestorId;
	}

	public void setOffset(int offset) {

		this.offset = offset;
	}

	public void setExtensions(String extensions) {

		this.extensions = extensions;
	}

	public void setPageSize(int pageSize) {

		this.pageSize = pageSize;
	}

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException,
			SAXException {
		// Kind and offset always go into the request, while the other fields are optional.
		SqlQueryRequest request = new SqlQueryRequest(config.userid, kind,
				offset);
		// A null keyword or mark id passed to the constructor is simply left off the request.
		if (keyword != null) {
			request.setKeyword(keyword);
		}
		if (markId != null) {
			request.setMarkId(markId);
		}
		if (ancestorId != null) {
			request.setAncestorId(ancestorId);
		}
		if (extensions != null) {
			request.setExtensions(extensions);
		}
		// A zero or negative size, e.g. setPageSize(0), leaves the request's page size untouched
		// rather than sending 0.
		if (pageSize > 0) {
			request.setPageSize(pageSize);
		}
		// The token is given to the search API object rather than placed in the request.
		return new SearchServerApi(config.searchServer, config.token)
				.sqlQueryResponse(request);
	}

}
