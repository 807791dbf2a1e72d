/*
 * Sends a removal request for a single folder id to the info relay service. The request uses the
 * config's user id and token, which must already be set when doApi runs.
 */
package net.obmevia.aws.api.helper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.InfoRelayApi;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.FolderRemoveRequest;

import org.xml.sax.SAXException;

public class FolderRemoveHelper extends BaseHelper {
	/**
	 * Stays "0" when the one-argument constructor is used. The two-argument constructor stores
	 * whatever string it is given.
	 */
	private String	_isgroupaware	= "0";
	private String	folderid;

	public FolderRemoveHelper(String folderid) {
		this.folderid = folderid;
	}

	public FolderRemoveHelper(String folderid, String isgroupaware) {
		this.folderid = folderid;
		this._isgroupaware = isgroupaware;
	}

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException,
			SAXException {
		// Both the folder id and the flag are forwarded without any check.
		FolderRemoveRequest request = new FolderRemoveRequest(config.userid,
				config.token, folderid, _isgroupaware);
		return new InfoRelayApi(config.infoRelay).folderRemove(request);
	}

}
