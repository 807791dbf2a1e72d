/*
 * Builds a <getmysyncfolder> XML request that holds only the config's token and userid, both
 * escaped. It sends the request to the info relay host through InfoRelayApi.getMySyncFolder and
 * returns the parsed answer.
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
 * Asks for the id of the account's MySyncFolder.
 */
public class GetMySyncFolderHelper extends BaseHelper {

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException, SAXException {
		// Only the account values from config go into the request, so the helper has no fields and
		// holds no state between calls.
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><getmysyncfolder><token>"
				+ TextUtils.htmlEncode(config.token) + "</token><userid>" + TextUtils.htmlEncode(String.valueOf(config.userid))
				+ "</userid></getmysyncfolder>";
		return new InfoRelayApi(config.infoRelay).getMySyncFolder(request);
	}
}
