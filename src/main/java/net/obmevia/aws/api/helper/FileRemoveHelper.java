/*
 * Sends a removal request for a single file id to the info relay service. The request uses the
 * config's user id and token, so a token must already be present in the config.
 */
package net.obmevia.aws.api.helper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.InfoRelayApi;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.FileRemoveRequest;

import org.xml.sax.SAXException;

public class FileRemoveHelper extends BaseHelper {

	/**
	 * Stays "0" when the one-argument constructor is used. Otherwise the caller's value is passed
	 * on as given.
	 */
	private String	isgroupaware	= "0";
	private String	fileid;

	public FileRemoveHelper(String fileid) {
		this.fileid = fileid;
	}

	public FileRemoveHelper(String fileid, String isgroupaware) {
		this.fileid = fileid;
		this.isgroupaware = isgroupaware;
	}

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException,
			SAXException {
		// The file id and flag are forwarded unchanged, so a null file id reaches the request as
		// null.
		FileRemoveRequest request = new FileRemoveRequest(config.userid,
				config.token, fileid, isgroupaware);
		return new InfoRelayApi(config.infoRelay).fileRemove(request);
	}

}
