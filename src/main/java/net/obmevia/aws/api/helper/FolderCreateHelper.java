/*
 * Builds a <create> XML request for a new folder named display under parent and sends it to the
 * config's info relay through InfoRelayApi.folderCreate. The four-argument constructor replaces
 * the default isgroupaware value.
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
 * Creates the folder display under parent; attribute holds its time elements.
 */
public class FolderCreateHelper extends BaseHelper {
	private final String parent;
	private final String display;
	private final String attribute;
	/**
	 * Defaults to "0" and goes into <isgroupaware> without escaping.
	 */
	private String isgroupaware = "0";

	public FolderCreateHelper(String parent, String display, String attribute) {
		this.parent = parent;
		this.display = display;
		this.attribute = attribute;
	}

	public FolderCreateHelper(String parent, String display, String attribute, String isgroupaware) {
		this(parent, display, attribute);
		this.isgroupaware = isgroupaware;
	}

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException, SAXException {
		// isencrypted is always sent as 0. display, token and userid are escaped, but attribute is
		// copied in as it is, so it can carry child elements. A null attribute gives an empty
		// <attribute></attribute>.
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><create><token>" + TextUtils.htmlEncode(config.token)
				+ "</token><userid>" + TextUtils.htmlEncode(String.valueOf(config.userid)) + "</userid><parent>"
				+ TextUtils.htmlEncode(String.valueOf(parent)) + "</parent><isencrypted>0</isencrypted><display>"
				+ TextUtils.htmlEncode(display) + "</display><attribute>" + (attribute != null ? attribute : "")
				+ "</attribute><isgroupaware>" + isgroupaware + "</isgroupaware></create>";
		return new InfoRelayApi(config.infoRelay).folderCreate(request);
	}
}
