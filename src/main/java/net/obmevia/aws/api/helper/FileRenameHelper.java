/*
 * Builds a <rename> XML request that gives a file a new name and sends it to the config's info
 * relay through InfoRelayApi.fileRename. Every value except groupaware is fixed at construction.
 * The five-argument constructor adds groupaware, which replaces the boolean flag in the request.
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
 * Gives the file id the name display; isencrypted and isgroupaware are sent as 1 or 0.
 */
public class FileRenameHelper extends BaseHelper {
	private final String id;
	private final boolean isencrypted;
	private final boolean isgroupaware;
	/**
	 * The only field that isn't final; it stays null unless the five-argument constructor sets it.
	 */
	private String groupaware;
	private final String display;

	public FileRenameHelper(String id, boolean isencrypted, boolean isgroupaware, String display) {
		this.id = id;
		this.isencrypted = isencrypted;
		this.isgroupaware = isgroupaware;
		this.display = display;
	}

	public FileRenameHelper(String id, boolean isencrypted, boolean isgroupaware, String display, String groupaware) {
		this(id, isencrypted, isgroupaware, display);
		this.groupaware = groupaware;
	}

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException, SAXException {
		// isencrypted goes out as 1 or 0. For isgroupaware, a groupaware that isn't null is sent
		// as it is; otherwise the boolean gives "1" or "0". So groupaware null with isgroupaware
		// true sends 1, and groupaware "2" sends 2 whatever the boolean says.
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><rename><token>" + TextUtils.htmlEncode(config.token)
				+ "</token><userid>" + TextUtils.htmlEncode(String.valueOf(config.userid)) + "</userid><id>"
				+ TextUtils.htmlEncode(String.valueOf(id)) + "</id><isencrypted>" + (isencrypted ? 1 : 0)
				+ "</isencrypted><display>" + TextUtils.htmlEncode(display) + "</display><isgroupaware>"
				+ (groupaware != null ? groupaware : isgroupaware ? "1" : "0") + "</isgroupaware></rename>";
		return new InfoRelayApi(config.infoRelay).fileRename(request);
	}
}
