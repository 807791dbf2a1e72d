/*
 * Requests an access token from a service gateway by turning the request into XML and posting it
 * to the acquire-token path through BaseApi's getResponse, with an AcquireToken handler parsing
 * the reply.
 */
package net.obmevia.aws.api;

import android.util.Log;

import java.io.IOException;

import net.obmevia.aws.api.entity.AcquireTokenRequest;
import net.obmevia.aws.api.entity.AcquireTokenResponse;
import net.obmevia.aws.api.sax.AcquireToken;

import org.xml.sax.SAXException;

public class ServiceGatewayApi extends BaseApi {

	public ServiceGatewayApi(String apiServer){
		super(apiServer);
	}

	public AcquireTokenResponse acquireToken(AcquireTokenRequest acquireTokenRequest)
			throws IOException, SAXException{
		String requestString = acquireTokenRequest.toXml();
		Log.d("ServiceGatewayApi", "acquire token request composed");
		return (AcquireTokenResponse)super.getResponse("/member/acquiretoken/", requestString, new AcquireToken());
	}
}
