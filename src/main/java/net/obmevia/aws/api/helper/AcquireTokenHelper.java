/*
 * Builds a token request from the config's user id and password and sends it to the service
 * gateway. An auxiliary password is added only when one has been set. The request is built in the
 * doApi override.
 */
package net.obmevia.aws.api.helper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.ServiceGatewayApi;
import net.obmevia.aws.api.entity.AcquireTokenRequest;
import net.obmevia.aws.api.entity.ApiResponse;

import org.xml.sax.SAXException;

public class AcquireTokenHelper extends BaseHelper {

	private String	auxpassword			= null;

	/**
	 * <p>
	 * Create a AcquireTokenHelper
	 * </p>
	 * 
	 */
	public AcquireTokenHelper() {
		super();
	}

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException,
			SAXException {
		// A null, empty or all-whitespace auxiliary password, such as "  ", falls back to the
		// two-argument request without it.
		AcquireTokenRequest request = (auxpassword != null && auxpassword
				.trim().length() != 0) ? new AcquireTokenRequest(config.userid,
				config.password, auxpassword) : new AcquireTokenRequest(
				config.userid, config.password);
		return new ServiceGatewayApi(config.ServiceGateway)
				.acquireToken(request);
	}

	/**
	 * Must be called before doApi runs for the value to reach the request.
	 */
	public void setAuxpassword(String auxpassword) {

		this.auxpassword = auxpassword;
	}
}
