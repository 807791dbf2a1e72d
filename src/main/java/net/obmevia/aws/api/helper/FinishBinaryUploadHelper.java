/*
 * Builds a <finishbinaryupload> XML request from a token and a transaction id and posts it to the
 * config's web relay host through WebRelayApi.finishBinaryUpload.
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
 * Closes the upload of a transaction: the server makes the file of the bytes it was sent.
 */
public class FinishBinaryUploadHelper extends BaseHelper {
	/**
	 * The token comes in through the constructor; this call doesn't use config.token.
	 */
	private final String token;
	private final String transactionId;

	public FinishBinaryUploadHelper(String token, String transactionId) {
		this.token = token;
		this.transactionId = transactionId;
	}

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException, SAXException {
		// <tx> is the same element InitBinaryUploadHelper adds to resume a transaction. A null
		// transaction id becomes the text null through String.valueOf before it is escaped.
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><finishbinaryupload><token>"
				+ TextUtils.htmlEncode(token) + "</token><tx>" + TextUtils.htmlEncode(String.valueOf(transactionId))
				+ "</tx></finishbinaryupload>";
		return new WebRelayApi(config.webRelay).finishBinaryUpload(request);
	}
}
