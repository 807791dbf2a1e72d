/*
 * Builds an <initbinaryupload> XML request for a file of size bytes named display under parent and
 * posts it to the web relay host through WebRelayApi.initBinaryUpload. Everything except the
 * transaction id is fixed at construction. To resume an earlier transaction, call setTransactionId
 * before process.
 */
package net.obmevia.aws.api.helper;

import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.InfoRelayApi;
import net.obmevia.aws.api.WebRelayApi;
import net.obmevia.aws.api.entity.ApiResponse;

import org.xml.sax.SAXException;

/**
 * Opens (or, with the transaction id of an earlier try, reopens) the upload of a file of size
 * bytes named display into parent; the answer says from which offset to send.
 */
public class InitBinaryUploadHelper extends BaseHelper {
	private final String token;
	private final long parent;
	private final String display;
	private final String attribute;
	private final long size;
	private final String checksum;
	private String transactionId;

	public InitBinaryUploadHelper(String token, long parent, String display, String attribute, long size,
			String checksum) {
		this.token = token;
		this.parent = parent;
		this.display = display;
		this.attribute = attribute;
		this.size = size;
		this.checksum = checksum;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException, SAXException {
		// Uses the token passed to the constructor, not config.token. attribute is copied
		// unescaped, a null attribute or checksum gives an empty element, and <tx> is left out
		// while transactionId is null. Example: parent 7, display a&b.jpg and size 1024 give
		// <parent>7</parent><display>a&amp;b.jpg</display>…<fs>1024</fs>.
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><initbinaryupload><token>"
				+ TextUtils.htmlEncode(token) + "</token><parent>" + parent + "</parent><display>"
				+ TextUtils.htmlEncode(display) + "</display><attribute>" + (attribute != null ? attribute : "")
				+ "</attribute><fs>" + size + "</fs><checksum>" + (checksum != null ? TextUtils.htmlEncode(checksum) : "")
				+ "</checksum>" + (transactionId != null ? "<tx>" + TextUtils.htmlEncode(transactionId) + "</tx>" : "")
				+ "</initbinaryupload>";
		return new WebRelayApi(config.webRelay).initBinaryUpload(request);
	}
}
